package com.daltavik.gematakbiridulfitrioffline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this app: it shows no ads. The screens hand it
 * their content ad layout, which it leaves empty and hidden.
 */
public class AdHelper {
    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to reset: no ads are loaded.
     */
    public static void reset() {
    }
}
