/*
 * Shows a group's details and lets the user rename it, leave it or delete it, handling each result
 * as it arrives asynchronously. onResume requests the group info through WebApi, and
 * onGetJSONComplete parses the reply into groupInfo and passes it to popuplateData, which builds
 * either an admin layout or a participant layout. Renaming, deleting and leaving each start a
 * background service, whose result comes back as a local broadcast to a receiver. onResume
 * registers these receivers and onPause unregisters them. finish attaches removedContacts to the
 * activity result when that list is non-null, so each path that closes the screen reports removed
 * participants.
 */
package au.com.belvifen.emotit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Parser;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.GroupInfo;
import au.com.belvifen.emotit.objects.Singleton;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.DeleteConversationService;
import au.com.belvifen.emotit.services.DeleteGroupService;
import au.com.belvifen.emotit.services.EditGroupMessageInfoService;
import au.com.belvifen.emotit.webapi.WebApi;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.OnGetJSONListener;
import au.com.evrevex.net.GetJSON;
import au.com.evrevex.utils.BitmapHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The click handlers and the options menu read groupInfo, conversationID and removedContacts from
 * the base class, so they rely on popuplateData or onResume having run first; onLeaveClick is
 * reachable only through the listener that popuplateData sets.
 */
public class GroupInfoActivity extends BaseGroupInfoActivity implements OnGetJSONListener, View.OnClickListener {

    public static final String ACTIVITY_TAG = "GroupInfoActivity";
    private static final String LOG_TAG = "GroupInfoActivity";
    /**
     * Key under which finish returns the list of removed participants to the calling activity.
     */
    public static final String EXTRA_REMOVED_CONTACTS = "extraRemovedContacts";
    /**
     * Required launch extra holding the group id as a long; onResume throws when it is missing.
     */
    public static final String EXTRA_GROUP_ID = "extraGroupID";

    /**
     * Handle to the pending group-info request, kept so that onPause can cancel it.
     */
    private GetJSON _groupMessageInfo;
    /**
     * Looked up in popuplateData. Its label also records which leave action is running, and
     * _deleteGroupReceiver reads that label back.
     */
    private EmotItButton _leaveButton;

    /**
     * Handles the result that DeleteGroupService broadcasts on "actionDeleteGroup". The reply JSON
     * arrives in the "data" extra. On success, the toast wording is chosen by comparing the leave
     * button's text with the busy label onLeaveClick gave to admins, so those two strings must
     * stay identical. A broadcast without "data" only hides the progress bar.
     */
    private final BaseBroadcastReceiver _deleteGroupReceiver = new BaseBroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {

            super.onReceive(context, intent);

            SmoothProgressBar pbar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);
            pbar.setVisibility(View.INVISIBLE);

            boolean hasBundleDataExtra = intent.hasExtra("data");

