/*
 * Runs one activity, chosen by the "activity" system property and defaulting to Audio89246, under
 * Robolectric with native graphics. Host runs the background work for three seconds, then every
 * visible text of the window is printed and a 480 by 800 PNG of it is written under target/. print
 * walks the view tree depth-first from the decor view.
 */
package com.zenbetro.jibrilwahab;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: plays the host's part for one activity. Robolectric starts it through its lifecycle,
 * the screen's texts are printed and a PNG of its window is saved under target/.
 * <pre>mvn -q test -Dtest=Start [-Dactivity=Audio89252]</pre>
 * {@link Host} does the rest of the host's part: binding and starting the app's services.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Example: -Dactivity=Audio89252 loads com.zenbetro.jibrilwahab.Audio89252, and asSubclass
        // throws ClassCastException for a class that is not an Activity.
        String name = System.getProperty("activity", "Audio89246");
        Class<? extends Activity> type =
                Class.forName(Start.class.getPackage().getName() + "." + name).asSubclass(Activity.class);

        Host host = new Host(RuntimeEnvironment.getApplication());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
        Activity activity = controller.get();
        // Background loads (playlist managers, services) answer through the main looper.
        host.run(3000);

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        print(root, "");

        // An exact 480 by 800 measure and layout make the drawn window match the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to " + png.getAbsolutePath());
        // Runs the remaining lifecycle so the screen stops what it started.
        controller.pause().stop().destroy();
    }

    /** Prints the toolbar titles and every shown text, indented by depth. */
    private static void print(View view, String indent) {
        // Hidden views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A toolbar prints only its title; the check below keeps its children from being walked,
        // so the title is not printed twice.
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            System.out.println(indent + "[toolbar] " + ((Toolbar) view).getTitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                id = view.getResources().getResourceEntryName(view.getId()) + ": ";
            } catch (android.content.res.Resources.NotFoundException e) {
                // a view without a named id
            }
            System.out.println(indent + id + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children of a RecyclerView get "- " added to their indent, which marks each
                // row's texts as list entries.
                print(group.getChildAt(i), view instanceof android.support.v7.widget.RecyclerView ? indent + "- " : indent);
            }
        }
    }
}
