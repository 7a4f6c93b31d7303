/*
 * Base for password-entry screens. It holds the screen's mode, which subclasses read to decide
 * what to show and whether to auto-verify, and it holds the listener that reports the outcome.
 * onAttach takes that listener from the host activity, so the host must implement
 * PasswordFragmentListener.
 */
package com.zaldavio.password;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

abstract public class PasswordFragment extends Fragment {

    /**
     * Starts as NORMAL; setMode must be called before the view is set up for a different mode to
     * take effect.
     */
    Mode mode = Mode.NORMAL;
    PasswordFragmentListener mListener;

    String mKey;

    abstract String getKey();

    public boolean isConfirmingPassword() {
        return mode == Mode.CONFIRMING;
    }

    public boolean isCreatingPassword() {
        return mode == Mode.CREATING;
    }

    public boolean isVerifyingPassword() {
        return mode == Mode.VERIFYING;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof PasswordFragmentListener)) {
            throw new ClassCastException(activity.toString() + " must implement OnPasswordVerifiedListener");
        }
        // Set on each attach; subclasses call it from their verify paths.
        mListener = (PasswordFragmentListener) activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    // Container Activity must implement this interface
    public interface PasswordFragmentListener {
        public void onMainPasswordVerified();

        public void onSubVaultPasswordVerified(int vaultId);

        void onWrongPasswordEntered(String passwordEntered);
    }

    public enum Mode {
        NORMAL, VERIFYING, CREATING, CONFIRMING
    }

}
