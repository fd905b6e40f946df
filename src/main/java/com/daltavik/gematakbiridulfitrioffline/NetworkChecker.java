package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection. Needs init() once; until then it reports
 * no connection.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    /**
     * Keeps the application context, so any context may be passed.
     */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * The application context given to init(), or null.
     */
    static Context getContext() {
        return context;
    }

    public static boolean isConnected() {
        Context ctx = context;
        if (ctx == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
