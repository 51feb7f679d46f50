/*
 * Sizes an ImageView from its drawable's intrinsic proportions, optionally shrinking the available
 * space to a scaled size of an enclosing view. The constructor reads the styled attributes once
 * into final fields. onMeasure takes the spec sizes minus padding and may lower them to the
 * ancestor's size times widthRatio/heightRatio. It then picks one of three intrinsic modes to turn
 * that space into exact measure specs for ImageView.onMeasure. Without a drawable, without a
 * usable intrinsic size, or with no mode set, ImageView measures with the incoming specs
 * unchanged.
 */
package com.mivorio.dev413647.app930516;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useIntrinsicWidth;
    private final boolean useIntrinsicHeight;
    /**
     * Resource id of the ancestor whose size caps the image, or -1 when the attribute is absent,
     * which turns the cap off.
     */
    private final int ratioTargetId;
    /**
     * Factors applied to the ancestor's width and height; both default to 1, and when both are
     * exactly 1 the ancestor is not looked up at all.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // useIntrinsic is read as a bit set: 1 selects width, 2 selects height, 3 selects both;
        // the default 0 leaves sizing to ImageView.
        useIntrinsicWidth = (a.getInt(R.styleable.AspectRatioImageView_useIntrinsic, 0) & 0x01) == 0x01;
        useIntrinsicHeight = (a.getInt(R.styleable.AspectRatioImageView_useIntrinsic, 0) & 0x02) == 0x02;
        ratioTargetId = a.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Available content box: the spec sizes minus padding. The ratio cap below can only lower
        // these values, never raise them.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (ratioTargetId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            // The search starts at the parent, so the view's own id never matches; if no ancestor
            // has the id, targetView ends null and no cap applies.
            ViewParent parentView = this.getParent();
            View targetView = null;
            // The window root above the top view is a ViewParent but not a View; the search ends there.
            while ((targetView = parentView instanceof View ? (View) parentView : null) != null) {
                if (targetView.getId() == ratioTargetId) {
                    break;
                }
                parentView = targetView.getParent();
            }
            if (targetView != null) {
                ViewGroup.LayoutParams params = targetView.getLayoutParams();
                if (params != null) {
                    double width;
                    double height;
                    // An explicit pixel size in the target's layout params wins; MATCH_PARENT and
                    // WRAP_CONTENT are negative, so they fall back to the target's last measured
                    // size, which is 0 before its first measure.
                    if (params.width > 0) {
                        width = params.width;
                    } else {
                        width = targetView.getMeasuredWidth();
                    }
                    // Example: target width 400, widthRatio 0.5 and padding 10+10 give 400*0.5-20
                    // = 180 as the content width cap.
                    width *= widthRatio;
                    width -= horizontalPadding;
                    if (params.height > 0) {
                        height = params.height;
                    } else {
                        height = targetView.getMeasuredHeight();
                    }
                    height *= heightRatio;
                    height -= verticalPadding;
                    // A non-positive cap, such as from an unmeasured target, is ignored; with
                    // maxWidth 280 and a cap of 180, maxWidth becomes 180.
                    if (width > 0 && maxWidth > width) maxWidth = width;
                    if (height > 0 && maxHeight > height) maxHeight = height;
                }
            }
        }

        final Drawable d = getDrawable();

        if (d != null) {
            if (useIntrinsicWidth && useIntrinsicHeight) {
		        // Scale the intrinsic dimensions to fit the available space.
			    double width = d.getIntrinsicWidth();
			    double height = d.getIntrinsicHeight();

			    // A drawable with no intrinsic size (e.g. -1) falls back to normal measurement.
			    if (width <= 0 || height <= 0) {
				    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				    return;
			    }

                double hScale = Math.abs(maxWidth / width);
                double vScale = Math.abs(maxHeight / height);
			    // The smaller scale fits both sides. Example: drawable 100x50 in a 180x200 space
			    // gives scales 1.8 and 4, so 1.8 wins and the image becomes 180x90; with 10px
			    // padding on each side the exact specs are 200x110.
			    double scale = Math.min(hScale, vScale);

                width *= scale;
                height *= scale;

			    super.onMeasure(
					    MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
					    MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
		    } else if (useIntrinsicWidth) {
			    double width = d.getIntrinsicWidth();

			    if (width <= 0) {
				    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				    return;
			    }

			    // Keep aspect/ratio of drawable and use it to maximize image size:
			    double h = (d.getIntrinsicHeight() * (maxWidth / width));
				
				// We need to get a final `int` dimensions to pass to `makeMeasureSpec()`
				// and we don't want the image to be 1 pixel shorter than expected, so
				// we round it:
				double height = 0.5 + h;
				
				// Width keeps its incoming spec and only height is forced. Example: intrinsic
				// 200x100 with maxWidth 300 gives h = 100*1.5 = 150, plus vertical padding.
				super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec((int) height + verticalPadding, MeasureSpec.EXACTLY));

		    } else if (useIntrinsicHeight) {
			    double height = d.getIntrinsicHeight();

				if (height <= 0) {
				    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				    return;
			    }

			    // Keep aspect/ratio of drawable and use it to maximize image size:
			    double w = (d.getIntrinsicWidth() * (maxHeight / height));
			    
			    // We need to get a final `int` dimensions to pass to `makeMeasureSpec()`
				// and we don't want the image to be 1 pixel shorter than expected, so
				// we round it:
				double width = 0.5 + w;
				
				// Mirror of the width case: height keeps its spec and width is derived, e.g.
				// intrinsic 200x100 with maxHeight 50 gives a width of 100 plus horizontal
				// padding.
				super.onMeasure(
					MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		    } else {
			    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		    }
	    } else {
		    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
    }
}
