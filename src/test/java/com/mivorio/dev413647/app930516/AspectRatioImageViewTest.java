/*
 * Checks AspectRatioImageView's measuring under Robolectric. view builds one from attributes:
 * which dimensions follow the drawable's intrinsic ratio and, optionally, a width ratio of the
 * ancestor with id android:id/content. sized makes a drawable with a set intrinsic size, and
 * measure applies two MeasureSpecs and returns the result as "WxH". The cases cover fitting into
 * AT_MOST space, single-dimension modes, padding, a drawable with no intrinsic size, an ancestor's
 * width cap and an ancestor that is absent.
 */
package com.mivorio.dev413647.app930516;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private AspectRatioImageView view(String mode, String widthRatio, Drawable d, int padding) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.useIntrinsic, mode);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.ratioTarget, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView v = new AspectRatioImageView(app, attrs.build());
        v.setImageDrawable(d);
        v.setPadding(padding, padding, padding, padding);
        return v;
    }

    private static Drawable sized(int w, int h) {
        GradientDrawable d = new GradientDrawable();
        // GradientDrawable reports the size set here as its intrinsic width and height.
        d.setSize(w, h);
        return d;
    }

    private static String measure(AspectRatioImageView v, int wMode, int w, int hMode, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        return v.getMeasuredWidth() + "x" + v.getMeasuredHeight();
    }

    @Test
    public void fitsTheDrawableRatioIntoTheSpace() {
        // A 2:1 drawable in at most 300x300 is limited by width: 300 wide and 150 high.
        assertEquals("300x150", measure(view("width|height", null, sized(200, 100), 0),
                MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, 300));
    }

    @Test
    public void modesPaddingAncestorCapAndNoIntrinsicSize() {
        int most = MeasureSpec.AT_MOST, exactly = MeasureSpec.EXACTLY;
        assertEquals("300x150", measure(view("width", null, sized(200, 100), 0), exactly, 300, most, 300));
        // A height of exactly 120 gives a width of 240 at 2:1, within the 300 limit.
        assertEquals("240x120", measure(view("height", null, sized(200, 100), 0), most, 300, exactly, 120));
        // Padding comes off the space and back onto the size.
        assertEquals("300x160", measure(view("width|height", null, sized(200, 100), 10), most, 300, most, 300));
        // Both cases leave 300 minus 10+10 padding, so 280 of content width. At 2:1 that is 140
        // high, and adding 20 of padding back gives 300x160.
        assertEquals("300x160", measure(view("width", null, sized(200, 100), 10), exactly, 300, most, 300));
        // Without an intrinsic size ImageView's own measuring is used.
        assertEquals("1x1", measure(view("width|height", null, new ColorDrawable(), 0), most, 300, most, 300));

        // Ancestor two levels up, 400 wide, ratio 0.5, padding 10+10: the width cap is 180.
        FrameLayout target = new FrameLayout(app);
        target.setId(android.R.id.content);
        FrameLayout inner = new FrameLayout(app);
        target.addView(inner);
        // Only these layout params give the target its 400 width; the target itself is never
        // measured here.
        target.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView capped = view("width|height", "0.5", sized(200, 100), 10);
        inner.addView(capped);
        // The cap is 400 × 0.5 = 200, minus 20 of padding, leaving 180 of content. At 2:1 that is
        // 90 high, and with padding back on the result is 200x110.
        assertEquals("200x110", measure(capped, most, 300, most, 300));

        // In a window where no ancestor has the target id, the search ends at the window root: no cap.
        FrameLayout root = new FrameLayout(app);
        AspectRatioImageView uncapped = view("width|height", "0.5", sized(200, 100), 0);
        root.addView(uncapped);
        Robolectric.setupActivity(Activity.class).getWindowManager().addView(root, new WindowManager.LayoutParams());
        // The result matches the uncapped fit of the first test.
        assertEquals("300x150", measure(uncapped, most, 300, most, 300));
    }
}
