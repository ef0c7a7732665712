/*
 * Lets a signed-in user change their password. The form needs the current password and the new one
 * typed twice, and on submit those values go with the stored access token to
 * ChangePasswordService. The reply comes back as a local broadcast on "actionChangePassword". On a
 * successful result the receiver clears all three fields and shows a toast. Views are bound in
 * onResume, only once and only while the inherited authOK flag is true. The receiver is registered
 * on every resume and removed on every pause.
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
import au.com.belvifen.emotit.services.ChangePasswordService;
import au.com.evrevex.utils.GetJSONHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

public class UpdatePasswordActivity extends BaseActivity
    implements View.OnClickListener
{
    /**
     * These fields are bound in onResume, not onCreate, and stay null until a resume has seen
     * authOK as true.
     */
    private EditText _currentPasswordEditText;
    private EditText _newPasswordEditText;
    private EditText _confirmNewPasswordEditText;
    private EmotItButton _updateButton;
    private SmoothProgressBar _progressBar;
    /**
     * Keeps the view binding in onResume from running more than once, so the click listener is
     * attached only a single time.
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
        setContentView(R.layout.activity_update_password);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // authOK is inherited from BaseActivity, and binding is skipped when it is false.
        if (authOK)
        {
            if (!_isInited)
            {
                _progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
                _currentPasswordEditText = (EditText) findViewById(R.id.editTextCurrentPasssword);
                _newPasswordEditText = (EditText) findViewById(R.id.editTextNewPassword);
                _confirmNewPasswordEditText = (EditText) findViewById(R.id.editTextConfirmNewPassword);
                _updateButton = (EmotItButton) findViewById(R.id.buttonUpdate);
                _updateButton.setOnClickListener(this);
                _isInited = true;
            }
        }

        // Registered on every resume regardless of authOK. onPause removes it, so replies that
        // arrive while paused are not delivered here.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(_changePasswordBroadcastReceiver, new IntentFilter("actionChangePassword"));
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_changePasswordBroadcastReceiver);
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
     * The new password is sent under extraNewPassword and the current one under extraOldPassword,
     * both trimmed, together with the access token and extraAuthorizedOnly set to true.
     */
    private void onUpdateClick()
    {
        if (isValid())
        {

            _updateButton.getBusy("Updating...");
            _progressBar.setVisibility(View.VISIBLE);
            Intent i = new Intent(this, ChangePasswordService.class);

            i.putExtra("extraNewPassword", _newPasswordEditText.getText().toString().trim());
            i.putExtra("extraOldPassword", _currentPasswordEditText.getText().toString().trim());
            i.putExtra("extraAccessToken", Helper.getAccessToken(this));

            i.putExtra("extraAction", "changePassword");
            i.putExtra("extraAuthorizedOnly", true);
            i.putExtra("extraForce", 0);
            startService(i);
        }
    }

    /**
     * Checks the fields in order and stops at the first problem, setting an error on that field
     * alone.
     */
    private boolean isValid()
    {
        boolean result = false;

        String oldPassword = _currentPasswordEditText.getText().toString().trim();
        String newPassword = _newPasswordEditText.getText().toString().trim();
        String confirmNewPassword = _confirmNewPasswordEditText.getText().toString().trim();

        // The current password is only checked for being non-empty. The length rule in
        // Helper.isValidPassword applies only to the new password.
        if (oldPassword.isEmpty())
        {
            _currentPasswordEditText.setError("Current password cannot be empty.");
        }
        else
        {
            if (newPassword.isEmpty())
            {
                _newPasswordEditText.setError("New password cannot be empty.");
            }
            else if (!Helper.isValidPassword(newPassword))
            {
                _newPasswordEditText.setError("The password should be 6 characters or more.");
            }
            else
            {
                // The comparison is exact after trimming. An empty confirm field against a valid
                // new password therefore gets the mismatch message.
                if (newPassword.equals(confirmNewPassword))
                {
                    result = true;
                }
                else
                {
                    _confirmNewPasswordEditText.setError("The passwords do not match.");
                }
            }
        }

        return result;
    }

    /**
     * Broadcast receiver for the change password service.
     */
    private final BaseBroadcastReceiver _changePasswordBroadcastReceiver = new BaseBroadcastReceiver()
    {
        // Hides the progress bar and releases the button first, whatever the reply contains. Only
        // a successful result clears the fields and shows a toast.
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
                        _currentPasswordEditText.setText("");
                        _newPasswordEditText.setText("");
                        _confirmNewPasswordEditText.setText("");
                        // Unlike the email screen, no activity result is set on success.
                        Helper.showToast(UpdatePasswordActivity.this, "Password updated successfully.");
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Helper.showToast(UpdatePasswordActivity.this, "An unexpected error occurred.");
                }
            }
        }
    };
}
