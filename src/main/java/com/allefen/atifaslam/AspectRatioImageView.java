package com.allefen.atifaslam;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. Its available space can be capped by
 * a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {

	// Ratio of the drawable's height with respect to the container's height.
	private final double heightRatio;

	// Ratio of the drawable's width with respect to the container's width.
	private final double widthRatio;

	// Whether the width will be adjusted from the available height to
	// maintain the drawable's aspect ratio.
	private final boolean heightAdjusts;

	// Whether the height will be adjusted from the available width to
	// maintain the drawable's aspect ratio.
	private final boolean widthAdjusts;

	// Target view that determines the width and height of the available space
	// (specified as a resource ID).
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust attribute is a bit set: value 2 lets the width follow the height, 1 lets the
		// height follow the width, and 3 scales both to fit.
		heightAdjusts = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		widthAdjusts = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		// NO_ID means no target ancestor, so the capping pass is skipped.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, View.NO_ID);
		// Both ratios default to 1.0. When both stay 1.0 the ancestor is ignored even if an id is
		// set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double width;
		double height;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = getPaddingLeft() + getPaddingRight();
		final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Space is measured inside the padding, and padding is added back to the final size.
		width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// if target view specified and ratios specified
		if ((targetViewId != View.NO_ID)
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {
			// find the ancestor
			View ancestor = null;
			// Only the nearest ancestor with the target id is used; the loop stops there, or at the
			// window's root, which is no View.
			for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
				ancestor = (View) p;
				if (ancestor.getId() == targetViewId) {
					// get the LayoutParams
					final ViewGroup.LayoutParams lp = ancestor.getLayoutParams();

					// if it's null, don't change the target size
					if (lp != null) {
						// get the size specified by the LayoutParams
						final double targetWidth = (lp.width > 0) ? (lp.width * widthRatio)
								- paddingWidth
								: (ancestor.getMeasuredWidth() * widthRatio)
										- paddingWidth;
						// A fixed layout size wins over the measured one. For example, lp.width
						// 400, ratio 0.5 and padding 20 give 400 * 0.5 - 20 = 180.
						final double targetHeight = (lp.height > 0) ? (lp.height * heightRatio)
								- paddingHeight
								: (ancestor.getMeasuredHeight() * heightRatio)
										- paddingHeight;

						// decrease width and height if necessary
						if (targetWidth > 0 && width > targetWidth)
							width = targetWidth;
						// The cap only ever shrinks. A target of zero or less, such as an ancestor
						// not yet measured, leaves the size unchanged.
						if (targetHeight > 0 && height > targetHeight)
							height = targetHeight;
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (widthAdjusts && heightAdjusts) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				// getIntrinsicWidth/Height return -1 for drawables without a size, and then the
				// given specs are used unchanged.
				if (dw > 0 && dh > 0) {
					// get the scaling factor
					double scalingFactor = Math.min(
							Math.abs(width / dw),
							Math.abs(height / dh));
					// set the size
					width = dw * scalingFactor;
					// Fit inside both limits. Space 300x200 with a 100x100 drawable gives min(3,
					// 2) = 2, so the content is 200x200.
					height = dh * scalingFactor;
					width += paddingWidth;
					// Adding 0.5 before the cast rounds non-negative sizes to the nearest pixel.
					widthSize = (int) (width + 0.5);
					widthSize = MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.EXACTLY);
					height += paddingHeight;
					heightSize = (int) (height + 0.5);
					heightSize = MeasureSpec.makeMeasureSpec(heightSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthSize, heightSize);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthAdjusts) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				// set the height
				if (dw > 0) {
					// The height follows the width. Width 300 with a 200x100 drawable gives 300 *
					// 100 / 200 = 150. The result is held in width and used as the height.
					width = (width * dh) / dw;
					heightSize = (int) (width + 0.5) + paddingHeight;
					heightSize = MeasureSpec.makeMeasureSpec(heightSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightSize);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (heightAdjusts) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				// set the width
				if (dh > 0) {
					// The width follows the height. Height 100 with a 200x100 drawable gives 100 *
					// 200 / 100 = 200, then padding is added.
					height = (height * dw) / dh;
					widthSize = (int) (height + 0.5) + paddingWidth;
					widthSize = MeasureSpec.makeMeasureSpec(widthSize,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthSize, heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