            try {
                if (hasBundleDataExtra) {

                    final JSONArray ja = new JSONArray(intent.getStringExtra("data"));

                    if (GetJSONHelper.isSuccessful(ja)) {

                        if (_leaveButton.getText().toString().equals("Deleting & Leaving...")) {

                            Helper.showToast(GroupInfoActivity.this, "You have deleted this group");

                        } else {

                            Helper.showToast(GroupInfoActivity.this, "You have left this group.");
                        }

                        // This RESULT_OK is replaced in finish by a result that carries the
                        // removed contacts whenever removedContacts is set.
                        GroupInfoActivity.this.setResult(RESULT_OK);
                        finish();

                    } else {

                        Helper.showToast(GroupInfoActivity.this, GetJSONHelper.getError(ja));
                    }
                }

            } catch (JSONException e) {

                e.printStackTrace();
            }
        }
    };

    /**
     * Closes the screen as soon as EditGroupMessageInfoService answers on
     * "actionEditGroupMessageInfo", without reading the reply, so a failed rename gives no message
     * here.
     */
    private final BaseBroadcastReceiver _editGroupMessageInfoReciever = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            super.onReceive(context, intent);

            finish();
        }
    };

    /**
     * This guard makes onResume request the group info once per instance, or again after onPause
     * cancelled it. popuplateData also sets it.
     */
    private boolean _isInited = false;

    /**
     * Handles the DeleteConversationService result on "actionDeleteConversation", which arrives
     * when a non-admin leaves. It follows the same steps as _deleteGroupReceiver but always shows
     * the "left" toast on success.
     */
    private final BaseBroadcastReceiver _leaveGroupReceiver = new BaseBroadcastReceiver()  {
        @Override
        public void onReceive(Context context, Intent intent) {

            super.onReceive(context, intent);

            SmoothProgressBar pbar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);
            pbar.setVisibility(View.INVISIBLE);

            boolean hasBundleDataExtra = intent.hasExtra("data");

            if (!hasBundleDataExtra) {
                return;
            }

            try {
                final JSONArray ja = new JSONArray(intent.getStringExtra("data"));

                if (GetJSONHelper.isSuccessful(ja)) {

                    Helper.showToast(GroupInfoActivity.this, "You have left this group.");
                    GroupInfoActivity.this.setResult(RESULT_OK);

                    finish();

                } else {
                    Helper.showToast(GroupInfoActivity.this, GetJSONHelper.getError(ja));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Receives events from the upload service while registered between onResume and onPause.
     * Completion and error both hide the progress bar; progress is only logged.
     */
    private final AbstractUploadServiceReceiver _uploadReceiver = new AbstractUploadServiceReceiver() {

        @Override
        public void onCompleted(String uploadId, int serverResponseCode, String serverResponseMessage) {
            SmoothProgressBar pbar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);
            pbar.setVisibility(View.INVISIBLE);
            Helper.showToast(GroupInfoActivity.this, "Group picture successfully updated.");
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            ELog.e(LOG_TAG, "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage());
            exception.printStackTrace();
            Helper.showToast(GroupInfoActivity.this, exception.getMessage());
            SmoothProgressBar pbar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);
            pbar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onProgress(String uploadId, int progress) {
            ELog.i(LOG_TAG, "The progress of the upload with ID " + uploadId + " is: " + progress);
        }
    };

    /**
     * Every close path goes through here, including the broadcast receivers. When removedContacts
     * is set, the result becomes RESULT_OK carrying that list; otherwise any result set earlier
     * stays.
     */
    @Override
    public void finish() {
        if (removedContacts != null) {

            Intent intent = new Intent();
            intent.putParcelableArrayListExtra(EXTRA_REMOVED_CONTACTS, removedContacts);
            setResult(RESULT_OK, intent);
        }

        super.finish();
    }

    /**
     * One listener serves three views. popuplateData wires the picture (for non-admins only) and
     * the leave button, and onResume wires the add-participants text.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.imageViewGroupPicture:
                onGroupPictureClick();
                break;

            case R.id.textView1:
                onAddParticipantsClick();
                break;

            case R.id.buttonLeave:
                onLeaveClick();
                break;
        }
    }

    /**
     * Receives the reply to the request made in onResume. Success parses the result into groupInfo
     * and builds the screen. An invalid access token is handed to Helper, and a deleted group sets
     * a status message. Any other failure shows the server's error. Parse exceptions are only
     * printed, which leaves the screen unpopulated.
     */
    @Override
    public void onGetJSONComplete(Context context, JSONArray data, String webServiceAction, int requestID) {
        if (dataIsNull(data)) return;

        try {
            if (GetJSONHelper.isSuccessful(data)) {
                groupInfo = Parser.parseGroupInfo(this, GetJSONHelper.getResultJSONObject(data));
                popuplateData(groupInfo);
            } else if (GetJSONHelper.isInvalidAccessToken(data)) {
                Helper.onInvalidAccessToken(GroupInfoActivity.this);
            } else if (Helper.isGroupNotFound(data)) {

                updateUIStatus("This group has been deleted.");

            } else {
                Helper.showToast(GroupInfoActivity.this, GetJSONHelper.getError(data));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (EMLException e) {
            e.printStackTrace();
        }

    }

    /**
     * The four transport failures all go to onGetJSONException. A null body or no network gives
     * the connectivity message; I/O and parse errors give the generic one.
     */
    @Override
    public void onGetJSONDataNull(Context context, String webServiceAction, int requestID) {
        onGetJSONException(webServiceAction, "Unable to process request due to a connectivity issue. Please try again later.");
    }

    @Override
    public void onGetJSONIOError(Context context, String webServiceAction, int requestID) {
        onGetJSONException(webServiceAction, "An unexpected error occurred.");
    }

    @Override
    public void onGetJSONNoInternet(Context context, String webServiceAction, int requestID) {
        onGetJSONException(webServiceAction, "Unable to process request due to a connectivity issue. Please try again later.");
    }

    @Override
    public void onGetJSONParseError(Context context, String webServiceAction, String data, int requestID) {
        onGetJSONException(webServiceAction, "An unexpected error occurred.");
    }

    /**
     * Loads the thumbnail through the shared ImageLoader. When decoding completes, it sets the
     * thumbnail on the picture view, rounded with the radius_group_pic dimension. A failed or
     * cancelled load leaves the current image in place.
     */
    private void loadGroupPicture(String thumbURL) {

        final ImageView iv = (ImageView)findViewById(R.id.imageViewGroupPicture);


        ImageLoader.getInstance().loadImage(thumbURL, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, final View view) {
            }

            @Override
            public void onLoadingFailed(String uri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String uri, final View view, final Bitmap loadedImage) {

                iv.setImageBitmap(BitmapHelper.roundBitmap(loadedImage, getResources().getDimensionPixelSize(R.dimen.radius_group_pic)));
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {

            }
        });
    }

    /**
     * Opens ImageViewerActivity on the full picture URL rather than the thumbnail; a null or empty
     * URL does nothing.
     */
    private void onGroupPictureClick() {

        String image = groupInfo.getPicture();

        if (image == null || image.isEmpty())
            return;

        Intent intent = new Intent(this, ImageViewerActivity.class);
        intent.putExtra(ImageViewerActivity.EXTRA_IMAGE_URL, groupInfo.getPicture());
        startActivity(intent);
    }

    /**
     * Returns true for every item, so items other than save are consumed and never reach the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.actionSave:
                onSave();
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Sends the trimmed name and the current member ids to EditGroupMessageInfoService, and stores
     * the name in Singleton straight away, before the service replies. A blank name such as "   "
     * trims to empty and only marks the field with an error.
     */
    private void onSave() {

        EditText groupNameEditText = (EditText)findViewById(R.id.editTextGroupName);

        if (!groupNameEditText.getText().toString().trim().isEmpty()) {

            SmoothProgressBar pbar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);
            pbar.setVisibility(View.VISIBLE);

            Intent intent = new Intent(this, EditGroupMessageInfoService.class);
            // conversationID was read from EXTRA_GROUP_ID in onResume.
            intent.putExtra("extraGroupID", conversationID);
            intent.putExtra("extraGroupMemberIDList", getMemberIDList(groupInfo.getParticipants()));
            intent.putExtra("extraGroupName", groupNameEditText.getText().toString().trim());
            intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
            intent.putExtra("extraAction", "editGroupMessageInfo");
            intent.putExtra("extraAuthorizedOnly", true);
            intent.putExtra("extraForce", 0);

            startService(intent);


            Singleton.getInstance().setGroupName( groupNameEditText.getText().toString().trim() );

        } else {
            groupNameEditText.setError("Group name cannot be empty.");
        }
    }

    /**
     * Admins delete the whole group by groupInfo's id, while other members delete their group
     * conversation by the launch extra's id. The label passed to getBusy is the text that
     * _deleteGroupReceiver later compares.
     */
    private void onLeaveClick() {

        SmoothProgressBar pbar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
        pbar.setVisibility(View.VISIBLE);


        if (groupInfo.isAdmin()) {

            _leaveButton.getBusy("Deleting & Leaving...");

            Intent intent = new Intent(this, DeleteGroupService.class);
            intent.putExtra("extraGroupID", groupInfo.getId());
            intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
            intent.putExtra("extraAction", "deleteGroup");
            intent.putExtra("extraAuthorizedOnly", true);
            intent.putExtra("extraForce", 0);
            startService(intent);

        } else {
            _leaveButton.getBusy("Leaving...");

            Intent intent = new Intent(this, DeleteConversationService.class);
            // Falls back to 0 only if the extra is absent, which onResume has already ruled out.
            intent.putExtra("extraConversationID", getIntent().getLongExtra(EXTRA_GROUP_ID, 0));
            // Produces "GROUP".
            intent.putExtra("extraConversationType", "group".toUpperCase());
            intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
            intent.putExtra("extraAction", "deleteConversation");
            intent.putExtra("extraAuthorizedOnly", true);
            intent.putExtra("extraForce", 0);

            startService(intent);

        }
    }

    /**
     * Builds the screen for a loaded group. Admins get an editable name field that submits on the
     * keyboard's send action, a contact autocomplete for adding members, and a picture picker.
     * Other members get read-only name text, hidden add controls, and a picture they can tap to
     * view. Both layouts then get the participant list, the thumbnail when there is one, and the
     * main layout made visible.
     */
    private void popuplateData(GroupInfo groupInfo) {

        _leaveButton = (EmotItButton)findViewById(R.id.buttonLeave);
        _leaveButton.setOnClickListener(this);


        TextView tv = (TextView) findViewById(R.id.textViewUIStatus);
        tv.setVisibility(View.INVISIBLE);

        groupPicImageView = (ImageView)findViewById(R.id.imageViewGroupPicture);

        if (groupInfo.isAdmin()) { // Owner/Admin of the group.

            _leaveButton.setText("Delete & Leave Group");

            TextView textViewGroupName = (TextView)findViewById(R.id.textViewGroupName);
            textViewGroupName.setVisibility(View.GONE);

            TextView textViewGroupParticipants = (TextView)findViewById(R.id.textViewGroupParticipants);
            textViewGroupParticipants.setVisibility(View.GONE);

            initAddGroupPic(groupPicImageView);

            EditText groupNameEditText = (EditText)findViewById(R.id.editTextGroupName);

            groupNameEditText.setText(groupInfo.getName());
            // Sends the same request as onSave, triggered by the keyboard's send action; this path
            // does not store the name in Singleton.
            groupNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                    if (actionId == EditorInfo.IME_ACTION_SEND) {

                        if (!textView.getText().toString().trim().isEmpty()) {

                            SmoothProgressBar pbar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);
                            pbar.setVisibility(View.VISIBLE);

                            Intent intent = new Intent(GroupInfoActivity.this, EditGroupMessageInfoService.class);
                            intent.putExtra("extraGroupID", conversationID);
                            intent.putExtra("extraGroupMemberIDList", getMemberIDList(groupInfo.getParticipants()));
                            intent.putExtra("extraGroupName", textView.getText().toString().trim());
                            intent.putExtra("extraAccessToken", Helper.getAccessToken(GroupInfoActivity.this));
                            intent.putExtra("extraAction", "editGroupMessageInfo");
                            intent.putExtra("extraAuthorizedOnly", true);
                            intent.putExtra("extraForce", 0);

                            startService(intent);

                        } else {
                            groupNameEditText.setError("Group name cannot be empty.");
                        }
                    }

                    // Returns true for every editor action, not only for send, so other actions
                    // are consumed too.
                    return true;
                }
            });


            AutoCompleteTextView contactNameAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextEnterContactName);
            initContactsAutoComplete(contactNameAutoCompleteTextView);


        } else { // User is not the admin of the group but a participant.

            EditText groupNameEditText = (EditText)findViewById(R.id.editTextGroupName);
            groupNameEditText.setVisibility(View.GONE);

            AutoCompleteTextView contactNameAutoCompleteTextView = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextEnterContactName);
            contactNameAutoCompleteTextView.setVisibility(View.GONE);

            TextView addParticipantsTextView = (TextView)findViewById(R.id.textView1);
            addParticipantsTextView.setVisibility(View.GONE);

            TextView textViewGroupName = (TextView)findViewById(R.id.textViewGroupName);
            textViewGroupName.setText(groupInfo.getName());

            ImageView plusImageView = (ImageView)findViewById(R.id.imageView1);
            plusImageView.setVisibility(View.INVISIBLE);

            groupPicImageView.setOnClickListener(this);
        }

        ListView plv = (ListView)findViewById(R.id.listViewParticipants);
        // The admin flag is passed along so the list can be built for either role.
        populateParticipants(plv, groupInfo.getParticipants(), groupInfo.isAdmin());

        // An empty thumbnail string skips the image request.
        if (!groupInfo.getThumb().isEmpty())
            loadGroupPicture( groupInfo.getThumb() );

        LinearLayout linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
        linearLayout1.setVisibility(View.VISIBLE);

        _isInited = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);

        TAG = ACTIVITY_TAG;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_emot_it_selection_type_activity, menu);
        return true;
    }

    /**
     * All three broadcast receivers and the upload receiver are unregistered while paused, so a
     * result arriving then does not reach this instance. onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (_groupMessageInfo != null) {
            // An in-flight group info request is cancelled here, and onResume issues it again.
            if (_groupMessageInfo.cancel(true)) {
                // When cancel reports false, _isInited stays true and onResume does not send the
                // request again.
                _isInited = false;
            }
        }

        _uploadReceiver.unregister(this);

        LocalBroadcastManager.getInstance(this).unregisterReceiver( _editGroupMessageInfoReciever );
        LocalBroadcastManager.getInstance(this).unregisterReceiver( _deleteGroupReceiver );
        LocalBroadcastManager.getInstance(this).unregisterReceiver( _leaveGroupReceiver );
    }

    /**
     * Starts the group-info request only when authentication has passed and no load has been done
     * yet, and hands the progress bar to WebApi. The receivers are registered on every resume to
     * pair with onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (authOK && !_isInited) {

            // Launching without a group id stops the screen with an exception instead of loading a
            // default group.
            if (!getIntent().hasExtra(EXTRA_GROUP_ID))
                throw new RuntimeException("extraGroupID not set");

            conversationID = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);

            try {
                _groupMessageInfo = WebApi.getInstance().getGroupMessageInfo(this, Helper.getAccessToken(this), conversationID, (SmoothProgressBar)findViewById(R.id.smoothProgressBar1), 0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            TextView addParticipantsTextView = (TextView)findViewById(R.id.textView1);
            addParticipantsTextView.setOnClickListener(this);

            // Set before the reply arrives, so a second onResume while the request is pending does
            // not send it twice.
            _isInited = true;
        }

        _uploadReceiver.register(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(_editGroupMessageInfoReciever, new IntentFilter("actionEditGroupMessageInfo"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_deleteGroupReceiver, new IntentFilter("actionDeleteGroup"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_leaveGroupReceiver, new IntentFilter("actionDeleteConversation"));
    }

    /**
     * Reports a transport failure both as status text and as a toast.
     */
    @Override
    void onGetJSONException(String webServiceAction, String error) {

        updateUIStatus(error);

        Helper.showToast(GroupInfoActivity.this, error);
    }

    @Override
    void updateUIStatus(String status) {

    }

    /**
     * Replaces the whole participant list with the picker's selection instead of adding to it, so
     * contacts that are left unselected drop out.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);



        // Only results for REQUEST_PARTICIPANTS are handled, and data is then expected to carry
        // "extraSelectedContacts".
        if (resultCode == RESULT_OK && requestCode == REQUEST_PARTICIPANTS) {

            ArrayList<Contact> contacts = data.getParcelableArrayListExtra("extraSelectedContacts");

            removeAllParticipants();

            for(Contact contact : contacts) {

                addParticipant(contact);
            }
        }
    }
}
