package com.allefen.atifaslam;

import android.content.Context;

/** The app's title, the fallback subject of shared text. */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** The application label's string resource; 0 when it has none. */
    public static int getDefaultTitleRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of {@code titleRes}, or the application label when it is 0; never null. */
    public static String getShareSubject(Context context, int titleRes) {
        if (titleRes != 0) {
            return context.getString(titleRes);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
