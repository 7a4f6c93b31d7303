/*
 * Asks for a security question and answer, saves them, and ends this stage of the welcome flow.
 * The set button is enabled only while both fields have text. Both the button and the keyboard
 * Done action go through saveAndProceed. During setup it sets the activity's page count and shows
 * upgrade progress; otherwise it finishes the activity.
 */
package com.zaldavio.vault.welcome.pages;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class SetPasswordRecoveryFragment extends PageFragment {

    public static final String TAG = "SetPasswordRecoveryFragment";

    EditText questionField;
    EditText answerField;

    /**
     * Uses the security-question title and always marks the page as part of setup.
     */
    public static SetPasswordRecoveryFragment newInstance(int totalPages, int currentPage) {
        SetPasswordRecoveryFragment setPasswordRecoveryFragment = new SetPasswordRecoveryFragment();
        setPasswordRecoveryFragment.setArguments(buildBundle(R.string.security_question, totalPages, currentPage, true));
        return setPasswordRecoveryFragment;
    }

    public static SetPasswordRecoveryFragment newInstance(int totalPages, int currentPage, boolean isSettingUp) {
        SetPasswordRecoveryFragment setPasswordRecoveryFragment = new SetPasswordRecoveryFragment();
        setPasswordRecoveryFragment.setArguments(buildBundle(R.string.security_question, totalPages, currentPage, isSettingUp));
        return setPasswordRecoveryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_set_recovery_question, container, false);
        final Button setButton = (Button) view.findViewById(R.id.setButton);
        questionField = (EditText) view.findViewById(R.id.question);
        answerField = (EditText) view.findViewById(R.id.answer);
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndProceed();
            }
        });
        // One watcher is attached to both fields, so editing either field rechecks both.
        TextWatcher notEmpty = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setButton.setEnabled(questionField.getText().length() > 0 && answerField.getText().length() > 0);
            }
        };
        // The question field gets focus and the keyboard as soon as the view is built.
        questionField.requestFocus();
        WelcomeActivity.showKeyboard(getActivity(), questionField);
        questionField.addTextChangedListener(notEmpty);
        answerField.addTextChangedListener(notEmpty);
        answerField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done saves only while Set is enabled, so never with an empty field. Returning
                // false lets the keyboard's default Done handling still run.
                if(actionId == EditorInfo.IME_ACTION_DONE && setButton.isEnabled())
                    saveAndProceed();
                return false;
            }
        });
        return view;
    }

    /**
     * Both fields are read on the calling thread, so the save thread gets fixed strings. The
     * activity moves on without waiting for the save to finish.
     */
    private void saveAndProceed() {
        WelcomeActivity.hideKeyboard(getActivity());
        final String securityQuestion = questionField.getText().toString();
        final String securityAnswer = answerField.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Settings.setSecurityQuestion(securityQuestion, securityAnswer);
            }
        }).start();
        // During setup, the page count is reset to the setup step count and progress is shown from
        // page 3. Outside setup, the activity simply finishes.
        if(settingUp) {
            ((WelcomeActivity)getActivity()).setTotalPages(WelcomeActivity.STEPS_WITH_PASSWORD);
            ((WelcomeActivity) getActivity()).displayUpgradeProgress(3, true);
        } else {
            getActivity().finish();
        }
    }
}
