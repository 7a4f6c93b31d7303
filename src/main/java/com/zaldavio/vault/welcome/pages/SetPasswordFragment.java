/*
 * Collects a new password or PIN twice, stores it, and moves the welcome flow on to the
 * recovery-question page. onCreateView reads the stored login type and wires either the PIN
 * widgets or the text field to one of two click listeners. Both listeners share the password field
 * as the first entry, where an empty string means the first entry is still pending.
 * setViewsToSetPassword and setViewsToVerifyPassword switch the title and button text between the
 * two stages. A mismatch or a return to the page resets to the first stage.
 */
package com.zaldavio.vault.welcome.pages;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.password.PinView;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.VaultyPreferences;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class SetPasswordFragment extends PageFragment {

    public static final String TAG = "SetPasswordFragment";
    private static final String EXTRA_LOGIN_TYPE = "extra_login_type";

    TextView error;
    EditText passwordField;
    EditText pinField;
    Button setButton;
    /**
     * The first entry, held while the user retypes it. Both click listeners read it, and
     * setViewsToSetPassword clears it, which sends the next tap back to the first-entry branch.
     */
    String password = "";
    PinView pinView;
    int loginType;
    boolean isPin;

    /**
     * Reached through the PinView enter key, because the set button is hidden in PIN mode. With a
     * stored first entry, it compares that entry with the current PIN. A match saves it and steps
     * forward; a mismatch resets to the first stage and shows an error. With no stored entry, it
     * stores the current text and switches to the verify stage.
     */
    View.OnClickListener onClickListenerPin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (password.length() > 0) {
                if (password.equals(pinField.getText().toString())) {
                    Settings.setPassword(password);
                    // During setup, the recovery page gets the fixed setup step count and page 2.
                    // Otherwise it becomes the last page of the current count; for example,
                    // totalPages 4 gives page 3 of 4.
                    if (settingUp)
                        ((WelcomeActivity) getActivity()).stepFragment(SetPasswordRecoveryFragment.newInstance(WelcomeActivity.STEPS_WITH_PASSWORD, 2),
                                SetPasswordRecoveryFragment.TAG);
                    else
                        ((WelcomeActivity) getActivity()).stepFragment(SetPasswordRecoveryFragment.newInstance(totalPages, totalPages - 1, settingUp),
                                SetPasswordRecoveryFragment.TAG);
                } else {
                    setViewsToSetPassword();
                    error.setText(getActivity().getString(R.string.set_pin_mismatch_error));

                }
            } else {
                password = pinField.getText().toString();
                setViewsToVerifyPassword();
            }
            // Runs on every branch, so the PIN pad starts empty for the next entry.
            pinView.clearText();
        }
    };


    /**
     * Three-way check on the typed text. Empty text shows an error. A first entry is stored and
     * the page switches to verify. A second entry is compared with the stored one.
     */
    View.OnClickListener onClickListenerPassword = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (passwordField.getText().toString().isEmpty()) {
                Log.d("password", passwordField.getText().toString());
                setViewsToSetPassword();
                error.setText(R.string.error_password_empty);
            } else if (password.isEmpty()) {
                password = passwordField.getText().toString();
                setViewsToVerifyPassword();
            } else if (password.equals(passwordField.getText().toString())) {
                // Copied into a local before the thread starts, so the thread saves this value
                // even though setViewsToSetPassword may later clear the field.
                final String thePassword = SetPasswordFragment.this.password;
                // The save runs on a separate thread, and the page advances without waiting for it
                // to finish.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Settings.setPassword(thePassword);
                    }
                }).start();
                if (settingUp)
                    ((WelcomeActivity) getActivity()).stepFragment(SetPasswordRecoveryFragment.newInstance(WelcomeActivity.STEPS_WITH_PASSWORD, 2),
                            SetPasswordRecoveryFragment.TAG);
                else
                    ((WelcomeActivity) getActivity()).stepFragment(SetPasswordRecoveryFragment.newInstance(totalPages, totalPages - 1, settingUp),
                            SetPasswordRecoveryFragment.TAG);
            } else {
                setViewsToSetPassword();
                error.setText(getActivity().getString(R.string.set_password_mismatch_error));
            }
        }
    };

    /**
     * Shared by whichever field is active, so the set button stays disabled while that field is
     * empty.
     */
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setButton.setEnabled(s.length() > 0);
        }
    };

    /**
     * Uses the application-name title and always marks the page as part of setup.
     */
    public static SetPasswordFragment newInstance(int totalPages, int currentPage) {
        SetPasswordFragment setPasswordFragment = new SetPasswordFragment();
        setPasswordFragment.setArguments(buildBundle(R.string.application_name, totalPages, currentPage, true));
        return setPasswordFragment;
    }

    public static SetPasswordFragment newInstance(int totalPages, int currentPage, boolean isSettingUp) {
        SetPasswordFragment setPasswordFragment = new SetPasswordFragment();
        setPasswordFragment.setArguments(buildBundle(R.string.application_name, totalPages, currentPage, isSettingUp));
        return setPasswordFragment;
    }

    /**
     * The title is a string resource id, passed through buildBundle together with the page numbers
     * and setup flag.
     */
    public static SetPasswordFragment newInstance(int title, int totalPages, int currentPage, boolean isSettingUp) {
        SetPasswordFragment setPasswordFragment = new SetPasswordFragment();
        setPasswordFragment.setArguments(buildBundle(title, totalPages, currentPage, isSettingUp));
        return setPasswordFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The login type is read on each view creation. It decides which listener, field and
        // widgets this view uses for its lifetime.
        loginType = Settings.getPasswordType(getActivity());
        isPin = loginType == VaultyPreferences.LoginTypes.PIN;

        getActivity().setTitle(getActivity().getString(R.string.set_password));
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_set_password, container, false);

        setButton = (Button) view.findViewById(R.id.setButton);
        passwordField = (EditText) view.findViewById(R.id.password);
        pinField = (EditText) view.findViewById(R.id.pin);
        error = (TextView) view.findViewById(R.id.error);
        pinView = (PinView) view.findViewById(R.id.pinView);
        setButton.setOnClickListener(isPin ? onClickListenerPin : onClickListenerPassword);
        if (isPin) {
            getActivity().setTitle(getActivity().getString(R.string.set_pin));
            pinField.setVisibility(View.VISIBLE);
            // Numeric keyboard with the digits masked by the password transformation.
            pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            pinField.setTransformationMethod(new PasswordTransformationMethod());
            pinField.addTextChangedListener(textWatcher);
            pinView.setVisibility(View.VISIBLE);
            pinView.setPinEditText(pinField);
            pinView.setOnEnterClickListener(onClickListenerPin);

            CheckBox showPassword = (CheckBox) view.findViewById(R.id.showPassword);
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Toggling swaps both the input type and the transformation method. The
                    // visible mode uses the pass-through transformation defined further down.
                    pinField.setInputType(isChecked ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    pinField.setTransformationMethod(isChecked ? visibleTextTransformationMethod : new PasswordTransformationMethod());
                }
            });

            // Hidden in PIN mode, where the PinView enter key calls onClickListenerPin instead.
            setButton.setVisibility(View.GONE);
        } else {
            passwordField.setVisibility(View.VISIBLE);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.requestFocus();
            WelcomeActivity.showKeyboard(getActivity(), passwordField);
            passwordField.addTextChangedListener(textWatcher);

            CheckBox showPassword = (CheckBox) view.findViewById(R.id.showPassword);
            showPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Changing the input type can move the cursor, so the selection is saved
                    // before the change and restored after it.
                    int start = passwordField.getSelectionStart();
                    int end = passwordField.getSelectionEnd();
                    passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setSelection(start, end);
                }
            });

            passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done clicks the set button only when text is present. Returning true
                    // consumes every editor action, so the keyboard's default handling never runs
                    // here.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (!passwordField.getText().toString().isEmpty())
                            setButton.performClick();
                    }
                    return true;
                }
            });
        }
        return view;
    }

    /**
     * Moves to the second stage. It clears the text field and the error, but keeps the stored
     * first entry.
     */
    private void setViewsToVerifyPassword() {
        if (isPin) {
            getActivity().setTitle(getActivity().getString(R.string.verify_pin));
            pinView.setEnterText(getActivity().getString(R.string.verify));
        } else {
            getActivity().setTitle(getActivity().getString(R.string.verify_password));
            setButton.setText(getActivity().getString(R.string.verify));

        }
        passwordField.setText("");
        error.setText("");
    }

    /**
     * Returns to the first stage. Unlike the verify switch, it also clears the stored first entry,
     * so the user starts over.
     */
    private void setViewsToSetPassword() {
        if (isPin) {
            getActivity().setTitle(getActivity().getString(R.string.set_pin));
            pinView.setEnterText(getActivity().getString(R.string.set));
        } else {
            getActivity().setTitle(getActivity().getString(R.string.set_password));
            setButton.setText(getActivity().getString(R.string.set));
        }
        passwordField.setText("");
        password = "";
        error.setText("");
    }

    /**
     * Returns the source unchanged, so the PIN field shows the digits as typed.
     */
    TransformationMethod visibleTextTransformationMethod = new TransformationMethod() {
        @Override
        public CharSequence getTransformation(CharSequence source, View view) {
            return source;
        }

        @Override
        public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the page always restarts at the first entry and discards any half-finished
        // set/verify pair.
        setViewsToSetPassword();
    }
}
