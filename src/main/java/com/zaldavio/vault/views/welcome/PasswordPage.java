/*
 * A welcome-wizard page where the user picks a PIN, a text password or no password, types it
 * twice, then enters a recovery question and answer, after which forward navigation is unlocked.
 * Four step containers share the page, and showStep keeps one of them visible. The hide-password
 * setting and isPin together choose which of four input fields is active. passwordString carries
 * the first entry between two verifyPassword calls, and locked decides whether onPagedTo shows the
 * pager's forward controls.
 */
package com.zaldavio.vault.views.welcome;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.password.PinView;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.views.FancyPagerScreen;

public class PasswordPage implements FancyPagerScreen.PrettyPage {

    /**
     * Assigned in onPagedTo; passwordSet and the reset button dereference it, so they rely on the
     * page having been paged to first.
     */
    private FancyPagerScreen pagerScreen;

    /**
     * Each value maps to one container in showStep; type is the screen for choosing PIN, text or
     * no password.
     */
    enum Step {
        type,
        password,      // where the user types in a password
        recovery,      // where the user selects a recovery question and answer
        set,           // where they can reset the password if they need to
    }

    private ViewGroup passwordTypeStep;
    private ViewGroup passwordStep;
    private ViewGroup recoveryStep;
    private ViewGroup passwordSetStep;

    private TextView setPasswordTitle;
    private TextView errorText;
    /**
     * The four fields cover PIN or text, each in a visible and a masked form; getActiveEditText
     * picks one of them.
     */
    private EditText password;
    private EditText passwordHidden;
    private EditText pin;
    private EditText pinHidden;
    private PinView pinView;
    private Button passwordButton;
    private CheckBox hidePasswordCheckBox;
    private boolean isPin;
    /**
     * Empty means no first entry has been taken yet; otherwise it holds the first entry awaiting
     * confirmation. Submitting an empty field leaves it empty, so the next submission is again
     * treated as the first entry.
     */
    private String passwordString = "";

    private Button setRecoveryButton;
    private Button resetPasswordButton;

    /**
     * Stays true until passwordSet runs, and the reset button sets it back to true.
     */
    private boolean locked = true;

    @Override
    public int getBackgroundColor(Context context) {
        return android.R.color.black;
    }

    @Override
    public View getView(Activity context, ViewGroup container) {
        ViewGroup root = (ViewGroup) LayoutInflater.from(context)
                .inflate(R.layout.page_password, container, false);
        setup(root);
        return root;
    }

    @Override
    public void onPagedTo(FancyPagerScreen screen) {
        pagerScreen = screen;
        // This runs on every visit, so coming back to the page restores the visibility that
        // matches locked.
        screen.forwardControls.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
    }

