package com.zaldavio.lightspeed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldavio.settings.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login and wizard tests: fresh settings per test, and waiting for the app's own threads. */
public class AreaATestSupport {

    /** Settings keeps its preferences in a static; each test gets those of its own application. */
    public static SharedPreferences freshSettings() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Field field = Settings.class.getDeclaredField("preferences");
        field.setAccessible(true);
        field.set(null, null);
        Settings.loadPreferences(app);
        LoginActivity.isSetUp = false;
        return (SharedPreferences) field.get(null);
    }

    /**
     * Settings writes on its "Settings" thread. This waits until what was posted there has run, then runs
     * the UI thread, which may read those settings or write more (a dialog's button acts only then), and
     * again, until the UI thread has nothing left to run. It fails when the Settings thread does not
     * answer in TestHost.waitFor's two minutes.
     */
    public static void settle() throws InterruptedException {
        awaitSettingsThread();
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            idle();
            awaitSettingsThread();
        }
    }

    private static void awaitSettingsThread() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("Settings".equals(looper.getThread().getName())) {
                CountDownLatch done = new CountDownLatch(1);
                new Handler(looper).post(done::countDown);
                assertTrue("the Settings thread did not answer in time", done.await(2, TimeUnit.MINUTES));
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first visible view showing this text, as a person would find a key or button. */
    public static View findByText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view of this type in the tree, e.g. the answer field of a dialog. */
    public static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findFirst(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Presses the digit keys of a PinView. */
    public static void typePin(View pinView, String digits) {
        for (char digit : digits.toCharArray()) {
            findByText(pinView, String.valueOf(digit)).performClick();
        }
    }

    /** The PinView's Enter key: the last key of its last row. */
    public static void pressPinEnter(ViewGroup pinView) {
        ViewGroup lastRow = (ViewGroup) pinView.getChildAt(pinView.getChildCount() - 1);
        lastRow.getChildAt(lastRow.getChildCount() - 1).performClick();
    }
}
