/*
 * Creates a group chat: the user names the group, picks participants through a separate screen and
 * may add a picture, then onCreateClick sends all of it as one multipart request through
 * UploadService. The outcome comes back through _uploadReceiver, which is registered in onResume
 * and unregistered in onPause, so it listens only while this screen is in front. On success the
 * server's result is parsed into a Conversation, this screen finishes and ChatActivity opens with
 * it; on failure the Create button and progress bar go back to idle. Views are looked up once, on
 * the first resume where authOK is true, and photoFile, participantsAdapter and the base
 * validation come from BaseGroupInfoActivity.
 */
package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Parser;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Conversation;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.DeviceHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

import org.json.JSONException;

public class CreateGroupChatActivity extends BaseGroupInfoActivity implements View.OnClickListener {

    private static final String LOG_TAG = "CreateGroupChatActivity";

    /**
     * Copied into the inherited TAG in onCreate, so the base class names this screen by the same
     * string used in log lines.
     */
    public static final String ACTIVITY_TAG = LOG_TAG;

    /**
     * The group name, typed in by the user.
     */
    private EditText _groupNameEditText;
    /**
     * Shows its busy label while a request is in flight; getLazy returns it to normal on each path
     * that resets the screen.
     */
    private EmotItButton _createButton;

    /**
     * Keeps onResume from looking up views and attaching listeners again each time the screen
     * comes back; it stays false until some resume sees authOK true.
     */
    private boolean _isInited;