    private void setup(ViewGroup root) {
        passwordTypeStep = (ViewGroup) root.findViewById(R.id.password_type_step);
        passwordStep = (ViewGroup) root.findViewById(R.id.set_password_step);
        recoveryStep = (ViewGroup) root.findViewById(R.id.set_recovery_step);
        passwordSetStep = (ViewGroup) root.findViewById(R.id.password_set_step);

        root.findViewById(R.id.pinPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPin = true;
                showPasswordStep();
            }
        });
        root.findViewById(R.id.textPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPin = false;
                showPasswordStep();
            }
        });
        root.findViewById(R.id.noPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNoPassword();
            }
        });
        setPasswordTitle = (TextView) root.findViewById(R.id.set_title);
        errorText = (TextView) root.findViewById(R.id.error);
        password = (EditText) root.findViewById(R.id.text_password);
        passwordHidden = (EditText) root.findViewById(R.id.text_password_hidden);
        pin = (EditText) root.findViewById(R.id.pin_password);
        pinHidden = (EditText) root.findViewById(R.id.pin_password_hidden);
        pinView = (PinView) root.findViewById(R.id.pin_view);
        passwordButton = (Button) root.findViewById(R.id.set_password);
        hidePasswordCheckBox = (CheckBox) root.findViewById(R.id.hide_password);
        hidePasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // save the password
                EditText e = getActiveEditText();
                // Read before the setting changes, because changing it changes which field
                // getActiveEditText returns.
                Editable currentText = e.getText();

                // update setting
                Settings.setHidePassword(isChecked);
                // This reads the new setting through getActiveEditText, so it must come after
                // setHidePassword.
                setPasswordInputVisibility(isPin);

                // put the password in the new field
                e = getActiveEditText();
                e.setText(currentText);
                if (isPin) {
                    // The pin view must be pointed at the newly visible field, or its digits would
                    // go into the one just hidden.
                    pinView.setPinEditText(e);
                }
            }
        });
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });
        pinView.setOnEnterClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });
        final EditText securityQuestionField = (EditText) root.findViewById(R.id.recovery_question);
        final EditText securityAnswerField = (EditText) root.findViewById(R.id.recovery_answer);
        // The recovery button is enabled only when both fields are non-empty; each watcher checks
        // its own text and reads the other field. setRecoveryButton is assigned further down, and
        // the watchers read it only when text changes.
        securityQuestionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                setRecoveryButton.setEnabled(s != null && s.length() > 0 && securityAnswerField.getText().length() > 0);
            }
        });
        securityAnswerField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                setRecoveryButton.setEnabled(s != null && s.length() > 0 && securityQuestionField.getText().length() > 0);
            }
        });
        setRecoveryButton = (Button) root.findViewById(R.id.set_recovery);
        setRecoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmed password is saved only here, together with the recovery question;
                // the password type was already saved in setPasswordRecovery. Clearing
                // passwordString makes the next verifyPassword call start a new first entry.
                Settings.setPassword(passwordString);
                passwordString = "";

                // store recovery questions and answers
                String question = securityQuestionField.getText().toString();
                String answer = securityAnswerField.getText().toString();
                Settings.setSecurityQuestion(question, answer);
                passwordSet();
                // Emptying the fields fires the watchers, which disable the recovery button again.
                securityQuestionField.setText("");
                securityAnswerField.setText("");
            }
        });

        resetPasswordButton = (Button) root.findViewById(R.id.reset_password);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty password is stored, the page is relocked and the forward controls are
                // hidden, and the user returns to choosing a type.
                Settings.setPassword("");
                locked = true;
                pagerScreen.forwardControls.setVisibility(View.INVISIBLE);
                showStep(Step.type);
            }
        });
    }

    /**
     * The active field is made visible before the pin view is attached to it.
     */
    private void showPasswordStep() {
        showStep(Step.password);
        setPasswordInputVisibility(isPin);
        setPasswordTitle.setText(isPin ? R.string.set_pin : R.string.set_password);
        if (isPin) {
            pinView.setPinEditText(getActiveEditText());
        }
    }

    /**
     * Exactly one container is VISIBLE; the other three are GONE, so they take no layout space.
     */
    private void showStep(Step step) {
        passwordTypeStep.setVisibility(step == Step.type ? View.VISIBLE : View.GONE);
        passwordStep.setVisibility(step == Step.password ? View.VISIBLE : View.GONE);
        recoveryStep.setVisibility(step == Step.recovery ? View.VISIBLE : View.GONE);
        passwordSetStep.setVisibility(step == Step.set ? View.VISIBLE : View.GONE);
    }

    /**
     * All four fields are hidden first, so only the active one ends up shown; for a PIN the pin
     * view replaces the submit button.
     */
    private void setPasswordInputVisibility(boolean isPin) {
        pin.setVisibility(View.GONE);
        pinHidden.setVisibility(View.GONE);
        password.setVisibility(View.GONE);
        passwordHidden.setVisibility(View.GONE);
        getActiveEditText().setVisibility(View.VISIBLE);
        pinView.setVisibility(isPin ? View.VISIBLE : View.GONE);
        passwordButton.setVisibility(isPin ? View.GONE : View.VISIBLE);
    }

    /**
     * Example: isPin true with hiding on gives pinHidden; isPin false with hiding off gives
     * password.
     */
    private EditText getActiveEditText() {
        boolean hide = Settings.getHidePassword();
        return isPin ? (hide ? pinHidden : pin) : (hide ? passwordHidden : password);
    }

    /**
     * Goes straight to the final step without storing a password, a password type or a recovery
     * question.
     */
    private void setNoPassword() {
        passwordSet();
    }

    /**
     * Called twice per attempt. Example: the first call with "1234" stores it and switches the
     * title to the verify text. A second "1234" moves on to recovery; "1235" clears the stored
     * value and shows the mismatch error, so the next entry counts as a first entry again.
     */
    private void verifyPassword() {
        EditText activeEditText = getActiveEditText();
        if (passwordString.isEmpty()) {
            passwordString = activeEditText.getText().toString();
            setPasswordTitle.setText(isPin ? R.string.verify_pin : R.string.verify_password);
            errorText.setVisibility(View.GONE);
        } else if (passwordString.equals(activeEditText.getText().toString())) {
            setPasswordRecovery();
        } else {
            passwordString = "";
            errorText.setText(isPin ? R.string.set_pin_mismatch_error : R.string.set_password_mismatch_error);
            errorText.setVisibility(View.VISIBLE);
        }
        // The field is emptied in every branch, so each entry starts blank.
        activeEditText.setText("");

        if (isPin) {
            // The pin view is cleared as well, so its display matches the emptied field.
            pinView.clearText();
        }
    }

    /**
     * The stored type for a PIN equals the value that PasswordEditText.setupEditText checks for
     * its PIN branch.
     */
    private void setPasswordRecovery() {
        showStep(Step.recovery);
        Settings.setPasswordType(isPin
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    /**
     * Reached after the recovery question is saved or when no password is chosen. Unlocking lets
     * later onPagedTo calls show the forward controls.
     */
    private void passwordSet() {
        showStep(Step.set);
        pagerScreen.enableNextStep();
        locked = false;
    }
}
