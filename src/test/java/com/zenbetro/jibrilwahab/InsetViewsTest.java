/*
 * Checks two custom views by measuring and drawing them off screen, with native graphics so
 * bitmaps hold real pixels. image() builds AspectRatioImageView instances from attributes, and
 * measureInBox() or other parents measure them; sizes are compared as WxH strings.
 * drawWithInsets() wraps each ScrimInsets layout in a frame, applies system window insets,
 * measures, lays out and draws it into a bitmap. The scrim test then compares pixels with and
 * without a scrim colour.
 */
package com.zenbetro.jibrilwahab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;

/** The layout controls: AspectRatioImageView's sizing modes and the ScrimInsets layouts' scrim. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InsetViewsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aspectRatioImageViewSizesToItsDrawableInEachMode() {
        // A 200x100 drawable and 10px padding on each side.
        assertEquals("320x170", measureInBox(image("byWidth", null, null), MATCH_PARENT, WRAP_CONTENT, 320, 500));
        // Padding takes 20 from each axis: byWidth in a 320 wide box leaves content 300 wide and
        // 150 high, so 320x170; byHeight from 170 leaves content 150 high and 300 wide, the same
        // size.
        assertEquals("320x170", measureInBox(image("byHeight", null, null), WRAP_CONTENT, MATCH_PARENT, 500, 170));
        // With both modes in 420x170, fitting the width would need content 200 high, so the height
        // limits and the result is again 320x170.
        assertEquals("320x170", measureInBox(image("byWidth|byHeight", null, null), WRAP_CONTENT, WRAP_CONTENT, 420, 170));
        // A vertical scroll container leaves the height unbounded, so the width alone limits the fit.
        View scrolled = image("byWidth|byHeight", null, null);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(scrolled, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        scroll.measure(makeMeasureSpec(320, EXACTLY), makeMeasureSpec(100, EXACTLY));
        // Width 320 leaves content 300, so height 150 plus padding gives 170, whatever the 100
        // high scroll view offers.
        assertEquals("320x170", scrolled.getMeasuredWidth() + "x" + scrolled.getMeasuredHeight());

        // Capped to half the width and a quarter of the height of a 400x800 ancestor two levels up.
        View capped = image("byWidth|byHeight", "0.5", "0.25");
        FrameLayout ancestor = new FrameLayout(context);
        // The id that parentId names, so the view finds this frame as its sizing ancestor.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 800));
        LinearLayout between = new LinearLayout(context);
        ancestor.addView(between, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        between.addView(capped, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        ancestor.measure(makeMeasureSpec(400, EXACTLY), makeMeasureSpec(800, EXACTLY));
        // Caps: half of 400 is 200 wide and a quarter of 800 is 200 high; width 200 leaves content
        // 180, so height 90 plus padding is 110, under the height cap.
        assertEquals("200x110", capped.getMeasuredWidth() + "x" + capped.getMeasuredHeight());
    }

    @Test
    public void eachScrimInsetsLayoutDrawsItsScrimOverTheInsetBandsOnly() throws Exception {
        for (Class<?> type : new Class<?>[] {ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class,
                ScrimInsetsRelativeLayout.class}) {
            // This colour equals Color.GREEN, so scrim pixels compare equal to it.
            Bitmap scrimmed = drawWithInsets(type, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.insetForeground, "#ff00ff00").build());
            // With no insetForeground no scrim is drawn, so every pixel stays the child's blue.
            Bitmap plain = drawWithInsets(type, Robolectric.buildAttributeSet().build());
            // Insets left 10, top 20, right 30, bottom 40 in a 100x100 layout whose child is blue.
            for (int y = 0; y < 100; y++) {
                for (int x = 0; x < 100; x++) {
                    // Right and bottom insets of 30 and 40 start those bands at 70 and 60 in the
                    // 100 pixel layout.
                    boolean band = x < 10 || y < 20 || x >= 70 || y >= 60;
                    String at = type.getSimpleName() + " at " + x + "," + y;
                    assertEquals(at, band ? Color.GREEN : Color.BLUE, scrimmed.getPixel(x, y));
                    assertEquals(at, Color.BLUE, plain.getPixel(x, y));
                }
            }
        }
    }

    /** Built from attributes as a layout inflates it: aspectMode, parentId, widthRatio, heightRatio. */
    private AspectRatioImageView image(String mode, String widthRatio, String heightRatio) {
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.padding, "10px")
                .addAttribute(R.attr.aspectMode, mode);
        // The ratios and parentId are added together, so a width ratio needs a height ratio as
        // well.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.parentId, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, widthRatio)
                    .addAttribute(R.attr.heightRatio, heightRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(context, attrs.build());
        GradientDrawable drawable = new GradientDrawable();
        // GradientDrawable reports this as its intrinsic size, the 200x100 the modes scale from.
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        return view;
    }

    private String measureInBox(View view, int width, int height, int boxWidth, int boxHeight) {
        FrameLayout box = new FrameLayout(context);
        box.addView(view, new FrameLayout.LayoutParams(width, height));
        box.measure(makeMeasureSpec(boxWidth, EXACTLY), makeMeasureSpec(boxHeight, EXACTLY));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private Bitmap drawWithInsets(Class<?> type, AttributeSet attrs) throws Exception {
        // Each layout is built through its (Context, AttributeSet) constructor, as inflation would
        // build it.
        ViewGroup layout = (ViewGroup) type.getConstructor(Context.class, AttributeSet.class).newInstance(context, attrs);
        View child = new View(context);
        child.setBackgroundColor(Color.BLUE);
        layout.addView(child, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        FrameLayout window = new FrameLayout(context);
        window.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Insets go to the outer frame before measuring, and it passes them on to the layout.
        window.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
        window.measure(makeMeasureSpec(100, EXACTLY), makeMeasureSpec(100, EXACTLY));
        window.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        return bitmap;
    }
}
