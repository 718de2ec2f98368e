/*
 * Measures an ImageView so that its box keeps the drawable's intrinsic aspect ratio, with an
 * optional cap at a fraction of a chosen ancestor's size. The constructor reads the styled
 * attributes once into final fields. onMeasure then starts from the spec sizes minus padding,
 * lowers them by any ancestor cap, and passes exact specs to ImageView for the sides it derives.
 * With no drawable, no usable intrinsic size or an aspectMode of 0, measuring is left entirely to
 * ImageView.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean measureByWidth, measureByHeight;
	/**
	 * Holds -1 when no ancestor id is given, and -1 turns the ancestor cap off.
	 */
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and the ancestor walk runs only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectMode is a bit set. Bit 1 fits by width, bit 2 by height, and both together fit
		// the drawable inside the available box.
		measureByWidth = (arr.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		measureByHeight = (arr.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		arr.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int w = getPaddingLeft() + getPaddingRight();
		int h = getPaddingTop() + getPaddingBottom();
		// These are the content sizes available inside the padding, and they are the starting
		// limits before any ancestor cap.
		double maxw = MeasureSpec.getSize(widthMeasureSpec) - w, maxh = MeasureSpec.getSize(heightMeasureSpec) - h;
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Limit the size to a fraction of the ancestor with the given id
			View v = getParent() instanceof View ? (View) getParent() : null;
			// Walks up through parents that are Views and stops at the first one whose id matches;
			// if none matches, the limits stay as they are.
			while (v != null) {
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// Uses the ancestor's fixed layout width when it is positive, otherwise
						// its last measured width. For example, 400px times widthRatio 0.5 minus
						// 20px of padding gives 180, which replaces maxw only if it is smaller and
						// positive.
						double newMax = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - w;
						if (newMax > 0 && maxw > newMax)
							maxw = newMax;
						newMax = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - h;
						if (newMax > 0 && maxh > newMax)
							maxh = newMax;
					}
					break;
				}
				v = v.getParent() instanceof View ? (View) v.getParent() : null;
			}
		}
		Drawable d;
		if ((d = getDrawable()) != null) {
			if (measureByWidth && measureByHeight) {
				double origw = d.getIntrinsicWidth(), origh = d.getIntrinsicHeight();
				// A drawable without an intrinsic size, or a box unbounded both ways, falls back to
				// normal measuring. An unbounded side (a scroll container's) sets no limit.
				if (origw > 0 && origh > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					double newWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : maxw;
					double newHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : maxh;
					// The smaller scale factor wins, so the drawable fits both sides, and an
					// infinite side never limits. For example, a 200x100 drawable in a 300x300 box
					// gives min(1.5, 3) = 1.5, so the content is 300x150.
					double ratio = Math.min(Math.abs(newWidth / origw), Math.abs(newHeight / origh));
					// Adding 0.5 before the cast rounds to the nearest pixel, and the result is
					// added to the padding already held in w and h.
					w += (int) (ratio * origw + 0.5);
					h += (int) (ratio * origh + 0.5);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (measureByWidth) {
				double origw = d.getIntrinsicWidth();
				if (origw > 0) {
					double newWidth = maxw;
					// Height follows the available width. For example, maxw 300 and a 200x100
					// drawable give 150 plus vertical padding, while the width spec is passed
					// through unchanged.
					h += (int) (0.5 + newWidth * d.getIntrinsicHeight() / origw);
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (measureByHeight) {
				double origh = d.getIntrinsicHeight();
				if (origh > 0) {
					double newHeight = maxh;
					// Width follows the available height in the same way: maxh times intrinsic
					// width over intrinsic height, rounded, plus horizontal padding.
					w += (int) (0.5 + newHeight * d.getIntrinsicWidth() / origh);
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
