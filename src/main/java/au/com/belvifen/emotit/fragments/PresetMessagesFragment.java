/*
 * Shows the user's preset messages in a list filled from a local database and refreshed through a
 * sync service. On resume it reads the database once to fill the list. It then starts the sync
 * service and listens for three local broadcasts: one that rereads the database and rebinds the
 * rows, and two (delete and refresh) that start another sync. Tapping a row opens the edit screen,
 * and a long press opens a delete confirmation dialog whose yes callback starts the delete
 * service. The progress bar and status text are looked up once in onResume and must be set before
 * any load or receiver runs.
 */
package au.com.belvifen.emotit.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.AddPresetMessageActivity;
import au.com.belvifen.emotit.adapters.PresetMessagesAdapter;
import au.com.belvifen.emotit.dialogs.DeletePresetMessageWarningDialog;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.listeners.DeletePresetMessageWarningDialogListener;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.models.PresetMessagesDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.PresetMessage;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.DeletePresetMessageService;
import au.com.belvifen.emotit.services.PresetMessagesSyncService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

public class PresetMessagesFragment extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DeletePresetMessageWarningDialogListener {
    /**
     * Request code given to the delete dialog as its target request code, so the dialog can report
     * back to this fragment.
     */
    private static final int REQUEST_DELETE_PRESET_MESSAGE = 801;
    /**
     * Request code for opening the edit screen from a row tap.
     */
    private static final int REQUEST_EDIT_PRESET_MESSAGE = 901;
    private PresetMessagesAdapter _adapter;
    private ListView _presetMessagesListView;
    /**
     * Handles actionDeletePresetMessage: it always hides the progress bar, but it starts a new
     * sync only when the broadcast carries a data extra.
     */
    private final BaseBroadcastReceiver _deletePresetMessageReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            _progressBar.setVisibility(View.INVISIBLE);

