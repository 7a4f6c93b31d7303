/*
 * Holds a lazily created single NotificationBar and an inner view class whose init builds a
 * two-view TextSwitcher and stores it in the singleton's shared text field.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.github.droidfu.App;

import java.util.ArrayList;

public class NotificationBar {
    TextSwitcher text;

    ArrayList<Notification> notifications;

    ArrayList<Notification> notificationList;

    public static NotificationBar getInstance() {
        // The holder class is initialized, creating the instance once, the first time this runs.
        return NotificationBarHolder.instance;
    }

    private static class NotificationBarHolder {
        public static final NotificationBar instance = new NotificationBar();
    }

    public class Notification {
        String text;
    }

    public class NotificationBarView extends View {
        public NotificationBarView() {
            // Takes its context from App.getContext() instead of from a caller.
            super(App.getContext());
            init();
        }

        public NotificationBarView(Context context, AttributeSet attrs) {
            super(context, attrs);
            init();
        }

        public NotificationBarView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            init();
        }

        public void init() {
            LinearLayout layout = new LinearLayout(getContext());

            // The field belongs to the enclosing NotificationBar, so each view's init replaces the
            // switcher the previous one stored.
            text = new TextSwitcher(getContext());
            // setText writes to the switcher's next text view, so the switcher needs two of them
            text.addView(new TextView(getContext()));
            text.addView(new TextView(getContext()));
            layout.addView(text);
            text.setText("some text");
        }

    }
}
