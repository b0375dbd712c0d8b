package com.allefen.atifaslam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class SharedUiTest {

    /** A screen with no parent classes and no layout. */
    public static class NoParentActivity extends AndromoActivity {
        @Override
        protected void setContentView() {
        }
    }

    @Test
    public void timeFormat() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:01", TimeFormat.format(61000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:00:05", TimeFormat.format(3605000));
        assertEquals("0:00", TimeFormat.format(-1));
    }

    @Test
    public void noParentClassMeansNoParentAndNoUpArrow() {
        NoParentActivity activity = Robolectric.buildActivity(NoParentActivity.class).setup().get();
        assertFalse(new AndromoActivity.ParentChecker().isReachable(activity, "material"));
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }
}
