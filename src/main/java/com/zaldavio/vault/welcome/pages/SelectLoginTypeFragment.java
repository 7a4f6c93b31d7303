/*
 * Lets the user pick a PIN, a text password or no password at all. The two password choices store
 * the input type in Settings and step forward to SetPasswordFragment as page 1. The no-password
 * choice clears the stored password on a background thread, sets the count to the no-password
 * steps and hands on to the activity's upgrade step, which SetPasswordActivity turns into
 * finishing.
 */
package com.zaldavio.vault.welcome.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class SelectLoginTypeFragment extends PageFragment {
    public static final String TAG = "SelectLoginTypeFragment";

    /**
     * Sets settingUp to true; SetPasswordActivity uses the other factory with false.
     */
    public static SelectLoginTypeFragment newInstance(int totalPages,
                                                      int currentPage) {
        SelectLoginTypeFragment f = new SelectLoginTypeFragment();


        f.setArguments(buildBundle(R.string.login_type, totalPages, currentPage, true));
        return f;
    }

    public static SelectLoginTypeFragment newInstance(int totalPages,
                                                      int currentPage, boolean settingUp) {
        SelectLoginTypeFragment f = new SelectLoginTypeFragment();


        f.setArguments(buildBundle(R.string.login_type, totalPages, currentPage, settingUp));
        return f;
    }

    /**
     * Looks up the toolbar in the container's parent, so this page expects its container to sit
     * beside a view with the toolbar id, and makes it visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ((ViewGroup) container.getParent()).findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_welcome_login_type, container, false);

        rootView.findViewById(R.id.pinPassword).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // The flags ask for numeric entry without suggestions when the password is
                        // typed later.
                        Settings.setPasswordType(EditorInfo.TYPE_CLASS_NUMBER
                                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        // Page 1 follows this page at index 0 within the same total count the
                        // activity set.
                        Fragment fragment = SetPasswordFragment.newInstance(
                                totalPages, 1);


                        ((WelcomeActivity) getActivity()).stepFragment(fragment,
                                "SetPasswordFragment");

                    }
                });

        rootView.findViewById(R.id.textPassword).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        Settings.setPasswordType(EditorInfo.TYPE_CLASS_TEXT
                                | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        // Same page as the PIN path, added under the tag
                        // SetPasswordRecoveryFragment instead.
                        Fragment fragment = SetPasswordFragment.newInstance(
                                totalPages, 1);
                        ((WelcomeActivity) getActivity()).stepFragment(fragment,
                                "SetPasswordRecoveryFragment");

                    }
                });


        rootView.findViewById(R.id.noPassword).setOnClickListener(
                new View.OnClickListener() {
                    // Example: the count becomes STEPS_NO_PASSWORD, 2 unless a subscription
                    // lowered it, and currentPage + 1 is passed, though WelcomeActivity builds its
                    // progress page at index 0 regardless.
                    public void onClick(final View view) {

                        // Clearing runs in the background and is not awaited; the page changes at
                        // once.
                        new Thread(new Runnable() {
                            public void run() {
                                Settings.clearPassword();
                            }
                        }).start();

                        ((WelcomeActivity) getActivity())
                                .setTotalPages(WelcomeActivity.STEPS_NO_PASSWORD);
                        ((WelcomeActivity) getActivity())
                                .displayUpgradeProgress(currentPage + 1, true);
                    }
                });


        return rootView;
    }
}
