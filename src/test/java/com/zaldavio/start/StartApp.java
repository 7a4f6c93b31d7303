/*
 * Starts the app once in a JVM test and records its first real screen. The launcher is built and
 * the main looper idled; if it finished after starting another activity, that activity is built
 * from the same intent. The window is then measured and laid out at 480 by 800 pixels, drawn into
 * a bitmap, written as a PNG under target, and every visible text on it is printed.
 */
package com.zaldavio.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: plays the Android host's part. It gives the storage a size and the MediaStore
 * stand-in (TestHost), starts the launcher activity, follows the activity it starts (as the host would),
 * draws the window to target/start.png and prints the texts on screen.
 * Run it with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestHost.setUp();

        Activity activity = Robolectric.buildActivity(Login.class).setup().get();
        // Idling runs the launcher's posted work, so any activity it starts is recorded before it
        // is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // A different screen is followed only when the launcher both finished and started one;
        // otherwise the launcher's own window is drawn.
        if (activity.isFinishing() && next != null) {
            // The class named in the intent's component is loaded and built with that same intent,
            // so its extras reach it.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the window to 480 by 800 whatever its content wants; measure and
        // layout must both run before draw, or the views have no size.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Maven sets basedir; without it the file goes under the working directory.
        File png = new File(System.getProperty("basedir", "."), "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " -> " + png.getAbsolutePath());
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins; a hint is printed in brackets only for an empty field, e.g. an empty
            // password box prints its hint.
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        // Children are visited depth-first in their order in the group.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
