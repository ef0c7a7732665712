/*
 * Collects an email, phone number and password, checks them in order, and sends them to
 * RegisterUserService in an intent with fixed action extras. The service's reply comes back as a
 * local broadcast on "actionRegisterUser". The receiver field handles it: on success it opens
 * VerificationActivity with the back stack cleared, and otherwise it releases the busy button. The
 * receiver is registered in onResume only while the user is not logged in, and it is removed in
 * onPause, so replies that arrive while the screen is paused are not seen. A user who is already
 * logged in is sent to the main or verification screen on every resume. The phone field is
 * reformatted when it loses focus, and the keyboard's next action on the confirm field takes the
 * same submit path as the button.
 */
package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import au.com.belvifen.emotit.services.RegisterUserService;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.utils.ActivityHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.google.i18n.phonenumbers.NumberParseException;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

public class SignUpActivity extends Activity
    implements View.OnClickListener
{
    /**
     * These form inputs and the submit button are bound by id in onCreate, and every handler below
     * assumes onCreate has already run.
     */
    private EditText _emailEditText;
    private EditText _phoneNumberEditText;
    private EditText _passwordEditText;
    private EditText _confirmPasswordEditText;
    private EmotItButton _nextButton;

    /**
     * Dispatches by view id. Only the next button registers this listener, so any other id falls
     * through with no action.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonNext:
                onNextClick();
                break;
        }
    }

    /**
     * Checks the fields top to bottom and stops at the first failure, so only that one field gets
     * an error and the result is false. It returns true only when every check passes. All values
     * are trimmed first, so a password made only of spaces counts as empty.
     */
    private boolean isValid()
    {
        boolean result = false;

        String email = _emailEditText.getText().toString().trim();
        String phoneNumber = _phoneNumberEditText.getText().toString().trim();
        String password = _passwordEditText.getText().toString().trim();
        String cPassword = _confirmPasswordEditText.getText().toString().trim();

        if (email.isEmpty())
        {
            _emailEditText.setError("Email address cannot be empty.");
        }
        else
        {
            if (!Validations.isValidEmailAddress(email, true))
            {
                _emailEditText.setError("Invalid email address.");
            }
            else
            {
                // The phone number is checked against the country ISO from Helper.getCountryIso,
                // and the result's own message is shown as is. There is no separate empty check
                // here, so an empty number is judged by this validator alone.
                Validations.ValidationResult validationResult = Validations
                        .isValidPhoneNumber(phoneNumber, Helper.getCountryIso(this));

                if (!validationResult.isValid())
                {
                    _phoneNumberEditText.setError(validationResult.getError());
                }
                else
                {
                    if (password.isEmpty())
                    {
                        _passwordEditText.setError("Password cannot be empty.");
                    }
                    else
                    {
                        // The message states the six-character rule, but the rule itself is
                        // applied by Helper.isValidPassword. The empty check above runs first, so
                        // empty input gets its own message instead.
                        if (!Helper.isValidPassword(password))
                        {
                            _passwordEditText.setError("The password should be 6 characters or more.");
                        }
                        else if (cPassword.isEmpty())
                        {
                            _confirmPasswordEditText.setError("Password cannot be empty.");
                        }
                        else
                        {
                            // Both passwords were trimmed, so "abc123 " and "abc123" count as a
                            // match.
                            if (!password.equals(cPassword))
                            {
                                _confirmPasswordEditText.setError("The passwords do not match.");
                            }
                            else
                            {
                                result = true;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the fields again and applies the same trimming isValid used, so the values sent are
     * the ones that were validated.
     */
    private void onNextClick()
    {
        if (isValid())
        {
            // The button stays busy until the receiver calls getLazy, which happens only on an
            // unsuccessful or unreadable result or a broadcast without "data".
            _nextButton.getBusy("Please wait...");
            SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            progress.setVisibility(View.VISIBLE);

            Intent i = new Intent(this, RegisterUserService.class);

            i.putExtra("extraEmail", _emailEditText.getText().toString().trim());
            i.putExtra("extraPassword", _passwordEditText.getText().toString().trim());

            // No access token is sent and extraAuthorizedOnly is false here. The update and
            // verification screens send a token with true instead.
            i.putExtra("extraAction", "registerUser");
            i.putExtra("extraAuthorizedOnly", false);
            i.putExtra("extraForce", 0);
            i.putExtra("extraUserPhoneNumber", _phoneNumberEditText.getText().toString().trim());
            i.putExtra("extraPushToken", Helper.getPushToken(this));

            // Nothing is returned here. The outcome arrives later as the broadcast handled by
            // _registerBroadcastReceiver, and only if that receiver is registered at that moment.
            startService(i);
        }
    }

    /**
     * Broadcast receiver for the user registration service.
     */
    private final BaseBroadcastReceiver _registerBroadcastReceiver = new BaseBroadcastReceiver()
    {
        // Hides the progress bar first on every reply, then decides from the "data" extra. A JSON
        // array that GetJSONHelper reports as successful clears the back stack and opens
        // VerificationActivity. Any other array releases the button without a message.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            super.onReceive(context, intent);

            SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            progress.setVisibility(View.INVISIBLE);

            if (intent.hasExtra("data"))
            {
                try
                {
                    // A malformed data string throws JSONException. That path releases the button
                    // and shows a generic toast.
                    JSONArray user = new JSONArray(intent.getStringExtra("data"));
                    if (GetJSONHelper.isSuccessful(user))
                    {
                        /* User signup success. Continue to the verification screen. */
                        ActivityHelper.clearStackAndStart(SignUpActivity.this, VerificationActivity.class);
                    }
                    else
                    {
                        _nextButton.getLazy();
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    _nextButton.getLazy();
                    Helper.showToast(SignUpActivity.this, "An unexpected error occurred.");
                }
                catch (EMLException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                // A reply with no "data" extra releases the button without any message.
                _nextButton.getLazy();
            }
        }

    };

    /**
     * Only binds the views and listeners here. The broadcast receiver is registered in onResume,
     * not in onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        _nextButton = (EmotItButton) findViewById(R.id.buttonNext);
        _nextButton.setOnClickListener(this);

        _emailEditText = (EditText) findViewById(R.id.editTextEmail);
        _phoneNumberEditText = (EditText) findViewById(R.id.editTextPhoneNumber);
        _phoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Reformatting happens only when focus leaves the field. If the number can't be
                // parsed or validated, the text stays as typed and only a stack trace is printed.
                if (!hasFocus)
                {
                    String phoneNumber = _phoneNumberEditText.getText().toString().trim();

                    /* Format current input into a valid phone number. */
                    try
                    {
                        _phoneNumberEditText.setText(Validations.Helper.formatPhoneNumber(phoneNumber,
                                Helper.getCountryIso(SignUpActivity.this)));
                    }
                    catch (NumberParseException e)
                    {
                        e.printStackTrace();
                    }
                    catch (VLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });

        _passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        _confirmPasswordEditText = (EditText) findViewById(R.id.editTextConfirmPassword);
        _confirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;

                switch (actionId)
                {
                    // Only the next action is consumed, by returning true, and it submits the
                    // form. Every other action returns false so the default editor handling runs.
                    case EditorInfo.IME_ACTION_NEXT:                        //keyboard's "next" button
                        result = true;
                        onNextClick();
                        break;
                }

                return result;
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume so the receiver is not active while the screen
        // is in the background.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_registerBroadcastReceiver);

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // This check runs on every resume rather than once in onCreate, so a change in login state
        // is acted on each time the screen comes back.
        if (Helper.isLoggedIn(this))
        {
            /* User is already logged in. Start the main activity, or verification if not yet verified. */
            if (Helper.isVerified(this))
            {
                try
                {
                    ActivityHelper.clearStackAndStart(SignUpActivity.this, MainActivity.class);
                }
                catch (EMLException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    ActivityHelper.clearStackAndStart(SignUpActivity.this, VerificationActivity.class);
                }
                catch (EMLException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            // The receiver is registered only in this branch. Both redirect branches leave it
            // unregistered.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(_registerBroadcastReceiver, new IntentFilter("actionRegisterUser"));
        }
    }
}
