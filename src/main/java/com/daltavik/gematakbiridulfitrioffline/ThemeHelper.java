package com.daltavik.gematakbiridulfitrioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme.
 */
public class ThemeHelper {
    /**
     * The colour of a theme attribute (a colour or a colour state list's default), 0 if unset.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /**
     * The resource id a theme attribute points at (a style, a layout...), 0 if unset.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int resId = values.getResourceId(0, 0);
        values.recycle();
        return resId;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour of active icons: the primary text colour of the context's theme.
     */
    public static int getActiveColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at 40% of its alpha.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        return Color.argb(Math.round(Color.alpha(activeColor) * 0.4f),
                Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
