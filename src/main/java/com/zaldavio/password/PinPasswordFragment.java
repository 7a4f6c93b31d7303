/*
 * Pin-pad password screen. onViewCreated binds the views and then runs init, which picks the plain
 * or hidden field from Settings, wires it to the PinView and the text watcher, and sets the titles
 * for the mode. Each change to the text may report the main password as soon as it matches, unless
 * a sub-vault password could still be on its way. Pressing enter runs verify, which reports main,
 * sub-vault or wrong, then clears the pin.
 */
package com.zaldavio.password;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavio.lightspeed.BuildConfig;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;

public class PinPasswordFragment extends PasswordFragment {

    public static final String KEY = "pin";
    TextView title;
    TextView label;
    PinView pinView;
    EditText password;
    EditText passwordHidden;
    SparseArray<String> vaults;

    private EditText activePasswordField;

    /**
     * Puts the key into the arguments under KEY and sets CREATING mode; in that mode the watcher
     * never auto-verifies.
     */
    public static PinPasswordFragment create(String key) {
        final Bundle args = new Bundle();
        args.putString(KEY, key);
        final PinPasswordFragment fragment = new PinPasswordFragment();
        fragment.setArguments(args);
        fragment.setMode(Mode.CREATING);
        return fragment;
    }

    /**
     * A builder fragment has empty arguments and keeps the default NORMAL mode.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    TextWatcher passwordVerificationWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            final String textEntered = s.toString();

            // Do not do any of the auto verification stuff if we're creating
            // or confirming a password
            if (!isCreatingPassword() && !isConfirmingPassword()) {
                // Only a main-vault match is reported from here; sub-vault ids are only reported
                // through verify.
                final int collectionId = Settings.getCollectionIdFromPassword(textEntered);
                if (collectionId == Settings.MAIN_VAULT_COLLECTION_ID) {

                    // we've got the possibility of a sub vault password, let's
                    // make sure we aren't starting with one of those
                    for (int i = 0; i < vaults.size(); i++) {
                        final String password = vaults.valueAt(i);
                        // Example: with main password 12 and a sub-vault password 123, typing 12
                        // matches here, so nothing is reported until enter is pressed. Empty text
                        // is a prefix of every value, so it also returns whenever any vault
                        // exists.
                        if (password.startsWith(textEntered)) {
                            return;
                        }
                    }

                    // we aren't starting with a sub vault password, so the
                    // main password is verified
                    mListener.onMainPasswordVerified();
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    };


    /**
     * The PinView's enter key routes here.
     */
    View.OnClickListener onEnterClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            verify();
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // When the superclass supplies no view, the pin layout is inflated and kept in
        // contentView_ for findViewById.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_password_pin, container, false);
        }
        return contentView_;
    }

    private View contentView_;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.pinView = (PinView) findViewById(R.id.pinView);
        this.passwordHidden = (EditText) findViewById(R.id.passwordHidden);
        this.title = (TextView) findViewById(R.id.title);
        this.label = (TextView) findViewById(R.id.label);
        this.password = (EditText) findViewById(R.id.password);
        // init dereferences every bound view, so it must run after these lookups.
        this.init();
    }

    /**
     * Returns null until onCreateView has set contentView_.
     */
    public View findViewById(int id) {
        return contentView_ == null ? null : contentView_.findViewById(id);
    }

    private void verify() {
        final String passwordEntered = activePasswordField.getText().toString();
        final int collectionId = Settings.getCollectionIdFromPassword(passwordEntered);
        // The main id is checked first; any other positive id is taken as a sub-vault, and zero or
        // a negative id counts as wrong.
        if (collectionId == Settings.MAIN_VAULT_COLLECTION_ID) {

            mListener.onMainPasswordVerified();
        } else if (collectionId > 0) {
            mListener.onSubVaultPasswordVerified(collectionId);
        } else {
            mListener.onWrongPasswordEntered(passwordEntered);
        }
        // The pin is cleared whatever the outcome.
        pinView.clearText();
    }

    @Override
    String getKey() {
        return KEY;
    }

    void init() {

        // Only the chosen field is made visible and watched; the other keeps its layout
        // visibility.
        if (Settings.getHidePassword()) {
            activePasswordField = passwordHidden;
        } else {
            activePasswordField = password;
        }

        activePasswordField.setVisibility(View.VISIBLE);
        activePasswordField.addTextChangedListener(passwordVerificationWatcher);
        // The PinView writes its digits into whichever field is active.
        pinView.setPinEditText(activePasswordField);

        pinView.setOnEnterClickListener(onEnterClickListener);

        // VERIFYING shows the title and label; CREATING and CONFIRMING show the title with the
        // first-entry or repeat-entry text.
        switch (mode) {
            case VERIFYING:
                title.setVisibility(View.VISIBLE);
                label.setVisibility(View.VISIBLE);
                break;
            case CREATING:
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.label_password_once);
                break;
            case NORMAL:
                break;
            case CONFIRMING:
                title.setVisibility(View.VISIBLE);
                title.setText(R.string.label_password_twice);
                break;
            default:
                break;
        }
        // The watcher checks each change against this snapshot of the vaults, taken once per init.
        vaults = Settings.getVaults();

        // Pro builds put the same hint on both fields, whichever one is active.
        if (BuildConfig.APP_VERSION == Config.VERSION.PRO) {
            password.setHint(R.string.stock_symbol);
            passwordHidden.setHint(R.string.stock_symbol);
        }

    }

    /**
     * Reached only through builder(), since the constructor is private.
     */
    public static class FragmentBuilder_ {

        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        public PinPasswordFragment build() {
            final PinPasswordFragment fragment_ = new PinPasswordFragment();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }

}
