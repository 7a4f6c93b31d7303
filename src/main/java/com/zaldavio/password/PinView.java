/*
 * Builds a phone-style keypad in code that keeps no text of its own and edits the EditText bound
 * through setPinEditText instead. The view is a vertical stack of four horizontal rows, and every
 * key takes an equal share of its row's width. Digit keys append their own label to the bound
 * field, and the delete key trims its last character. Enter passes the click on to the listener if
 * one is set. The bound field is the only state the key handlers and clearText share.
 */
package com.zaldavio.password;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Digit keypad that types into a bound EditText: rows 1-2-3, 4-5-6, 7-8-9 and delete-0-Enter.
 * setPinEditText must be called before a key is pressed. Enter only calls the listener set with
 * setOnEnterClickListener; its label can be changed with setEnterText.
 */
public class PinView extends LinearLayout {

    private EditText pinEditText;
    private OnClickListener onEnterClickListener;
    private Button enterButton;

    /**
     * All ten digit buttons share this one listener. It appends the pressed button's label, so a
     * key's text must be exactly the digit it types.
     */
    private final OnClickListener digitClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            pinEditText.append(((Button) v).getText());
        }
    };

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public void setPinEditText(EditText pinEditText) {
        this.pinEditText = pinEditText;
    }

    public void setOnEnterClickListener(OnClickListener onEnterClickListener) {
        this.onEnterClickListener = onEnterClickListener;
    }

    /**
     * Empties the bound field.
     */
    public void clearText() {
        pinEditText.setText("");
    }

    public void setEnterText(String text) {
        enterButton.setText(text);
    }

    private void setup(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        for (int row = 0; row < 3; row++) {
            LinearLayout keys = addRow(context);
            for (int column = 1; column <= 3; column++) {
                // row * 3 + column numbers the keys 1 to 9: row 0 gives 1, 2, 3, and row 2, column
                // 3 gives 9.
                addKey(keys, digitButton(context, row * 3 + column));
            }
        }

        LinearLayout lastRow = addRow(context);

        ImageButton delete = new ImageButton(context);
        delete.setImageResource(android.R.drawable.ic_input_delete);
        delete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                delete();
            }
        });
        addKey(lastRow, delete);

        addKey(lastRow, digitButton(context, 0));

        // The button is kept in a field so that setEnterText can relabel it. The constructor runs
        // setup, so the field is set before any caller can use it.
        enterButton = new Button(context);
        enterButton.setText(android.R.string.ok);
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, pressing Enter does nothing.
                if (onEnterClickListener != null) {
                    onEnterClickListener.onClick(v);
                }
            }
        });
        addKey(lastRow, enterButton);
    }

    /**
     * Removes only the last digit, and does nothing on empty text.
     */
    private void delete() {
        int length = pinEditText.getText().length();
        if (length > 0) {
            // This removes the range from length - 1 to length. For "123" that drops index 2 and
            // leaves "12".
            pinEditText.getText().delete(length - 1, length);
        }
    }

    private Button digitButton(Context context, int digit) {
        Button button = new Button(context);
        button.setText(Integer.toString(digit));
        button.setOnClickListener(digitClickListener);
        return button;
    }

    private LinearLayout addRow(Context context) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        // The row fills the full width, so the zero-width weighted keys divide all of it.
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The three keys of a row share its width equally.
     */
    private static void addKey(LinearLayout row, View key) {
        // The zero width lets the weight alone set each key's width, and the key's height follows
        // the row.
        row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }
}
