/*
 * Checks two parts that other code hosts. First, the Glide instance built for the application must
 * hold ARGB_8888 as its decode format, which is read by reflection from a private field. Second,
 * AspectRatioImageView must size itself from its drawable's intrinsic size and its attributes:
 * once alone, once inside a sized target ancestor, and once in a window that lacks that ancestor.
 */
package com.allefen.atifaslam;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Parts that other code hosts: GlideConfiguration under Glide, AspectRatioImageView in a layout. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void glideStartsWithTheConfiguredDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Reads a private Glide field by name, so this test breaks if Glide renames or removes it.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        // Glide's own default is PREFER_RGB_565
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void aspectRatioImageViewSizesItselfByItsRatios() {
        Context context = RuntimeEnvironment.getApplication();
        AspectRatioImageView follower = image(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFollowsWidth").build(), 200, 100);
        // With the height unspecified, the height follows the width: 300 × 100 / 200 = 150.
        follower.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, follower.getMeasuredHeight());

        FrameLayout target = new FrameLayout(context);
        // This id is what the targetView attribute refers to, so the image can find this frame as
        // its target among its ancestors.
        target.setId(R.id.audio_download_notification);
        // The target is never measured, so its layout params are the only size it has here.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        android.util.AttributeSet cappedByTarget = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "heightFollowsWidth|widthFollowsHeight")
                .addAttribute(R.attr.targetView, "@id/audio_download_notification")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.25").build();
        AspectRatioImageView capped = image(context, cappedByTarget, 100, 100);
        // Makes the target an ancestor of the image, which the capped case depends on.
        target.addView(capped);
        capped.measure(exactly(400), exactly(400));
        // Both sides are expected at 100 for the square 100 by 100 drawable, which is a quarter of
        // the target's 400.
        assertEquals(100, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // in a window with no such ancestor the search ends at the window's root, uncapped
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same attributes are reused, but this view is placed in an activity window with no
        // view of that id above it.
        AspectRatioImageView uncapped = image(activity, cappedByTarget, 100, 100);
        activity.setContentView(uncapped);
        uncapped.measure(exactly(400), exactly(400));
        assertEquals(400, uncapped.getMeasuredHeight());
    }

    /**
     * A ShapeDrawable with a set intrinsic size gives the view an image of known proportions
     * without any bitmap.
     */
    private static AspectRatioImageView image(Context context, android.util.AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }
}
