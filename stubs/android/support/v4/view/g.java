/*
 * Stand-in for an obfuscated name of the support library: the MenuItemCompat action-view helpers.
 * Hands on to the real MenuItemCompat.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    /** Expands the item's action view (the refresh spinner shows). */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Collapses the item's action view (the refresh spinner stops). */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
