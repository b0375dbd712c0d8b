package com.allefen.atifaslam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/** Colours and resources of the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme attribute names (references followed); 0 when it is unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource the theme attribute points to; 0 when it is absent. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context getThemeContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour (default state): the colour of toolbar text and icons. */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour; when unset, {@code primary} at 54 % alpha. */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedArray values = themed.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            if (values.hasValue(0)) {
                return values.getColor(0, 0);
            }
        } finally {
            values.recycle();
        }
        return (primary & 0x00FFFFFF) | (Math.round(Color.alpha(primary) * 0.54f) << 24);
    }
}
