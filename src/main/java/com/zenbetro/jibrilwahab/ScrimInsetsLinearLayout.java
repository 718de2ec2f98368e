/*
 * Lays a drawable over the edge bands that system windows cover, drawn on top of a LinearLayout's
 * children. It reads the same styleable and insetForeground attribute as ScrimInsetsFrameLayout
 * and starts with self-drawing off. Insets arrive through fitSystemWindows, which keeps a copy,
 * re-enables drawing only if a drawable was found and requests a redraw on the next animation
 * frame. draw lets the layout paint first and then covers the top, bottom, left and right bands
 * with the same drawable.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;
  private Rect insets;
  private Rect tempBounds = new Rect();
  private OnInsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);

    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    readAttributes(context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    // No default style resource is passed, only defStyle; after recycle the TypedArray must not be
    // read again.
    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
        defStyle, 0);
    if (null == a) {
      return;
    }

    scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    a.recycle();

    // Drawing stays off until insets are known, since draw has nothing to paint without them.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();
    if (insets != null && scrimDrawable != null) {
      int sc = canvas.save();
      // The translation offsets scrolling so the bands stay on the visible edges. With width 720,
      // height 1280, top 48 and bottom 0, only the top band 0 to 48 has any area.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      tempBounds.set(0, 0, width, insets.top);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      tempBounds.set(0, height - insets.bottom, width, height);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      // Left
      tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      // Right
      tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
      scrimDrawable.setBounds(tempBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(sc);
    }
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    // A separate Rect holds this view's own copy of the inset values.
    this.insets = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);

    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // True consumes the insets, so children do not receive them.
    return true;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    if (scrimDrawable != null) {
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scrimDrawable != null) {
      // Clearing the callback detaches the drawable from this view.
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface OnInsetsCallback {
  }
}
