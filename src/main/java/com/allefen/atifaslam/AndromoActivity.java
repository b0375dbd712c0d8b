package com.allefen.atifaslam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: calls the {@link #setContentView()} hook from onCreate, shows the Up arrow
 * when a parent screen can be reached, and starts that parent on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark);
            if (color != 0) {
                getWindow().setStatusBarColor(color);
            }
        }
        // The screens look up their views right after super.onCreate returns.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onDelayedAdLoad();
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringRes) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        } else {
            setTitle(stringRes);
        }
    }

    /** The app has no default items, so {@code addDefaultItems} adds nothing. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if (parents.length > 0) {
                Intent intent = new Intent().setComponent(ComponentName.createRelative(getPackageName(), parents[0]));
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** When true, the status bar takes the theme's colorPrimaryDark. */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** Class names of the parent screens; the first is started on Up. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** No analytics are sent from this app. */
    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** No analytics are sent from this app. */
    protected String getActivityTitleForAnalytics() {
        return "";
    }

    /** Called once from onPostCreate, when the screen's views exist. */
    public void onDelayedAdLoad() {
    }

    /** Toolbar and accent colours, -1 for none. This app has no palette source: never called. */
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
    }

    /** Answers whether the first parent class of an AndromoActivity is an activity of this package. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** {@code flavour} ("material") does not change the answer. */
        public boolean isReachable(Activity activity, String flavour) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            if (parents.length == 0) {
                return false;
            }
            try {
                activity.getPackageManager().getActivityInfo(ComponentName.createRelative(activity.getPackageName(), parents[0]), 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
