/*
 * Asks for an email address and requests a password reset for it. A click on the send button and
 * the keyboard's send action both run onSendClick, which validates the trimmed address, puts the
 * button into its busy state and starts ForgotPasswordService with authorization not required. The
 * result comes back as a local broadcast on "actionForgotPassword", registered in onResume and
 * unregistered in onPause. Its receiver restores the button and, on success, clears the field and
 * confirms by toast.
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
import au.com.belvifen.emotit.services.ForgotPasswordService;
import au.com.belvifen.validationslib.Validations;
import au.com.evrevex.utils.GetJSONHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {

    private EditText _emailEditText;
    private EmotItButton _sendButton;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonSend:
                onSendClick();
                break;
        }
    }

    /**
     * Reports only the first failing check as a field error: empty after trimming, then
     * Validations.isValidEmailAddress called with true; for example, "  " trims to empty and gets
     * the empty-address error.
     */
    private boolean isValid() {
        boolean success = false;

        String email = _emailEditText.getText().toString().trim();

        if (email.isEmpty()) {
            _emailEditText.setError("Email address cannot be empty.");
        }
        else if (!Validations.isValidEmailAddress(email, true)) {
            _emailEditText.setError("Invalid email address.");
        }
        else {
            success = true;
        }

        return success;
    }

    private void onSendClick() {

        if (isValid()) {

            // Within this class, only getLazy in the broadcast receiver ends this busy state.
            _sendButton.getBusy("Sending...");

            Intent intent = new Intent(this, ForgotPasswordService.class);
            // The address is trimmed again here because isValid returns only a boolean, not the
            // cleaned value.
            intent.putExtra("extraEmail", _emailEditText.getText().toString().trim());
            intent.putExtra("extraAction", "forgotPassword");
            intent.putExtra("extraAuthorizedOnly", false);
            intent.putExtra("extraForce", 0);
            startService(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        _emailEditText = (EditText) findViewById(R.id.editTextEmail);
        _emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false for any action other than send leaves it to the default editor
                // handling.
                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSendClick();
                    handled = true;
                }

                return handled;
            }
        });

        _sendButton = (EmotItButton) findViewById(R.id.buttonSend);
        _sendButton.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_forgotPasswordBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(_forgotPasswordBroadcastReceiver, new IntentFilter("actionForgotPassword"));
    }

    final BaseBroadcastReceiver _forgotPasswordBroadcastReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            // The button is restored before the payload is checked, so it returns to normal even
            // when there is no "data" extra or the JSON fails to parse.
            _sendButton.getLazy();

            if (intent.hasExtra("data")) {
                try {
                    JSONArray ja = new JSONArray(intent.getStringExtra("data"));
                    // On success the field is cleared and a toast shown. A failure's toast comes
                    // from the service, and a JSON error shows a toast here.
                    if (GetJSONHelper.isSuccessful(ja)) {

                        _emailEditText.setText("");
                        Helper.showToast(ForgotPasswordActivity.this, "Password reset instructions have been emailed to you.");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helper.showToast(ForgotPasswordActivity.this, "An unexpected error occurred.");
                }
            }
        }
    };
}
