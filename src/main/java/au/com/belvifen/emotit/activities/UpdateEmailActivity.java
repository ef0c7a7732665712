/*
 * Lets a signed-in user change their email. The form needs the current password and the new
 * address typed twice, and on submit those values go with the stored access token to
 * ChangeEmailService. The reply arrives as a local broadcast on "actionChangeEmail". On a
 * successful result the receiver clears the form, shows a toast and sets RESULT_OK. Views are
 * looked up in onResume, only once and only while the inherited authOK flag is true. The receiver
 * is registered on every resume and removed on every pause.
 */
package au.com.belvifen.emotit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.ChangeEmailService;
import au.com.belvifen.validationslib.Validations;
import au.com.evrevex.utils.GetJSONHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdateEmailActivity extends BaseActivity
    implements View.OnClickListener
{
    /**
     * These fields are bound in onResume, not onCreate, and stay null until a resume has seen
     * authOK as true.
     */
    private EditText _passwordEditText;
    private EditText _newEmailEditText;
    private EditText _confirmNewEmailEditText;
    private EmotItButton _updateButton;
    private SmoothProgressBar _progressBar;
    /**
     * Guards the one-time view binding in onResume, so click listeners are not attached again on
     * later resumes.
     */
    private boolean _isInited = false;

    @Override
    void onGetJSONException(String webServiceAction, String message)
    {
        /* Do nothing. */
    }

    /**
     * Not implemented.
     */
    @Override
    void updateUIStatus(String errorMessage)
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_email);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // authOK is inherited from BaseActivity, and views are bound only when it is true.
        if (authOK)
        {
            if (!_isInited)
            {
                _progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
                _passwordEditText = (EditText) findViewById(R.id.editTextPassword);
                _newEmailEditText = (EditText) findViewById(R.id.editTextNewEmail);
                _confirmNewEmailEditText = (EditText) findViewById(R.id.editTextConfirmNewEmail);
                _updateButton = (EmotItButton) findViewById(R.id.buttonUpdate);
                _updateButton.setOnClickListener(this);
                _isInited = true;
            }
        }

        // Registered outside the authOK check on every resume. The matching unregister in onPause
        // means replies that arrive while paused are dropped.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(_changeEmailBroadcastReceiver, new IntentFilter("actionChangeEmail"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_changeEmailBroadcastReceiver);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.buttonUpdate:
                onUpdateClick();
                break;
        }
    }

    /**
     * Sends the trimmed current password, the new email and the stored access token.
     * extraAuthorizedOnly is true for this request.
     */
    private void onUpdateClick()
    {
        if (isValid())
        {

            _updateButton.getBusy("Updating...");
            _progressBar.setVisibility(View.VISIBLE);
            Intent i = new Intent(this, ChangeEmailService.class);

            i.putExtra("extraPassword", _passwordEditText.getText().toString().trim());
            i.putExtra("extraNewEmail", _newEmailEditText.getText().toString().trim());
            i.putExtra("extraAccessToken", Helper.getAccessToken(this));

            i.putExtra("extraAction", "changeEmail");
            i.putExtra("extraAuthorizedOnly", true);
            i.putExtra("extraForce", 0);
            startService(i);
        }
    }

    private boolean isValid()
    {
        boolean result = false;

        String oldPassword = _passwordEditText.getText().toString().trim();
        String newEmail = _newEmailEditText.getText().toString().trim();
        String confirmNewEmail = _confirmNewEmailEditText.getText().toString().trim();

        if (oldPassword.isEmpty())
        {
            _passwordEditText.setError("Password cannot be empty.");
        }
        else
        {
            if (newEmail.isEmpty())
            {
                _newEmailEditText.setError("New email cannot be empty.");
            }
            else if (!Validations.isValidEmailAddress(newEmail, true))
            {
                _newEmailEditText.setError("Invalid email address.");
            }
            else
            {
                if (newEmail.equals(confirmNewEmail))
                {
                    result = true;
                }
                else
                {
                    _confirmNewEmailEditText.setError("Email addresses do not match.");
                }
            }
        }

        return result;
    }

    /**
     * Broadcast receiver for the change email service.
     */
    private final BaseBroadcastReceiver _changeEmailBroadcastReceiver = new BaseBroadcastReceiver()
    {
        // Hides the progress bar and releases the button before reading the reply, so the form is
        // usable again whatever the outcome. A reply without "data", or with an unsuccessful
        // result, causes nothing further here.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            super.onReceive(context, intent);

            _progressBar.setVisibility(View.INVISIBLE);
            _updateButton.getLazy();

            if (intent.hasExtra("data"))
            {
                try
                {
                    JSONArray cpInfo = new JSONArray(intent.getStringExtra("data"));
                    if (GetJSONHelper.isSuccessful(cpInfo))
                    {
                        _passwordEditText.setText("");
                        _newEmailEditText.setText("");
                        _confirmNewEmailEditText.setText("");
                        Helper.showToast(UpdateEmailActivity.this, "Email updated successfully.");
                        // Sets RESULT_OK for a caller that started this screen for a result. The
                        // activity itself is not closed here.
                        UpdateEmailActivity.this.setResult(RESULT_OK);
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Helper.showToast(UpdateEmailActivity.this, "An unexpected error occurred.");
                }
            }
        }
    };
}
