/*
 * Signs a user in by email and password through LoginService and waits for the reply as a local
 * broadcast. onLoginClick validates the fields, puts the login button into its busy state, hides
 * the secondary links and starts the service. The receiver, registered in onResume and removed in
 * onPause, then either saves the email and opens MainActivity with a cleared stack, or restores
 * the button and links. A user who is already logged in never sees the form, because onResume
 * forwards them to MainActivity or VerificationActivity. The last successful email is prefilled on
 * each create.
 */
package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.LoginService;
import au.com.belvifen.validationslib.Validations;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.utils.ActivityHelper;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText
			_emailEditText,
			_passwordEditText;
	private EmotItButton
			_loginButton,
			_signUpButton;
	private TextView
			_forgotPasswordTextView;
	// Receiver
	private final BaseBroadcastReceiver _loginBroadcastReceiver = new BaseBroadcastReceiver() {
		// A reply without a "data" extra, a JSON array that fails to parse, or one that
		// GetJSONHelper does not judge successful all end the same way: getLazy resets the button,
		// and the forgot-password and sign-up links come back, undoing what onLoginClick hid.
		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
			// Success
			if (intent.hasExtra("data")) {
				try {
					JSONArray ja = new JSONArray(intent.getStringExtra("data"));
					if (GetJSONHelper.isSuccessful(ja)) {
						// Store last login email
						SharedPreferences prefs = Helper.getPreferences(LoginActivity.this.getApplicationContext());
						SharedPreferences.Editor editor = prefs.edit();
						// Stored trimmed under the same key that onCreate reads to prefill the
						// email field on the next visit.
						editor.putString("pref_last_login", _emailEditText.getText().toString().trim());
						editor.apply();
						// Main
						ActivityHelper.clearStackAndStart(LoginActivity.this, MainActivity.class);
					} else {
						_loginButton.getLazy();
						_forgotPasswordTextView.setVisibility(View.VISIBLE);
						_signUpButton.setVisibility(View.VISIBLE);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					_loginButton.getLazy();
					_forgotPasswordTextView.setVisibility(View.VISIBLE);
					_signUpButton.setVisibility(View.VISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
					_loginButton.getLazy();
					_forgotPasswordTextView.setVisibility(View.VISIBLE);
					_signUpButton.setVisibility(View.VISIBLE);
				} catch (EMLException e) {
					e.printStackTrace();
				}
			}
			// Failure
			else {
				_loginButton.getLazy();
				_forgotPasswordTextView.setVisibility(View.VISIBLE);
				_signUpButton.setVisibility(View.VISIBLE);
			}
		}
	};

	// Click
	@Override
	public void onClick(View v) {
		// Login, forgot password and sign up share this one listener, which is chosen by view id.
		switch (v.getId()) {
			case R.id.buttonLogin:
				onLoginClick();
				break;
			case R.id.textViewForgotPassword:
				onForgotPasswordClick();
				break;
			case R.id.buttonSignUp:
				onSignUpClick();
				break;
		}
	}

	/**
	 * Checks stop at the first failure, so at most one field shows an error; with both fields
	 * empty only the email error appears. The email must be non-empty and pass
	 * Validations.isValidEmailAddress before the password is checked.
	 */
	private boolean isValid() {
		boolean valid = false;
		String email = _emailEditText.getText().toString().trim();
		String password = _passwordEditText.getText().toString().trim();
		// Email
		if (email.isEmpty()) {
			_emailEditText.setError("Email address cannot be empty.");
		} else if (!Validations.isValidEmailAddress(email, true)) {
			_emailEditText.setError("Invalid email address.");
		}
		// Password
		else if (password.isEmpty()) {
			_passwordEditText.setError("Password cannot be empty.");
		} else {
			valid = true;
		}
		return valid;
	}

	private void onForgotPasswordClick() {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		startActivity(intent);
	}

	/**
	 * Also reached from the keyboard's done action on the password field, so both paths go through
	 * validation. The receiver registered in onResume must be in place to get the service's
	 * "actionLoginUser" reply.
	 */
	private void onLoginClick() {
		if (!isValid()) {
			return;
		}
		// Busy button
		_loginButton.getBusy("Logging in...");
		_forgotPasswordTextView.setVisibility(View.INVISIBLE);
		_signUpButton.setVisibility(View.INVISIBLE);
		// Service
		Intent intent = new Intent(this, LoginService.class);
		// Email and password are trimmed the same way isValid trimmed them, so what was validated
		// is what gets sent.
		intent.putExtra("extraEmail", _emailEditText.getText().toString().trim());
		intent.putExtra("extraPassword", _passwordEditText.getText().toString().trim());
		intent.putExtra("extraPushToken", Helper.getPushToken(getApplicationContext()));
		intent.putExtra("extraAction", "loginUser");
		intent.putExtra("extraAuthorizedOnly", false);
		intent.putExtra("extraForce", 0);
		startService(intent);
	}

	private void onSignUpClick() {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
	}

	// Lifecycle
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Content
		setContentView(R.layout.activity_login);
		// Inputs
		_emailEditText = (EditText) findViewById(R.id.editTextEmail);
		_passwordEditText = (EditText) findViewById(R.id.editTextPassword);
		_passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the done action is consumed; other editor actions return false and keep
				// their default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					onLoginClick();
					handled = true;
				}
				return handled;
			}
		});
		// Buttons
		_loginButton = (EmotItButton) findViewById(R.id.buttonLogin);
		_loginButton.setOnClickListener(this);
		_forgotPasswordTextView = (TextView) findViewById(R.id.textViewForgotPassword);
		_forgotPasswordTextView.setOnClickListener(this);
		_signUpButton = (EmotItButton) findViewById(R.id.buttonSignUp);
		_signUpButton.setOnClickListener(this);
		// Auto fill
		SharedPreferences prefs = Helper.getPreferences(getApplicationContext());
		// Leaves the field blank until a login has succeeded at least once.
		_emailEditText.setText(prefs.getString("pref_last_login", ""));
	}

	/**
	 * Once unregistered, a reply broadcast that arrives while the activity is paused is not
	 * delivered to this receiver.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Unregister receiver
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_loginBroadcastReceiver);
	}

	/**
	 * Logged-in users are redirected with a cleared stack, verified ones to MainActivity and
	 * others to VerificationActivity, and the receiver is not registered. Only a logged-out user
	 * gets the receiver for login replies.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Check login
		if (Helper.isLoggedIn(this)) {
			// Main
			if (Helper.isVerified(this)) {
				try {
					ActivityHelper.clearStackAndStart(this, MainActivity.class);
				} catch (EMLException e) {
					e.printStackTrace();
				}
			}
			// Verification
			else {
				try {
					ActivityHelper.clearStackAndStart(this, VerificationActivity.class);
				} catch (EMLException e) {
					e.printStackTrace();
				}
			}
		} else {
			// Register receiver
			LocalBroadcastManager.getInstance(this).registerReceiver(_loginBroadcastReceiver, new IntentFilter("actionLoginUser"));
		}
	}
}
