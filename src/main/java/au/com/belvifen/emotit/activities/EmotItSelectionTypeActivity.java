/*
 * Lets the user pick one of three emot display types (bar, swipe, chart) with radio buttons,
 * storing each pick locally at once and sending it to the server only when the Save menu action is
 * chosen. Each click handler unchecks the other two buttons itself. The one-time setup in onResume
 * waits until authOK holds, and the receiver for "actionChangeSettings" is registered in onResume
 * and unregistered in onPause, so results arriving while paused are not handled here. Save shows
 * the progress bar and starts ChangeSettingsService with the current type and access token. The
 * receiver then hides the bar and toasts success, the server's error, or a parse failure.
 */
package au.com.belvifen.emotit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.constants.EmotType;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.ChangeSettingsService;
import au.com.evrevex.utils.GetJSONHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import org.json.JSONArray;
import org.json.JSONException;

public class EmotItSelectionTypeActivity
        extends BaseActivity
        implements View.OnClickListener {

    /**
     * Current selection, one of the EmotType constants; set from Helper.getEmotType on first setup
     * and by each click handler, and sent as extraEmotType on save.
     */
    private int _emotType;
    private RadioButton _barRadioButton;
    private RadioButton _swipeRadioButton;
    private RadioButton _chartRadioButton;

    private final BaseBroadcastReceiver _changeSettingsBroadcastReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            SmoothProgressBar progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            progressBar.setVisibility(View.INVISIBLE);

            // A broadcast without a "data" extra only hides the progress bar, and no toast is
            // shown.
            if (intent.hasExtra("data")) {
                try {
                    JSONArray ja = new JSONArray(intent.getStringExtra("data"));
                    if (GetJSONHelper.isSuccessful(ja)) {

                        Helper.showToast(EmotItSelectionTypeActivity.this, "Settings successfully saved.");

                    } else {
                        Helper.showToast(EmotItSelectionTypeActivity.this, GetJSONHelper.getError(ja));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Helper.showToast(EmotItSelectionTypeActivity.this, "An unexpected error occurred.");

                }
            }
        }
    };

    @Override
    void updateUIStatus(final String status) {

    }

    @Override
    void onGetJSONException(String action, String status) {

    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the three radio buttons registered in onResume; any other id falls
        // through with no effect.
        switch (v.getId()) {
            case R.id.radioButtonBar: onBarClick(); break;
            case R.id.radioButtonSwipe: onSwipeClick(); break;
            case R.id.radioButtonChart: onChartClick(); break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_emot_it_selection_type_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the save item starts a request; any other item is still reported as handled.
        if (id == R.id.actionSave) {

            SmoothProgressBar progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
            progressBar.setVisibility(View.VISIBLE);

            Intent intent = new Intent(this, ChangeSettingsService.class);
            intent.putExtra("extraEmotType", _emotType);
            intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
            intent.putExtra("extraAction", "changeSettings");
            intent.putExtra("extraAuthorizedOnly", true);
            intent.putExtra("extraForce", 0);
            startService(intent);

            return true;
        }

        return true;
    }

    private void onBarClick() {

        if (_swipeRadioButton != null) {
            _swipeRadioButton.setChecked(false);
        }
        if (_chartRadioButton != null) {
            _chartRadioButton.setChecked(false);
        }

        _emotType = EmotType.BAR;
        // Each pick is written to preferences immediately, so it persists locally even if Save is
        // never pressed; the server copy changes only on Save.
        saveToPreferences(_emotType);
    }

    private void onSwipeClick() {

        _barRadioButton.setChecked(false);
        _chartRadioButton.setChecked(false);

        _emotType = EmotType.SWIPE;
        saveToPreferences(_emotType);
    }

    private void onChartClick() {

        _barRadioButton.setChecked(false);
        _swipeRadioButton.setChecked(false);

        _emotType = EmotType.CHART;
        saveToPreferences(_emotType);
    }

    private void saveToPreferences(int emotType) {
        SharedPreferences prefs = Helper.getPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // apply() writes in the background rather than blocking like commit(), so the click
        // handler returns without waiting for disk.
        editor.putInt("emot_type", emotType);
        editor.apply();
    }

    /**
     * Set after the first onResume with authOK, so the buttons are looked up and the stored type
     * restored once, not on every return to the activity.
     */
    private boolean _isInited = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emot_it_selection_type);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_changeSettingsBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // _isInited is set only once this setup has run, so a first resume without authOK leaves
        // it to a later resume.
        if (authOK && !_isInited) {

            _barRadioButton = (RadioButton) findViewById(R.id.radioButtonBar);
            _barRadioButton.setOnClickListener(this);
            _swipeRadioButton = (RadioButton) findViewById(R.id.radioButtonSwipe);
            _swipeRadioButton.setOnClickListener(this);
            _chartRadioButton = (RadioButton) findViewById(R.id.radioButtonChart);
            _chartRadioButton.setOnClickListener(this);

            _emotType = Helper.getEmotType(this);
            // A stored value matching none of the three constants leaves all buttons unchecked,
            // though _emotType still keeps that value.
            switch (_emotType) {
                case EmotType.BAR: _barRadioButton.setChecked(true); break;
                case EmotType.SWIPE: _swipeRadioButton.setChecked(true); break;
                case EmotType.CHART: _chartRadioButton.setChecked(true); break;
            }
            _isInited = true;
        }

        // Registered on every resume, outside the one-time block, so it pairs with the unregister
        // in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(_changeSettingsBroadcastReceiver, new IntentFilter("actionChangeSettings"));
    }
}
