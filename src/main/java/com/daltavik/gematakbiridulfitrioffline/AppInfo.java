package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;

/**
 * The app's theme colour and name.
 */
public class AppInfo {
    /**
     * The theme's colorPrimary.
     */
    public static int getThemeColor(Context context) {
        return ThemeHelper.getAttrColor(context, R.attr.colorPrimary);
    }

    /**
     * The application label. The int argument is not used.
     */
    public static String getAppName(Context context, int unused) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
