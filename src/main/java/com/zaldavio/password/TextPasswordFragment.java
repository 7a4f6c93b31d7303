/*
 * Text-field password screen with a login button. onViewCreated binds the views and the button's
 * click, then init picks the plain or hidden field from Settings and wires it. The button is
 * enabled only while the field holds text. Both the button and the enter key run verify, which
 * reports main, sub-vault or wrong through the listener and then empties the field.
 */
package com.zaldavio.password;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldavio.lightspeed.BuildConfig;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;

public class TextPasswordFragment extends PasswordFragment {

	TextView title;
	EditText passwordHidden;
	EditText password;
	Button loginButton;
	TextView label;

	/**
	 * An instance field, unlike the static key in the pin variant; getKey returns it.
	 */
	public String KEY = "text";
	private EditText activePasswordField;

	TextWatcher passwordVerificationWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// The button is enabled only while the field holds text; the emptying in verify turns
			// it off again.
			loginButton.setEnabled(s.length() > 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}
	};

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_password_text, container, false);
		}
		return contentView_;
	}

	private View contentView_;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		this.password = (EditText) findViewById(R.id.password);
		this.title = (TextView) findViewById(R.id.title);
		this.passwordHidden = (EditText) findViewById(R.id.passwordHidden);
		this.label = (TextView) findViewById(R.id.label);
		this.loginButton = (Button) findViewById(R.id.loginButton);
		// The click handler is attached only if the layout has the button.
		if (loginButton != null) {
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					TextPasswordFragment.this.loginButton();
				}

			});
		}
		this.init();
	}

	public View findViewById(int id) {
		return contentView_ == null ? null : contentView_.findViewById(id);
	}

	private void verify() {
		final String passwordEntered = activePasswordField.getText().toString();
		final int collectionId = Settings.getCollectionIdFromPassword(passwordEntered);
		// The main id is checked first; other positive ids are sub-vaults, and anything else is
		// reported as wrong along with the typed text.
		if (collectionId == Settings.MAIN_VAULT_COLLECTION_ID) {
			mListener.onMainPasswordVerified();
		} else if (collectionId > 0) {
			mListener.onSubVaultPasswordVerified(collectionId);
		} else {
			mListener.onWrongPasswordEntered(passwordEntered);
		}
		// Emptying the field fires the watcher, which disables the button.
		activePasswordField.setText("");
	}

	@Override
	String getKey() {
			return KEY;
	}

	void init() {

		// Only the chosen field is shown, watched and given the key listener.
		if (Settings.getHidePassword()) {
			activePasswordField = passwordHidden;
		} else {
			activePasswordField = password;
		}

		activePasswordField.setVisibility(View.VISIBLE);
		activePasswordField.addTextChangedListener(passwordVerificationWatcher);

		activePasswordField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts only on key release, so one enter press verifies once; returning false lets
				// every other key reach the field.
				if ((event.getAction() == KeyEvent.ACTION_UP)&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					verify();
					return true;
				}
				return false;
			}
		});


		// Pro builds change both hints and the button label.
		if (BuildConfig.APP_VERSION == Config.VERSION.PRO) {
			password.setHint(R.string.stock_symbol);
			passwordHidden.setHint(R.string.stock_symbol);
			loginButton.setText(R.string.search);
		}
	}

	void loginButton() {
		verify();
	}

	/**
	 * Builds a fragment with empty arguments in the default NORMAL mode.
	 */
	public static class FragmentBuilder_ {

		private Bundle args_ = new Bundle();

		private FragmentBuilder_() {
		}

		public TextPasswordFragment build() {
			final TextPasswordFragment fragment_ = new TextPasswordFragment();
			fragment_.setArguments(args_);
			return fragment_;
		}
	}

}
