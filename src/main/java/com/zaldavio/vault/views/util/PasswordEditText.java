/*
 * Sets up an EditText for password or PIN entry. setupEditText applies the given input type and
 * masks the characters when the hide-password setting is on. For the PIN type it also hides the
 * soft keyboard and makes the field reject direct input.
 */
package com.zaldavio.vault.views.util;

import android.content.Context;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zaldavio.settings.Settings;

public class PasswordEditText extends EditText {

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * passwordType is an InputType bit mask; only the exact value TYPE_CLASS_NUMBER |
     * TYPE_TEXT_FLAG_NO_SUGGESTIONS takes the PIN branch, so a mask with any extra flag keeps the
     * keyboard.
     */
    public static void setupEditText(Context context, EditText editText, int passwordType) {
        editText.setInputType(passwordType);
        if (Settings.getHidePassword()) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // PIN entry uses the pin view instead of the soft keyboard
        if (passwordType == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {
            setEditTextNotShowOnScreenKeyboard(context, editText);
            editText.setClickable(false);
            // With no key listener the field ignores key input, so its text changes only through
            // setText calls.
            editText.setKeyListener(null);
        }
    }

    private static void setEditTextNotShowOnScreenKeyboard(Context context, EditText editText) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token identifies which window's input method to close.
        manager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
}
