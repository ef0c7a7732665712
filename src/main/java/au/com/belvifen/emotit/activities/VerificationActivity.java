/*
 * Handles the code-entry step. A numeric code of at most four digits goes with the access token to
 * VerifyCodeService, and on success the back stack is cleared and DisplayPictureActivity opens.
 * The resend button asks ResendVerifyCodeService for a new code and empties the field once that
 * succeeds. The sign-up button logs the user out and returns to LoginActivity. Each service
 * replies as a local broadcast with its own action, handled by one of two receivers that are
 * registered in onResume and removed in onPause. A user who is already logged in and verified is
 * sent to MainActivity on resume instead.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.ResendVerifyCodeService;
import au.com.belvifen.emotit.services.VerifyCodeService;
import au.com.belvifen.validationslib.Validations;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.utils.ActivityHelper;
import au.com.evrevex.utils.GetJSONHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

public class VerificationActivity extends Activity implements View.OnClickListener
{
    /**
     * These views are bound in onCreate, and every click and receiver handler below uses them.
     */
    private EditText _verficationCodeEditText;
    private EmotItButton _verifyButton;
    private EmotItButton _resendButton;

    /**
     * One listener serves all three buttons and dispatches on their ids.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonSignUp:
                onSignupClick();
                break;
            case R.id.buttonVerify:
                onVerifyClick();
                break;
            case R.id.buttonReSend:
                onResendClick();
                break;
        }
    }

    /**
     * Accepts a trimmed code of one to four characters that Validations.isNumbersOnly allows. For
     * example, "123" passes, "12345" gets the length error and "12a" gets the invalid-code error.
     * The digit check runs before the length check, so "12a45" is reported as invalid rather than
     * too long.
     */
    private boolean isValid()
    {
        boolean result = false;

        String verificationCode = _verficationCodeEditText.getText().toString().trim();
        if (verificationCode.isEmpty())
        {
            _verficationCodeEditText.setError("Please enter the verification code.");
        }
        else
        {
            if (Validations.isNumbersOnly(verificationCode, true))
            {
                if (verificationCode.length() <= 4)
                {
                    result = true;
                }
                else
                {
                    _verficationCodeEditText.setError("Verification code cannot be more than 4 digits.");
                }
            }
            else
            {
                _verficationCodeEditText.setError("Invalid verification code.");
            }
        }

        return result;
    }

    /**
     * Nothing is validated and no progress bar is shown here. Only the resend button goes busy,
     * and _resendVerifyCodeReceiver releases it on any reply.
     */
    private void onResendClick()
    {
        _resendButton.getBusy("Resending new code...");
        Intent i = new Intent(this, ResendVerifyCodeService.class);

        i.putExtra("extraAccessToken", Helper.getAccessToken(this));

        i.putExtra("extraAction", "resendVerifyCode");
        i.putExtra("extraAuthorizedOnly", true);
        i.putExtra("extraForce", 0);

        startService(i);
    }

    /**
     * Logout runs before the stack is cleared, so LoginActivity starts after the stored session
     * has been ended.
     */
    private void onSignupClick()
    {
        try
        {
            Helper.logoutUser(this);
            ActivityHelper.clearStackAndStart(this,
                    LoginActivity.class);
        }
        catch (EMLException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the same trimmed value that isValid checked. The verify button and the progress bar
     * stay busy until _verifyCodeReceiver handles a reply that leads to releasing them.
     */
    private void onVerifyClick()
    {
        if (isValid())
        {
            _verifyButton.getBusy("Verifying...");
            SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            progress.setVisibility(View.VISIBLE);

            Intent i = new Intent(this, VerifyCodeService.class);

            i.putExtra("extraVerificationCode", _verficationCodeEditText.getText().toString().trim());
            i.putExtra("extraAccessToken", Helper.getAccessToken(this));

            i.putExtra("extraAction", "verifyCode");
            i.putExtra("extraAuthorizedOnly", true);
            i.putExtra("extraForce", 0);

            startService(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        _verifyButton = (EmotItButton) findViewById(R.id.buttonVerify);
        _verifyButton.setOnClickListener(this);
        _resendButton = (EmotItButton) findViewById(R.id.buttonReSend);
        _resendButton.setOnClickListener(this);
        _verficationCodeEditText = (EditText) findViewById(R.id.editTextVerificationCode);
        _verficationCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean result = false;

                switch (actionId)
                {
                    // The keyboard's done action on the code field submits the same way as the
                    // verify button. Other actions return false so the default handling runs.
                    case EditorInfo.IME_ACTION_DONE:                        //keyboard's "done" button
                        result = true;
                        onVerifyClick();
                        break;
                }

                return result;
            }
        });
        // This is a plain Button, unlike the other two, but it shares the activity's click
        // dispatcher.
        Button signupButton = (Button) findViewById(R.id.buttonSignUp);
        signupButton.setOnClickListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Both receivers are removed together, matching the two registrations in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_verifyCodeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_resendVerifyCodeReceiver);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The redirect needs both flags. A user who is logged in but not yet verified stays on
        // this screen, and both receivers are registered.
        if (Helper.isLoggedIn(this) && Helper.isVerified(this))
        {
            /* User is already logged in and verified. Start the main activity. */
            try
            {
                ActivityHelper.clearStackAndStart(this,
                        MainActivity.class);
            }
            catch (EMLException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // Each receiver listens on its own action string, so replies from the verify and
            // resend services never reach the wrong handler.
            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(_verifyCodeReceiver, new IntentFilter("actionVerifyCode"));

            LocalBroadcastManager.getInstance(this)
                    .registerReceiver(_resendVerifyCodeReceiver, new IntentFilter("actionResendVerifyCode"));
        }
    }

    /**
     * Broadcast receiver for the re-send verification code service.
     */
    private final BaseBroadcastReceiver _resendVerifyCodeReceiver = new BaseBroadcastReceiver()
    {
        // Releases the resend button on any reply. On a successful result it empties the code
        // field, discarding whatever code was typed before the resend. A parse error only prints a
        // stack trace and shows no toast.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            super.onReceive(context, intent);

            _resendButton.getLazy();

            if (intent.hasExtra("data"))
            {
                try
                {
                    JSONArray user = new JSONArray(intent.getStringExtra("data"));
                    if (GetJSONHelper.isSuccessful(user))
                    {
                        _verficationCodeEditText.setText("");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Broadcast receiver for the verify code service.
     */
    private final BaseBroadcastReceiver _verifyCodeReceiver = new BaseBroadcastReceiver()
    {
        // On a successful result the back stack is cleared and DisplayPictureActivity is started,
        // with the verify button left busy. An unsuccessful result, a parse error and a missing
        // "data" extra each release the button and hide the progress bar. The last two of these
        // also show a generic toast.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            super.onReceive(context, intent);

            if (intent.hasExtra("data"))
            {
                try
                {
                    JSONArray user = new JSONArray(intent.getStringExtra("data"));
                    if (GetJSONHelper.isSuccessful(user))
                    {
                        /* Code verified. Continue to the display picture screen. */
                        ActivityHelper.clearStackAndStart(VerificationActivity.this, DisplayPictureActivity.class);
                    }
                    else
                    {
                        _verifyButton.getLazy();
                        SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
                        progress.setVisibility(View.INVISIBLE);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    _verifyButton.getLazy();
                    ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1)).setVisibility(View.INVISIBLE);
                    Helper.showToast(VerificationActivity.this, "An unexpected error occurred.");
                }
                catch (EMLException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                _verifyButton.getLazy();
                SmoothProgressBar progress = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
                progress.setVisibility(View.INVISIBLE);

                Helper.showToast(VerificationActivity.this, "An unexpected error occurred.");
            }
        }

    };
}