    @Override
    public void onClick(View v) {
        // The Create button and the Add Participants text view both send their clicks here, told
        // apart by view id.
        switch (v.getId()) {
            case R.id.buttonCreate:
                onCreateClick();
                break;

            case R.id.textView1:
                onAddParticipantsClick();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the participant picker counts; a cancelled picker leaves
        // the current list as it was.
        if (resultCode == RESULT_OK
                && requestCode == REQUEST_PARTICIPANTS) {

            // The picker hands back its whole selection, not just additions, so the list is
            // rebuilt from it and a contact deselected there disappears here too.
            ArrayList<Contact> contacts = data
                    .getParcelableArrayListExtra("extraSelectedContacts");

            // Clear current participants
            removeAllParticipants();

            // Add the ones returned from the activity
            for (Contact contact : contacts) {
                addParticipant(contact);
            }
        }
    }

    private void onCreateClick() {
        if (isValid()) {
            // The busy label stays from here until the receiver or the catch below resets the
            // button.
            _createButton.getBusy("Creating...");
            UploadRequest request = new UploadRequest(this, "createGroup",
                    EmotItSettings.WEB_SERVICE_URL);
            // Parameter names are read from string resources, so the field names the server
            // expects are kept there rather than in this method.
            request.addParameter(getString(R.string.wsp_access_token), Helper.getAccessToken(this));
            request.addParameter(getString(R.string.wsp_api_key),
                    EmotItSettings.WEB_API_KEY);
            request.addParameter(getString(R.string.wsp_action),
                    "createGroup");

            request.addParameter(getString(R.string.wsp_device_id),
                    DeviceHelper.getAndroidID(this, Build.VERSION.SDK_INT));
            request.addParameter(getString(R.string.wsp_group_name),
                    _groupNameEditText.getText().toString().trim());
            // getMemberIDList turns the adapter's current participants into the single member-list
            // value the request carries.
            request.addParameter(getString(R.string.wsp_group_member_id_list),
                    getMemberIDList(participantsAdapter.getParticipants()));

            // The picture is optional: without photoFile the request carries only the text fields
            // and no upload notification is configured.
            if (photoFile != null) {
                request.addFileToUpload(photoFile.getPath(),
                        getString(R.string.wsp_group_picture),
                        photoFile.getName(), null);

                request.setNotificationConfig(android.R.drawable.ic_menu_upload,
                        "Profile picture is being uploaded",
                        "Once the upload is done your profile picture will be available.",
                        "Profile picture updated successfully", "Profile picture could not be uploaded. Please try again.",
                        true);
            }

            // The progress bar appears before startUpload; if starting throws, the catch hides it
            // and restores the button so a failed start does not leave the screen looking busy.
            try {
                ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                        .setVisibility(View.VISIBLE);
                UploadService.startUpload(request);
            } catch (Exception e) {
                e.printStackTrace();
                Helper.showToast(this, "An unexpected error occurred.");
                _createButton.getLazy();
                ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                        .setVisibility(View.INVISIBLE);
            }


        }
    }

    @Override
    protected boolean isValid() {
        // Base-class checks run first, and the group-name error appears only once they pass. trim
        // makes a name of only spaces count as empty, e.g. "   " becomes "" and is rejected.
        if (super.isValid()) {
            if (_groupNameEditText.getText().toString().trim().isEmpty()) {
                _groupNameEditText.setError("Group name cannot be empty.");
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_chat_revamped);

        TAG = ACTIVITY_TAG;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with register in onResume, so the receiver is active only while this screen is in
        // front.
        _uploadReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // authOK comes from the base class; until it is true no views are bound and the click
        // handlers stay unset.
        if (authOK && !_isInited) {
            participantsListView = (ListView) findViewById(R.id.listViewParticipants);
            groupPicImageView = (ImageView) findViewById(R.id.imageViewGroupPicture);
            initAddGroupPic(groupPicImageView);

            _createButton = (EmotItButton) findViewById(R.id.buttonCreate);
            _createButton.setOnClickListener(this);
            _groupNameEditText = (EditText) findViewById(R.id.editTextGroupName);

            // Handle click on 'Add Participants'
            ((TextView) findViewById(R.id.textView1)).setOnClickListener(this);

            _isInited = true;
        }

        // Runs on every resume, including the first, so the receiver is registered again after
        // each onPause.
        _uploadReceiver.register(this);
    }

    private final AbstractUploadServiceReceiver _uploadReceiver =
            new AbstractUploadServiceReceiver() {
                @Override
                public void onCompleted(String uploadId, int serverResponseCode,
                        String serverResponseMessage) {

                    try {
                        // JSON errors from any of these helper calls land in the JSONException
                        // catch below.
                        if (GetJSONHelper.isSuccessful(serverResponseMessage)) {
                            Helper.showToast(CreateGroupChatActivity.this,
                                    "Group successfully created.");

                            // Build the Conversation object from the server's result.

                            Conversation conversation = new Conversation();
                            // The value returned by parseConversation replaces conversation. The
                            // fresh Conversation is only the object it fills.
                            conversation = Parser.parseConversation(
                                    CreateGroupChatActivity.this,
                                    conversation,
                                    GetJSONHelper.getResultJSONObject(serverResponseMessage));

                            // finish only marks this screen to close, so ChatActivity still
                            // starts, and going back from it skips this screen.
                            finish();

                            Intent i = new Intent(CreateGroupChatActivity.this,
                                    ChatActivity.class);
                            i.putExtra("extraConversation", conversation);
                            startActivity(i);
                        } else {
                            _createButton.getLazy();
                            ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                                    .setVisibility(View.INVISIBLE);

                            // A rejected access token goes to Helper.onInvalidAccessToken instead
                            // of showing the server's error text.
                            if (GetJSONHelper.isInvalidAccessToken(serverResponseMessage)) {
                                Helper.onInvalidAccessToken(CreateGroupChatActivity.this);
                            }
                            else {
                                Helper.showToast(CreateGroupChatActivity.this,
                                        GetJSONHelper.getError(serverResponseMessage));
                            }
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A JSON error both tells the user and puts the button and progress bar
                        // back to idle.
                        Helper.showToast(CreateGroupChatActivity.this,
                                "An unexpected error occurred.");
                        _createButton.getLazy();
                        ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                                .setVisibility(View.INVISIBLE);
                    } catch (EMLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(String uploadId, Exception exception) {
                    ELog.e(LOG_TAG,
                            "Error in upload with ID: " + uploadId + ". "
                                    + exception.getLocalizedMessage());

                    exception.printStackTrace();

                    // Transport errors reset the same two widgets as a failed reply and show the
                    // exception's own message.
                    Helper.showToast(CreateGroupChatActivity.this, exception.getMessage());
                    _createButton.getLazy();
                    ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                            .setVisibility(View.INVISIBLE);
                }

                @Override
                public void onProgress(String uploadId, int progress) {
                    // Progress is only logged; the screen shows no percentage.
                    ELog.i(LOG_TAG,
                            "The progress of the upload with ID "
                                    + uploadId + " is: " + progress);
                }
            };
}
