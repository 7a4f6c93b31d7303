/*
 * Asks the user to re-enter the existing password or PIN and, on a match, moves the welcome flow
 * on to SelectLoginTypeFragment. onAttach reads the stored login type first, and onCreateView then
 * uses isPin to show either the PIN field with its PinView keypad or the text password field,
 * wiring each to its own click listener. Both fields share one TextWatcher that enables the submit
 * button only when text is present. A wrong entry retitles the screen for verification, clears
 * input and shows an error.
 */
package com.zaldavio.vault.welcome.pages;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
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

public class VerifyExistingPasswordFragment extends PageFragment
{
	public static final String TAG = "VerifyExistingPasswordFragment";

	/**
	 * Set in onAttach, which runs before onCreateView, so isPin is ready when the layout is wired.
	 */
	int loginType;
	boolean isPin;
	Button setButton;
	EditText passwordField;
	EditText pinField;
	TextView error;
	PinView pinView;

	public static VerifyExistingPasswordFragment newInstance(int totalPages)
	{
		VerifyExistingPasswordFragment instance = new VerifyExistingPasswordFragment();

		Bundle args = PageFragment.buildBundle(R.string.enter_current_password, totalPages, 0, false);
		instance.setArguments(args);

		return instance;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		loginType = Settings.getPasswordType(activity);
		isPin = loginType == VaultyPreferences.LoginTypes.PIN;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_welcome_set_password, container, false);

		setButton = (Button) view.findViewById(R.id.setButton);
		passwordField = (EditText) view.findViewById(R.id.password);
		pinField = (EditText) view.findViewById(R.id.pin);
		error = (TextView) view.findViewById(R.id.error);
		pinView = (PinView) view.findViewById(R.id.pinView);

		// The listeners are instance fields initialised at construction, so both are non-null here
		// even though they are declared below.
		setButton.setOnClickListener(isPin ? onClickListenerPin : onClickListenerPassword);

		if (isPin)
		{
			pinField.setVisibility(View.VISIBLE);
			pinField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			pinField.addTextChangedListener(textWatcher);
			pinView.setVisibility(View.VISIBLE);
			// The keypad writes into pinField, and its enter key submits through the same listener
			// as the button, which is hidden in this mode.
			pinView.setPinEditText(pinField);
			pinView.setOnEnterClickListener(onClickListenerPin);

			((CheckBox) view.findViewById(R.id.showPassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Keeps the numeric class while switching between visible and masked
					// variations, so the number keyboard stays in use.
					pinField.setInputType(isChecked ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
				}
			});
			setButton.setVisibility(View.GONE);
		}
		else
		{
			passwordField.setVisibility(View.VISIBLE);
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordField.requestFocus();
			// Focus is requested first so the keyboard opens on the password field.
			WelcomeActivity.showKeyboard(getActivity(), passwordField);
			passwordField.addTextChangedListener(textWatcher);

			((CheckBox) view.findViewById(R.id.showPassword)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					passwordField.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			});

			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						// Routing Done through performClick reuses onClickListenerPassword instead
						// of duplicating the check.
						setButton.performClick();
						handled = true;
					}
					return handled;
				}
			});
		}

		return view;
	}

	View.OnClickListener onClickListenerPin = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The entered text is compared with the stored main password; on success the flow
			// steps to login-type selection.
			if (Settings.isMainPassword(pinField.getText().toString()))
			{
				((WelcomeActivity) getActivity()).stepFragment(SelectLoginTypeFragment.newInstance(totalPages, 1, false), "SelectLoginTypeFragment");
			}
			else
			{
				setViewsToVerifyPassword();
				error.setText(getActivity().getString(R.string.incorrect_password_entered));
			}

			// Runs on both outcomes, so the keypad is emptied after each attempt.
			pinView.clearText();
		}
	};

	View.OnClickListener onClickListenerPassword = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if (Settings.isMainPassword(passwordField.getText().toString()))
			{
				((WelcomeActivity) getActivity()).stepFragment(SelectLoginTypeFragment.newInstance(totalPages, 1, false), "SelectLoginTypeFragment");

				// Hidden only on success; after a failure the keyboard stays up for another try.
				WelcomeActivity.hideKeyboard(getActivity());
			}
			else
			{
				// This resets the error text to empty, so the error must be set after it, as it is
				// on the next line.
				setViewsToVerifyPassword();
				error.setText(getActivity().getString(R.string.incorrect_password_entered));
			}
		}
	};

	TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			// Empty input disables the button, e.g. after the field is cleared.
			setButton.setEnabled(s.length() > 0);
		}
	};

	private void setViewsToVerifyPassword()
	{
		if (isPin)
		{
			getActivity().setTitle(getActivity().getString(R.string.verify_pin));
			pinView.setEnterText(getActivity().getString(R.string.verify));
		}
		else
		{
			getActivity().setTitle(getActivity().getString(R.string.verify_password));
			setButton.setText(getActivity().getString(R.string.verify));
		}

		// Only the password field is cleared here, in either mode.
		passwordField.setText("");
		error.setText("");
	}
}
