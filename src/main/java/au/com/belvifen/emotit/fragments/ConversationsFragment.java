/*
 * Lists the user's conversations from the web API and keeps the list current. onResume starts a
 * fetch whose reply comes back through the OnGetJSONListener callbacks and registers local
 * receivers for deletions and push notifications; onPause cancels the fetch and unregisters the
 * receivers. A successful reply is parsed, single conversations get cached contact names, and the
 * shared adapter is filled. Failures go to updateUIStatus, which shows a status text and hides the
 * list.
 */
package au.com.belvifen.emotit.fragments;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Parser;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.BaseSlidingFragmentActivity;
import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.ContactsActivity;
import au.com.belvifen.emotit.adapters.ConversationsAdapter;
import au.com.belvifen.emotit.dialogs.DeleteConversationWarningDialog;
import au.com.belvifen.emotit.listeners.DeleteConversationWarningDialogListener;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Conversation;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.DeleteConversationService;
import au.com.belvifen.emotit.services.PresetMessagesSyncService;
import au.com.belvifen.emotit.webapi.WebApi;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.interfaces.OnGetJSONListener;
import au.com.evrevex.net.GetJSON;
import au.com.evrevex.utils.GetJSONHelper;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class ConversationsFragment extends BaseFragment implements OnGetJSONListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, DeleteConversationWarningDialogListener {

    // Base.
    public static final String LOG_TAG = "ConversationListFragment";
    // Request Codes.
    private static final int REQUEST_DELETE_CONVERSATION = 401;
    // Views.
    private ListView _conversationsListView;

    // Cache.
    private ConversationsAdapter _adapter;

    // GetJSON.
    private GetJSON _getConversations;

    // ctors.

    private final boolean _isInit;

    public ConversationsFragment() {

        _isInit = false;
    }

    // Life Cycle.

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // super runs first to fill the action bar fields. They are null-checked because the host
        // layout may lack those views. Every activity creation also starts a preset message sync
        // with the current access token.
        super.onActivityCreated(savedInstanceState);

        if (actionBarComposeImageButton != null) {

            actionBarComposeImageButton.setVisibility(View.VISIBLE);
        }

        if (actionBarLogoImageView != null) {

            actionBarLogoImageView.setVisibility(View.VISIBLE);
        }

        if (actionBarTitleTextView != null) {

            actionBarTitleTextView.setText("");
        }

        Intent syncPresetMessages = new Intent(getActivity(), PresetMessagesSyncService.class);
        syncPresetMessages.putExtra("extraAccessToken", Helper.getAccessToken(getActivity()));
        syncPresetMessages.putExtra("extraAction", "getPresetMessages");
        syncPresetMessages.putExtra("extraAuthorizedOnly", true);
        syncPresetMessages.putExtra("extraForce", 0);
        getActivity().startService(syncPresetMessages);
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_conversation_list, container, false);
    }

    // GetJSON callback.

    @Override
    public void onGetJSONComplete(Context context, JSONArray data, String action, int postCode) {

        // dataIsNull is checked first. The branches then run in order: success parses the array
        // named by R.string.wsp_conversation_list, an invalid token goes to Helper, a no-data
        // reply shows the no-conversations status, and any other error is toasted.
        if (!((BaseSlidingFragmentActivity) getActivity()).dataIsNull(data)) {

            try {

                if (GetJSONHelper.isSuccessful(data)) {

                    ArrayList<Conversation> cs = Parser.parseConversations(getActivity(),
                            GetJSONHelper.getResultJSONObject(data).getJSONArray(getActivity().getString(R.string.wsp_conversation_list)));
                    populateData(cs);
                } else if (GetJSONHelper.isInvalidAccessToken(data)) {

                    Helper.onInvalidAccessToken(getActivity());
                } else if (GetJSONHelper.isDataNotExist(data)) {

                    updateUIStatus("You have no conversations.");
                } else {

                    Helper.showToast(getActivity(), GetJSONHelper.getError(data));
                }
            } catch (NullPointerException npe) {

                // Parse and lookup failures are only logged, so the list and status keep what they
                // showed before.
                npe.printStackTrace();
            } catch (JSONException je) {

                je.printStackTrace();
            } catch (EMLException eme) {

                eme.printStackTrace();
            }
        } else {

            updateUIStatus("An unexpected error occurred.");
        }
    }

    @Override
    public void onGetJSONDataNull(Context context, String action, int postCode) {

        // Null data and no internet share the connectivity message; the IO and parse errors below
        // get the generic one.
        onGetJSONException(action, "Unable to process request due to a connectivity issue. Please try again later.");
    }

    @Override
    public void onGetJSONIOError(Context context, String action, int postCode) {

        onGetJSONException(action, "An unexpected error occurred.");
    }

    @Override
    public void onGetJSONNoInternet(Context context, String action, int postCode) {

        onGetJSONException(action, "Unable to process request due to a connectivity issue. Please try again later.");
    }

    @Override
    public void onGetJSONParseError(Context context, String action, String data, int postCode) {

        onGetJSONException(action, "An unexpected error occurred.");
    }

    // Event listeners.

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter returns Conversation items, and the whole object goes to ChatActivity as the
        // extraConversation extra.
        Conversation c = ((Conversation) parent.getItemAtPosition(position));
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("extraConversation", c);
        this.startActivity(intent);
    }

    /**
     * Returning true consumes the long press, so onItemClick does not also fire. This fragment is
     * the dialog's target and implements its listener, whose onYesClick starts the deletion.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        Conversation c = ((Conversation) parent.getItemAtPosition(position));
        DeleteConversationWarningDialog dcwd = new DeleteConversationWarningDialog();
        dcwd.setTargetFragment(this, REQUEST_DELETE_CONVERSATION);
        Bundle bundle = new Bundle();
        bundle.putParcelable("extraConverstion", c);
        dcwd.setArguments(bundle);
        dcwd.show(this.getFragmentManager(), "DeleteConversationWarningDialog");
        return true;
    }

    // Receivers.

    private final BaseBroadcastReceiver _deleteConversationReceiver = new BaseBroadcastReceiver() {

        // Receives actionDeleteConversation broadcasts while registered. It first hides the
        // progress bar that onYesClick showed, whatever the result.
        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            super.onReceive(context, intent);

            ((SmoothProgressBar) getActivity().findViewById(R.id.smoothProgressBar1)).setVisibility(View.INVISIBLE);

            // Broadcasts without "data" only hide the progress bar. On success the list reloads;
            // otherwise the server error is toasted.
            if (intent.hasExtra("data")) {

                try {

                    // The data extra holds the server reply as JSON array text; malformed text is
                    // only logged.
                    JSONArray ja = new JSONArray(intent.getStringExtra("data"));

                    if (GetJSONHelper.isSuccessful(ja)) {

                    	getConversations();
                    } else {

                        Helper.showToast(getActivity(), GetJSONHelper.getError(ja));
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Receives actionPushNotification: cancels the notification with the given
     * extraNotificationID, or 0 when it is absent, then fetches the list again.
     */
    private final BaseBroadcastReceiver _gcmReceiver = new BaseBroadcastReceiver() {

        @Override
        public void onReceive(Context context, android.content.Intent intent) {

            super.onReceive(context, intent);

            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(intent.getIntExtra("extraNotificationID", 0));
            getConversations();
        }
    };

    // Life Cycle (override GetJSON).

    @Override
    public void onPause() {

        // Cancels the running fetch and unregisters both receivers, mirroring onResume, so neither
        // receiver gets broadcasts while the fragment is paused.
        super.onPause();
        _getConversations.cancel(true);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_deleteConversationReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(_gcmReceiver);
    }

    /**
     * The onResume method is called when user comes to the conversations list.
     * The main purpose of the onResume method is to refresh the conversations.
     */

    @Override
    public void onResume() {

        super.onResume();

        // Each resume refetches. Both receivers call getConversations too, and each call replaces
        // _getConversations.
        getConversations();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_deleteConversationReceiver,
                new IntentFilter("actionDeleteConversation"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(_gcmReceiver,
                new IntentFilter("actionPushNotification"));
    }

    // Dialogs' callback.

    @Override
    public void onYesClick(Conversation conversation) {

        ((SmoothProgressBar) getActivity().findViewById(R.id.smoothProgressBar1)).setVisibility(View.VISIBLE);

        // Sends the conversation's ID and type, the access token and the request flags to the
        // service as extras.
        Intent intent = new Intent(getActivity(), DeleteConversationService.class);
        intent.putExtra("extraConversationID", conversation.getId());
        intent.putExtra("extraConversationType", conversation.getType());
        intent.putExtra("extraAccessToken", Helper.getAccessToken(getActivity()));
        intent.putExtra("extraAction", "deleteConversation");
        intent.putExtra("extraAuthorizedOnly", true);
        intent.putExtra("extraForce", 0);
        getActivity().startService(intent);
    }

    // func.

    private boolean conversationsUpdated(ArrayList<Conversation> oldConversations, ArrayList<Conversation> newConversations) {

        // Returns true when the sizes differ. For equal sizes it starts at false and turns true
        // only when an old conversation's ID match in the new list has a different last message.
        // Example: old [1:"hi", 2:"yo"] and new [1:"hi", 2:"ok"] both have size 2; ID 1 matches
        // with equal text, ID 2 matches with different text, so the result is true. An old ID
        // missing from the new list does not count as a change by itself.
        boolean updated = true;

        if (oldConversations.size() == newConversations.size()) {

            updated = false;

            for (Conversation oldConversation : oldConversations) {

                boolean oldConvMatched = false;

                // Only the first conversation with the same ID is compared.
                for (Conversation newConversation : newConversations) {

                    if (oldConversation.getId() == newConversation.getId()) {

                        oldConvMatched = true;

                        if (!oldConversation.getLastMessage().equals(newConversation.getLastMessage())) {

                            updated = true;
                        }
                        break;
                    }
                }

                // Stops at the first change found; updated is never reset to false afterwards.
                if (oldConvMatched && updated) {

                    break;
                }
            }
        }

        return updated;
    }

    /**
     * Passes this fragment as the listener, so the reply arrives in onGetJSONComplete or an error
     * callback. On an encoding error nothing is fetched and _getConversations keeps its previous
     * value.
     */
    private void getConversations() {

        try {

            _getConversations = WebApi.getInstance().getConversations(this, Helper.getAccessToken(getActivity()), EmotItSettings.CONVERSATION_LIMIT, 0,
                    ((SmoothProgressBar) getActivity().findViewById(R.id.smoothProgressBar1)), 0);
        } catch (UnsupportedEncodingException e) {

            e.printStackTrace();
        }
    }

    /**
     * Go through all conversations and only replace the sender number with the contact if applicable.
     */

    private void markExistingContacts(ArrayList<Conversation> conversations, ArrayList<Contact> cachedContacts) {

        // Only single conversations get a name; the type is lowercased with the default locale.
        // The first cached contact whose phone number equals the sender number exactly gives its
        // display name, so numbers formatted differently never match.
        for (Conversation conversation : conversations) {

            if (conversation.getType().toLowerCase(Locale.getDefault()).equals("single")) {

                for (Contact contact : cachedContacts) {

                    if (conversation.getSenderMobileNumber().equals(contact.phoneNumber)) {

                        conversation.setGroupName(contact.displayName);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Hides the status text, applies cached contact names, then loads the adapter, which is
     * cleared only when conversationsUpdated reports a change; setConversations gets the new list
     * in both cases. On the first load the ListView is looked up once and wired to this fragment's
     * click listeners.
     */
    private void populateData(ArrayList<Conversation> conversations) {
        ((TextView) getActivity().findViewById(R.id.textViewUIStatus)).setVisibility(View.GONE);
        ArrayList<Contact> cc = readCachedContacts();
        if (cc != null) {
            markExistingContacts(conversations, cc);
        }

        if (_adapter == null) {
            _adapter = new ConversationsAdapter(getActivity());
        } else {
            if (conversationsUpdated(_adapter.getConversations(), conversations)) {
                _adapter.clearConversations();
            }
        }

        _adapter.setConversations(conversations);
        if (_conversationsListView == null) {
            _conversationsListView = (ListView) getActivity().findViewById(R.id.listViewConversations);
            _conversationsListView.setAdapter(_adapter);
            _conversationsListView.setOnItemClickListener(this);
            _conversationsListView.setOnItemLongClickListener(this);
        }

        _conversationsListView.setVisibility(View.VISIBLE);
        getActivity().findViewById(R.id.buttonStartAConversation).setVisibility(View.GONE);
    }

    /**
     * Opens the contact store, reads the cached contacts and closes it again; populateData skips
     * the name step when the result is null.
     */
    private ArrayList<Contact> readCachedContacts() {

        ContactsDataSource cds = new ContactsDataSource(getActivity());
        cds.open();
        ArrayList<Contact> cs = cds.readContacts();
        cds.close();
        return cs;
    }

    // func. (override BaseFragment)

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {

        // Each transport error is both toasted and shown as the status text.
        Helper.showToast(getActivity(), errorMessage);
        updateUIStatus(errorMessage);
    }

    @Override
    void updateUIStatus(String errorMessage) {

        // This exact text is what onGetJSONComplete passes for a no-data reply. Only then is the
        // start button shown and pointed at ContactsActivity; other messages leave the button as
        // it was.
        if (errorMessage.equals("You have no conversations.")) {

            Button scb = (Button) getActivity().findViewById(R.id.buttonStartAConversation);
            scb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), ContactsActivity.class);
                    startActivity(intent);
                }
            });
            scb.setVisibility(View.VISIBLE);
        }

        TextView uistv = (TextView) getActivity().findViewById(R.id.textViewUIStatus);
        uistv.setText(errorMessage);
        uistv.setVisibility(View.VISIBLE);

        // The list is null until a load has succeeded. INVISIBLE hides it but keeps its space in
        // the layout.
        if (_conversationsListView != null) {

            _conversationsListView.setVisibility(View.INVISIBLE);
        }
    }
}