            if (intent.hasExtra("data")) {
                loadPresetMessages();
            }
        }
    };
    /**
     * Handles actionGetPresetMessages by reading the rows back from the local database rather than
     * from the intent, so the list shows whatever the sync service has stored.
     */
    private final BaseBroadcastReceiver _getPresetMessagesReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            _progressBar.setVisibility(View.GONE);

            ArrayList<PresetMessage> pms = getPresetMessages();

            // If an adapter already exists, the bound list view is kept and only its rows are
            // replaced. A null or empty read empties it and shows the status text.
            if (_adapter != null)
            {
                if (pms != null && pms.size() > 0)
                {
                    _adapter.clearPresetMessages();
                    _adapter.setPresetMessages(pms);
                    _uiStatusTextView.setVisibility(View.GONE);
                }
                else
                {
                    _adapter.clearPresetMessages();
                    _uiStatusTextView.setVisibility(View.VISIBLE);
                    _uiStatusTextView.setText("You have no preset messages.");
                }
            }
            else if (pms != null && pms.size() > 0)
            {
                // No adapter exists yet, so the list view is bound here with the same steps as in
                // populatePresetMessages.
                _adapter = new PresetMessagesAdapter(getActivity());
                _adapter.setPresetMessages(pms);

                if (_presetMessagesListView == null)
                {
                    _presetMessagesListView = (ListView) getActivity().findViewById(R.id.listViewPresetMessages);
                    _presetMessagesListView.setOnItemClickListener(PresetMessagesFragment.this);
                    _presetMessagesListView.setOnItemLongClickListener(PresetMessagesFragment.this);
                    _presetMessagesListView.setAdapter(_adapter);
                    _uiStatusTextView.setVisibility(View.GONE);
                }
            }
            else
            {
                _uiStatusTextView.setVisibility(View.VISIBLE);
                _uiStatusTextView.setText("You have no preset messages.");
            }
        }
    };
    private SmoothProgressBar _progressBar;
    private TextView _uiStatusTextView;
    private boolean _isInited = false;
    /**
     * Handles actionRefreshPresetMessages by starting a new sync, which ends with the rows being
     * read back when actionGetPresetMessages arrives.
     */
    private BaseBroadcastReceiver _refreshPresetMessagesReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            loadPresetMessages();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each action bar view is null-checked before use, so the title and icons are changed only
        // where they exist.
        if  (actionBarTitleTextView != null) {
            actionBarTitleTextView.setText("Preset Messages");
        }

        if (actionBarLogoImageView != null) {
            actionBarLogoImageView.setVisibility(View.GONE);
        }

        if (actionBarComposeImageButton != null) {
            actionBarComposeImageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_presets_fragment, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's options menu is not built, so the add action would not
        // appear.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_preset_messages, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's PresetMessage goes to AddPresetMessageActivity under
        // extraPresetMessage, and that screen then acts as the edit screen for it.
        PresetMessage pm = (PresetMessage) parent.getItemAtPosition(position);

        Intent intent = new Intent(getActivity(), AddPresetMessageActivity.class);
        intent.putExtra("extraPresetMessage", pm);
        startActivityForResult(intent, REQUEST_EDIT_PRESET_MESSAGE);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        PresetMessage pm = (PresetMessage) parent.getItemAtPosition(position);

        // The message travels to the dialog as a parcelable argument, and the target fragment
        // makes this fragment receive onYesClick.
        DeletePresetMessageWarningDialog dpmd = new DeletePresetMessageWarningDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("extraPresetMessage", pm);
        dpmd.setArguments(bundle);
        dpmd.setTargetFragment(PresetMessagesFragment.this, REQUEST_DELETE_PRESET_MESSAGE);
        dpmd.show(getFragmentManager(), "DeletePresetMessageWarningDialog");

        // Returning true marks the long press as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.actionAddPresetMessage:
                onAddPresetMessageSelect();
                break;
            default:
                break;
        }

        // Returns true for every item id, unrecognised ones included.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The three receivers are registered only between onResume and onPause, so broadcasts sent
        // while the fragment is paused are not handled.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_getPresetMessagesReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_deletePresetMessageReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_refreshPresetMessagesReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are looked up and the list is filled from the database only on the first resume.
        // Later resumes skip this and rely on the sync below.
        if (!_isInited)
        {
            _progressBar = (SmoothProgressBar) getActivity().findViewById(R.id.smoothProgressBar1);
            _uiStatusTextView = (TextView) getActivity().findViewById(R.id.textViewUIStatus);
            // The rows already in the database are shown at once, before the sync service has
            // answered.
            populatePresetMessages();
            _isInited = true;
        }

        // Must come after the lookup above, because loadPresetMessages shows _progressBar.
        loadPresetMessages();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_getPresetMessagesReceiver, new IntentFilter("actionGetPresetMessages"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_deletePresetMessageReceiver, new IntentFilter("actionDeletePresetMessage"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_refreshPresetMessagesReceiver, new IntentFilter("actionRefreshPresetMessages"));
    }

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {

    }

    @Override
    public void onYesClick(PresetMessage presetMessage) {
        // The bar shown here is hidden again by _deletePresetMessageReceiver when an
        // actionDeletePresetMessage broadcast arrives.
        _progressBar.setVisibility(View.VISIBLE);

        Intent intent = new Intent(getActivity(), DeletePresetMessageService.class);
        intent.putExtra("extraMessageID", presetMessage.getMessageID());
        intent.putExtra("extraAccessToken", Helper.getAccessToken(getActivity()));
        intent.putExtra("extraAction", "deletePresetMessage");
        intent.putExtra("extraAuthorizedOnly", true);
        // Passes the same access token, authorised-only flag and force value of 0 as the sync
        // request in loadPresetMessages.
        intent.putExtra("extraForce", 0);
        getActivity().startService(intent);
    }

    @Override
    void updateUIStatus(String errorMessage) {

    }

    /**
     * Reads all preset messages, then fills in each receiver's display name from the contacts
     * table. Returns null when the read gives null, and in that case the contacts store is never
     * opened.
     */
    private ArrayList<PresetMessage> getPresetMessages() {
        PresetMessagesDataSource pmds = new PresetMessagesDataSource(getActivity());
        pmds.open();
        ArrayList<PresetMessage> pms = pmds.readPresetMessages();
        pmds.close();

        if (pms != null) {
            ContactsDataSource cds = new ContactsDataSource(getActivity());
            cds.open();

            for (PresetMessage presetMessage : pms) {
                try {
                    // The receiver number goes through Helper.getLikePhoneNumber before the
                    // lookup. When no contact matches, the message keeps whatever display name it
                    // already has.
                    Contact c = cds.readContact(Helper.getLikePhoneNumber(presetMessage.getReceiverNumber()));
                    if (c != null) {
                        presetMessage.setReceiverDisplayName(c.displayName);
                    }
                } catch (EmotItException e) {
                    e.printStackTrace();
                }
            }

            // Closed only after the loop, so one open connection serves every lookup.
            cds.close();
        }

        return pms;
    }

    /**
     * Only asks the sync service for fresh data; the list itself changes later, in
     * _getPresetMessagesReceiver.
     */
    private void loadPresetMessages() {
        Intent syncPresetMessages = new Intent(getActivity(), PresetMessagesSyncService.class);
        syncPresetMessages.putExtra("extraAccessToken", Helper.getAccessToken(getActivity()));
        syncPresetMessages.putExtra("extraAction", "getPresetMessages");
        syncPresetMessages.putExtra("extraAuthorizedOnly", true);
        syncPresetMessages.putExtra("extraForce", 0);
        getActivity().startService(syncPresetMessages);
        // Requires _progressBar to be set already, which onResume does before its first call.
        _progressBar.setVisibility(View.VISIBLE);
    }

    private void onAddPresetMessageSelect() {
        Intent intent = new Intent(getActivity(), AddPresetMessageActivity.class);
        // Started without a result request, so adding a message triggers no callback here.
        startActivity(intent);
    }

    /**
     * Fills the list from the database on first resume, creating the adapter and binding the list
     * view only when they are still null.
     */
    private void populatePresetMessages() {
        ArrayList<PresetMessage> pms = getPresetMessages();

        if (pms != null)
        {
            // Any non-null result hides the status text, including an empty list.
            _uiStatusTextView.setVisibility(View.GONE);

            if (_adapter == null)
            {
                _adapter = new PresetMessagesAdapter(getActivity());
                _adapter.setPresetMessages(pms);

                if (_presetMessagesListView == null)
                {
                    _presetMessagesListView = (ListView) getActivity().findViewById(R.id.listViewPresetMessages);
                    _presetMessagesListView.setOnItemClickListener(this);
                    _presetMessagesListView.setOnItemLongClickListener(this);
                    _presetMessagesListView.setAdapter(_adapter);
                }
            }
            else
            {
                _adapter.clearPresetMessages();
                _adapter.setPresetMessages(pms);
            }
        }
        else
        {
            // Only the text is changed here; its visibility is left as the layout or earlier calls
            // set it.
            _uiStatusTextView.setText("You have no preset messages.");
        }
    }
}
