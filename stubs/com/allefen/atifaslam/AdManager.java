/*
 * Stand-in for the ad network: no ad network is wired into this app, so it shows no ad.
 * The ad container is left empty and hidden.
 */
package com.allefen.atifaslam;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
