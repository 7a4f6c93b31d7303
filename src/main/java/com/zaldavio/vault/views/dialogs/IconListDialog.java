package com.zaldavio.vault.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A dialog listing rows of an icon beside a label. Tapping a row dismisses the dialog and passes
 * the id the row was added with to the listener.
 */
public class IconListDialog {
    private static final int ICON_SIZE_DP = 48;
    private static final int TEXT_SIZE_SP = 18;

    private final Activity activity;
    /**
     * Padding in pixels around each row and between a row's icon and its label.
     */
    private final int padding;
    private final ArrayList<Item> items = new ArrayList<Item>();
    private IconListDialogOnClickListener listener;

    public interface IconListDialogOnClickListener {
        public void onClick(int id);
    }

    private static class Item {
        final CharSequence title;
        final Drawable icon;
        final int id;

        Item(CharSequence title, Drawable icon, int id) {
            this.title = title;
            this.icon = icon;
            this.id = id;
        }
    }

    /**
     * @param paddingDp the row padding in dp, also used as the gap between icon and label
     */
    public IconListDialog(Activity activity, int paddingDp) {
        this.activity = activity;
        this.padding = dpToPx(paddingDp);
    }

    public void addItem(CharSequence title, Drawable icon, int id) {
        items.add(new Item(title, icon, id));
    }

    public void setOnClickListener(IconListDialogOnClickListener listener) {
        this.listener = listener;
    }

    public Dialog createMenu(String title) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setAdapter(new IconListAdapter(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onClick(items.get(which).id);
                    }
                })
                .create();
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, activity.getResources()
                .getDisplayMetrics());
    }

    private class IconListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView row = (TextView) convertView;
            if (row == null) {
                row = new TextView(parent.getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(padding, padding, padding, padding);
                row.setCompoundDrawablePadding(padding);
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            }
            Item item = getItem(position);
            row.setText(item.title);
            // App icons come in many densities, so every icon is drawn at one size.
            int size = dpToPx(ICON_SIZE_DP);
            item.icon.setBounds(0, 0, size, size);
            row.setCompoundDrawables(item.icon, null, null, null);
            return row;
        }
    }
}
