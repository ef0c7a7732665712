/*
 * Runs a one-to-one or group chat screen. It finds the conversation from a contact, a conversation
 * object or a conversation id in the launching intent, loads pages of past messages from the web
 * API, and then joins a private Pusher channel. Messages and block or remove-member actions are
 * sent and received over that channel as client events. Loaded and live messages share one static
 * list shown through a chat adapter, and pull-to-refresh raises an offset so that older pages are
 * added on top. Camera photos are shrunk, gallery photos are copied, and both are uploaded; the
 * returned URLs are sent as image messages.
 */
package au.com.belvifen.emotit.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.EmotItApplication;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Parser;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ChatAdapter;
import au.com.belvifen.emotit.constants.MessageType;
import au.com.belvifen.emotit.dialogs.AddDisplayPictureOptionsDialog;
import au.com.belvifen.emotit.dialogs.BlockUnblockUserConfirmDialog;
import au.com.belvifen.emotit.dialogs.EmotsPalletteDialog;
import au.com.belvifen.emotit.enums.BlockState;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.listeners.AddDisplayPictureDialogListener;
import au.com.belvifen.emotit.listeners.BlockUnblockUserConfirmDialogListener;
import au.com.belvifen.emotit.listeners.EmotItDialogListener;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Conversation;
import au.com.belvifen.emotit.objects.Emot;
import au.com.belvifen.emotit.objects.Message;
import au.com.belvifen.emotit.objects.Singleton;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.emotit.services.MessagesSeenService;
import au.com.belvifen.emotit.services.SetBlockingStateService;
import au.com.belvifen.emotit.webapi.WebApi;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.exceptions.SaveFileException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.ImageCopyTaskListener;
import au.com.evrevex.interfaces.OnGetJSONListener;
import au.com.evrevex.media.MediaScannerPhoto;
import au.com.evrevex.net.GetJSON;
import au.com.evrevex.tasks.ImageCopyTask;
import au.com.evrevex.utils.ApplicationHelper;
import au.com.evrevex.utils.ContentResolverHelper;
import au.com.evrevex.utils.DeviceHelper;
import au.com.evrevex.utils.FileHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.lorvivan.bugsreport.ExceptionHandler;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.PrivateChannel;
import com.pusher.client.channel.PrivateChannelEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.pusher.client.util.HttpAuthorizer;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The listener interfaces route results back into this activity: web API replies arrive in
 * onGetJSONComplete and its failure callbacks, photo-option and emot-palette dialog choices arrive
 * in the on*Click methods, the gallery copy arrives in onCopyImageComplete, and the block
 * confirmation arrives in onYesClick. Broadcast and upload receivers are registered in onResume
 * and removed in onPause, so their results reach this screen only while it is in the foreground.
 */
public class ChatActivity extends BaseActivity implements OnGetJSONListener, EmotItDialogListener, View.OnClickListener, AddDisplayPictureDialogListener, ImageCopyTaskListener, BlockUnblockUserConfirmDialogListener {

    private static final String LOG_TAG = "ChatActivity";

    /**
     * onResume reads this extra only when EXTRA_CONVERSATION_ID is used, and only checks whether
     * the text contains "preset_received" or "single". One of EXTRA_CONTACT, EXTRA_CONVERSATION or
     * EXTRA_CONVERSATION_ID must be present, or onResume throws.
     */
    public static final String EXTRA_CONVERSTION_TYPE = "extraConversationType";
    public static final String EXTRA_CONVERSATION_ID = "extraConversationID";
    public static final String EXTRA_CONVERSATION = "extraConversation";
    public static final String EXTRA_CONTACT = "extraContact";
    public static final String GROUP_NAME = "groupName";

    /**
     * These request codes select the branch in onActivityResult, which acts only on RESULT_OK.
     */
    private static final int REQUEST_GROUP_INFO = 501;
    private static final int REQUEST_CAMERA_PHOTO = 502;
    private static final int REQUEST_GALLERY_PHOTO = 503;

    /**
     * A new receiver is created and registered on every onResume. It is unregistered in onDestroy.
     */
    private NetworkInfoReceiver _networkInfoReceiver;

    /**
     * onCreate binds this field and listView to the same view id. initChatListView binds it again
     * each time it rebuilds the adapter.
     */
    ListView chatListView;

    /**
     * Only used for scrolling to the newest row after a send or a push notification.
     */
    ListView listView;
    /**
     * Set by onTakePhotoClick as the camera's output target and read back in onActivityResult.
     * onCopyImageComplete also sets it to the copied gallery file just before upload.
     */
    private File _photoFile;

    private Pusher _pusher;

    /**
     * Stays null until initPusher subscribes. Every outgoing message and action is triggered on
     * it, so sending before the subscription exists cannot work.
     */
    private PrivateChannel _privateChannel;
    /**
     * Comes from the conversation through Helper.getPushserChannel. onEvent compares incoming
     * events against it, so events from any other channel name are not shown.
     */
    private String _channelName;
    private SmoothProgressBar _progressBar;
    /**
     * Set once, at the end of the first onResume that runs with authOK. It stops the intent from
     * being processed again on later resumes and gates the block, unblock and remove-user actions.
     */
    private boolean _isInited;
    private ChatAdapter _chatAdapter;
    private Menu _menu;

    private Conversation _conversation;
    private EditText _messageEditText;
    /**
     * These hold the edit-text selection captured by onEmotItClicked. The palette dialog answers
     * later through onOKClick or onUseDefaultClick, and both apply their change to this saved
     * range.
     */
    private int _selectionStart;
    private int _selectionEnd;

    SwipeRefreshLayout pullToRefresh;

    /**
     * Both requests are kept so that onPause can cancel them if they are still in flight.
     */
    private GetJSON _getConversation;
    private GetJSON _initializeSingleMessage;
    /**
     * True between lockUI and unlockUI. The connection callbacks read it to skip the error toast
     * and to avoid starting a second reconnect.
     */
    private boolean _uiLockedDown;
    private String _socketID;


    /**
     * The list is static, so every instance shares it. onCreate replaces it, each loaded page is
     * inserted at index 0, and the adapter is given this same list.
     */
    private static ArrayList<Message> messagesList;

    /**
     * Holds the open conversation's id. Push notifications carrying any other actionId are not
     * shown in this chat, and the value stays 0 for a contact launch until the conversation is
     * initialized.
     */
    private static long _actionID = 0;

    /**
     * The conversation's total message count from the last getConversation reply. It sets the
     * upper bound for paging in onRefresh.
     */
    private static int messageCount = 0;

    /**
     * Always CONVERSATION_LIMIT times loadMoreTimes. With a limit of 20, the second
     * pull-to-refresh gives an offset of 40.
     */
    private static int offsetCount = 0;

    /**
     * Counts pull-to-refresh gestures since the last reset. A value of 0 tells initChatListView
     * that this is the first page and that no scroll position needs to be restored.
     */
    private static int loadMoreTimes = 0;

    /**
     * Handles the local "actionSetBlockingState" broadcast registered in onResume. On a successful
     * JSON reply it flips the conversation between BLOCK and UNBLOCK and retitles the menu item,
     * which onOptionsItemSelected matches by its title. Any other state, such as OTHER_BLOCK, is
     * left unchanged.
     */
    private final BaseBroadcastReceiver _blockUnblockBroadcastReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            // onYesClick shows the progress bar, so it is hidden here whatever the reply says.
            _progressBar.setVisibility(View.INVISIBLE);

            if(intent.hasExtra("data")) {
                try {
                    JSONArray ja = new JSONArray(intent.getStringExtra("data"));
                    if(GetJSONHelper.isSuccessful(ja)) {
                        // Item 0 is the only item this screen retitles, and it serves as Group
                        // Info, Block or Unblock.
                        MenuItem mi = _menu.getItem(0);
                        if(_conversation.getBlockingState() == BlockState.BLOCK.toInt()) {
                            _conversation.setBlockingState(BlockState.UNBLOCK.toInt());
                            mi.setTitle("Block");
                            mi.setIcon(R.drawable.ic_block);
                        }
                        else if (_conversation.getBlockingState() == BlockState.UNBLOCK.toInt()) {
                            _conversation.setBlockingState(BlockState.BLOCK.toInt());
                            mi.setTitle("Unblock");
                            mi.setIcon(R.drawable.ic_unblock);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private boolean photoClick = false;
    /**
     * Handles the local "actionPushNotification" broadcast. It first cancels the system
     * notification named by extraNotificationID, or id 0 when that extra is missing. It then reads
     * the push payload from the extraGCMData bundle.
     */
    private final BaseBroadcastReceiver _gcmReceiver = new BaseBroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            // Cancel Notification
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(intent.getIntExtra("extraNotificationID", 0));

            Bundle bundle = intent.getExtras().getBundle("extraGCMData");
            final String action = bundle.getString("action");
            String message = bundle.getString("msg");
            String presetMessage = bundle.getString("preset_message");
            String colourFormat = bundle.getString("colour_format");
            // actionId must be a numeric string. Long.parseLong throws on anything else, including
            // a missing value.
            long actionID = Long.parseLong(bundle.getString("actionId"));

            // A delete_group notification closes the screen whatever its id. Other notifications
            // are handled only when their actionId equals _actionID, the open conversation.
            if(action.equals("delete_group")) {
                ChatActivity.this.finish();
            }

            else if(_actionID == actionID) {

                if(_chatAdapter != null) {
                    listView.smoothScrollToPosition(_chatAdapter.getCount() + 1);
                }

                // For preset_received the bubble shows the "msg" text. For preset_delivered it
                // shows "preset_message" instead. Both are added with the current time as their
                // sent time.
                if(message!=null && action.equals("preset_received")) {
                    Message msg = new Message();
                    msg.setColorFormat(colourFormat);
                    msg.setMe(true);
                    msg.setSenderProfilePicture(Helper.getProfilePicture(getApplicationContext()));
                    msg.setText(message);
                    msg.setType(MessageType.TEXT);
                    msg.setMe(false);
                    msg.setSentAt(System.currentTimeMillis());
                    // If the conversation had no messages, no adapter exists yet. initChatListView
                    // builds it from the conversation before the message is added.
                    if(_chatAdapter == null) {
                        initChatListView(_conversation);
                    }
                    _chatAdapter.addMessage(msg);
                }

                else if(message!=null && action.equals("preset_delivered")) {
                    Message msg = new Message();
                    msg.setColorFormat(colourFormat);
                    msg.setMe(true);
                    msg.setSenderProfilePicture(Helper.getProfilePicture(getApplicationContext()));
                    msg.setText(presetMessage);
                    msg.setType(MessageType.TEXT);
                    msg.setMe(false);
                    msg.setSentAt(System.currentTimeMillis());
                    if(_chatAdapter == null) {
                        initChatListView(_conversation);
                    }
                    _chatAdapter.addMessage(msg);
                }

            }
        }
    };



    private Contact _contact;
    private boolean _onDestroy = false;



    /**
     * Receives upload-service callbacks for uploadImage. It is registered in onResume and
     * unregistered in onPause, so an upload that ends while the screen is paused is not reported
     * here.
     */
    private final AbstractUploadServiceReceiver _uploadReceiver = new AbstractUploadServiceReceiver() {

        @Override
        public void onProgress(String uploadId, int progress) {
            ELog.i(LOG_TAG, "The progress of the upload with ID "
                    + uploadId + " is: " + progress);
        }

        @Override
        public void onError(String uploadId, Exception exception) {
            exception.printStackTrace();
            // Hides the progress bar that uploadImage showed.
            _progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onCompleted(String uploadId, int serverResponseCode,
                String serverResponseMessage) {
            _progressBar.setVisibility(View.INVISIBLE);
            try {
                // The server replies with a JSON array. On success, the result object holds the
                // full picture URL and the thumbnail URL under the keys named by the string
                // resources. sendMessage then validates both URLs and posts them as an image
                // message.
                JSONArray ja = new JSONArray(serverResponseMessage);
                if(GetJSONHelper.isSuccessful(ja)) {
                    JSONObject jo = GetJSONHelper.getResultJSONObject(ja);
                    sendMessage(
                            MessageType.IMAGE,
                            jo.getString(getString(R.string.wsp_picture)),
                            jo.getString(getString(R.string.wsp_thumb_picture))
                    );
                }
                else {
                    Helper.showToast(ChatActivity.this, GetJSONHelper.getError(ja));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
            }
        }
    };

    @Override
    public void onCancelClick() {
        ELog.d(LOG_TAG, "cancel");
    }

    @Override
    public void onChooseExistingClick() {
        // The picked image comes back in onActivityResult under REQUEST_GALLERY_PHOTO.
        Intent pickPictureIntent = new Intent(Intent.ACTION_PICK);
        pickPictureIntent.setType("image/*");
        startActivityForResult(pickPictureIntent, REQUEST_GALLERY_PHOTO);
    }

    @Override
    public void onClick(View v) {
        // initUI attaches these listeners. The text path of sendMessage ignores its URL arguments,
        // so empty strings are passed.
        switch(v.getId()) {
            case R.id.imageButtonPhotoAttachment:
                onPhotoAttachmentClick();
                break;

            case R.id.imageButtonSendMessage :
                sendMessage(MessageType.TEXT, "", "");
                break;
        }
    }

    @Override
    public void onCopyImageComplete(File file) {
        MediaScannerPhoto msp = new MediaScannerPhoto(this, Uri.fromFile(file));
        _photoFile = file;
        uploadImage(_photoFile);
    }

    @Override
    public void onCopyImageFailed(SaveFileException exception) {
        exception.printStackTrace();
        Helper.showToast(ChatActivity.this, exception.getMessage());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat_activity, menu);
        _menu = menu;
        return true;
    }

    @Override
    public void onGetJSONComplete(Context context, JSONArray data, String webServiceAction, int requestID) {
        try {
            if(GetJSONHelper.isSuccessful(data)) {
                if(webServiceAction.equals("getConversation")) {
                    if(_conversation != null) {

                        _conversation = Parser.parseConversation(this, _conversation, GetJSONHelper.getResultJSONObject(data));
                        // messageCount is updated on every page, so the paging bound follows the
                        // server's latest total.
                        messageCount = _conversation.getMessageCount();
                        if(_conversation.getBlockingState() != BlockState.OTHER_BLOCK.toInt())
                            populateData(_conversation);
                        else {
                            // When the other user has blocked this conversation, input is locked
                            // before populateData starts the channel. onSubscriptionSucceeded also
                            // skips initUI in that state, so the controls stay disabled.
                            lockUI();
                            populateData(_conversation);
                            Helper.showToast(this, "You have been blocked by this user.");
                        }
                    }
                    else {
                        onSingleMessageInitialized(context, data);
                    }
                }

                else if(webServiceAction.equals("initializeSingleMessage")) {
                    onSingleMessageInitialized(context, data);
                }

            }
            else if(GetJSONHelper.isInvalidAccessToken(data)) {
                try {
                    Helper.onInvalidAccessToken(this);
                } catch (EMLException e) {
                    e.printStackTrace();
                }
            }
            else if(GetJSONHelper.isDataNotExist(data)) {
                // An empty conversation is not an error. It only changes the status text.
                updateUIStatus("No messages.");
            }
            else if(Helper.isReceiverHasBlockedYou(data)){
                // The server said the other user has blocked us, so the screen closes after the
                // toast.
                Helper.showToast(this, "You have been blocked by this user.");
                ChatActivity.this.finish();
            }
            else {
                Helper.showToast(ChatActivity.this, GetJSONHelper.getError(data));
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onGetJSONDataNull(Context context, String webServiceAction, int requestID) {
        // The four failure callbacks share onGetJSONException. No-internet and null-data failures
        // produce the connectivity message, and IO and parse failures produce the generic one.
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
    public void onGetJSONParseError(Context context, String webServiceAction, String line, int requestID) {
        onGetJSONException(webServiceAction, "An unexpected error occurred.");
    }


    @Override
    public void onOKClick(Emot emot) {
        // Applies the chosen emot to the selection saved by onEmotItClicked, not to the current
        // cursor position.
        Helper.onOKClick(_messageEditText, emot, _selectionStart, _selectionEnd);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Items are matched by their exact title text, so these strings must stay identical to the
        // titles set in onPrepareOptionsMenu, onSingleMessageInitialized and the block receiver.
        // For Group Info, the conversation is handed to the application object before
        // GroupInfoActivity starts.
        if(item.getTitle().equals("Group Info")) {
            ((EmotItApplication)getApplication()).holdConversation(_conversation);
            gotoGroupInfoActivity();
            return true;
        }

        else if(item.getTitle().equals("Block")) {
            onBlockUser();
            return true;
        }
        else if(item.getTitle().equals("Unblock")) {
            onUnblockUser();
            return true;
        }
        return false;
    }

    private void onUnblockUser() {
        // The dialog receives the requested state's name under extraBlockState. On confirmation it
        // calls onYesClick with the numeric state. Before the first initialization finishes, only
        // a wait toast is shown.
        if(_isInited) {
            BlockUnblockUserConfirmDialog blockUnblockUserConfirmDialog = new BlockUnblockUserConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putString("extraBlockState", BlockState.UNBLOCK.toString());
            blockUnblockUserConfirmDialog.setArguments(bundle);
            blockUnblockUserConfirmDialog.show(getFragmentManager(), "BlockUnblockUserConfirmDialog");
        }
        else {
            Helper.showToast(ChatActivity.this, "Initializing. . . Please wait. . .");
        }
    }

    private void onBlockUser() {
        // Mirrors onUnblockUser, but asks the dialog to confirm blocking.
        if(_isInited) {
            BlockUnblockUserConfirmDialog blockUnblockUserConfirmDialog = new BlockUnblockUserConfirmDialog();
            Bundle bundle = new Bundle();
            bundle.putString("extraBlockState", BlockState.BLOCK.toString());
            blockUnblockUserConfirmDialog.setArguments(bundle);
            blockUnblockUserConfirmDialog.show(getFragmentManager(), "BlockUnblockUserConfirmDialog");
        }
        else {
            Helper.showToast(ChatActivity.this, "Initializing. . . Please wait. . .");
        }
    }

    private void gotoGroupInfoActivity() {
        // GroupInfoActivity returns the removed members under extraRemovedContacts, and the
        // REQUEST_GROUP_INFO branch of onActivityResult handles them.
        clickGroupInfo = true;
        Intent intent = new Intent(ChatActivity.this, GroupInfoActivity.class);
        intent.putExtra("extraGroupID", _conversation.getId());
        startActivityForResult(intent, REQUEST_GROUP_INFO);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if(_contact != null) {
            return true;
        }
        else {
            if(_conversation != null) {
                if(_conversation.getType().toLowerCase(Locale.getDefault()).equals("group")) {
                    MenuItem mi = menu.getItem(0);
                    mi.setTitle("Group Info");
                    mi.setIcon(R.drawable.ic_menu_group_info);
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                else if(_conversation.getType().toLowerCase(Locale.getDefault()).equals("single")) {
                    MenuItem mi = menu.getItem(0);
                    if(_conversation.getBlockingState() == BlockState.UNBLOCK.toInt()) {
                        mi.setTitle("Block");
                        mi.setIcon(R.drawable.ic_block);
                    }
                    else {
                        mi.setTitle("Unblock");
                        mi.setIcon(R.drawable.ic_unblock);
                    }

                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }
                else {
                    // Returning false for an unknown conversation type keeps the menu from being
                    // shown.
                    try {
                        throw new EmotItException("failed to identify conversation type");
                    } catch (EmotItException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
            else {
                try {
                    throw new EmotItException("impossible");
                } catch (EmotItException e) {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    @Override
    public void onTakePhotoClick() {
        // The new .jpg file is created first and passed as the camera's "output" extra, the value
        // of MediaStore.EXTRA_OUTPUT. The camera therefore writes the full-size photo into
        // _photoFile, which onActivityResult then shrinks and uploads.
        photoClick = true;
        _photoFile = Helper.createNewFile(".jpg");
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra("output", Uri.fromFile(_photoFile));
        startActivityForResult(cameraIntent, REQUEST_CAMERA_PHOTO);
    }

    @Override
    public void onUseDefaultClick() {
        // Helper applies its default change to the selection range saved by onEmotItClicked.
        Helper.onUseDefaultClick(_messageEditText, _selectionStart, _selectionEnd);
    }

    @Override
    public void onYesClick(int state) {

        // The peer is told first, through a client-action event, and SetBlockingStateService then
        // stores the state on the server. Its reply comes back through
        // _blockUnblockBroadcastReceiver. The state is written as a quoted string, and the
        // receiving side reads it with getInt, which also accepts numeric strings. For example,
        // state 1 is sent as "state":"1", read as 1, and handled as a block; any other value is
        // handled as an unblock.
        if(_privateChannel != null && _isInited) {
            String pd = "{\"type\":\"block\",\"state\":\"" + state + "\",\"sender_number\":\"" + Helper.getUserPhoneNumber(this) + "\"}";
            try {
                _privateChannel.trigger("client-action", pd);
                _progressBar.setVisibility(View.VISIBLE);

                Intent intent = new Intent(ChatActivity.this, SetBlockingStateService.class);
                intent.putExtra("extraConversationAction", state);
                intent.putExtra("extraConversationID", _conversation.getId());
                intent.putExtra("extraAccessToken", Helper.getAccessToken(ChatActivity.this));
                intent.putExtra("extraAction", "setBlockingState");
                intent.putExtra("extraAuthorizedOnly", true);
                intent.putExtra("extraForce", 0);
                startService(intent);

            } catch (Exception e) {
                Helper.showToast(ChatActivity.this, "Initializing. . . Please wait. . .");
            }
        }
        else {
            Helper.showToast(ChatActivity.this, "Initializing. . . Please wait. . .");
        }
    }

    private String composePusherData(int messageType, String messageText, String colorFormat, String imageURL, String thumnail) throws EmotItException {
        // Keys come from string resources. A group message carries the conversation id and a
        // single message carries the other user's number. Text messages carry the text and its
        // emot colour format, while image messages put the full image URL in the text field and
        // the thumbnail under the preview key. The preset flag is always 0, and the sent time is
        // the device clock in milliseconds.
        JSONObject jo = new JSONObject();
        try {
            jo.put(getString(R.string.wsp_message_type), Helper.getMessageType(messageType));
            jo.put(getString(R.string.wsp_sender_id), Helper.getUserID(this));
            if(_conversation.getType().equals("group")) {
                jo.put(getString(R.string.wsp_convertsation_id), _conversation.getId());
            }
            else {
                jo.put(getString(R.string.wsp_receiver_number), _conversation.getOtherUser());
            }
            jo.put(getString(R.string.wsp_sender_number), Helper.getUserPhoneNumber(this));
            jo.put(getString(R.string.wsp_sender_profile_picture), Helper.getProfilePicture(this));
            jo.put(getString(R.string.wsp_message_sent_at), System.currentTimeMillis());
            jo.put(getString(R.string.wsp_is_preset_messsage), 0);
            if(messageType == MessageType.TEXT) {
                jo.put(getString(R.string.wsp_message_text), messageText);
                jo.put(getString(R.string.wsp_message_colour_format), colorFormat);
            }
            else {
                jo.put(getString(R.string.wsp_message_text), imageURL);
                jo.put(getString(R.string.wsp_attachment_preview_image), thumnail);
            }
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // The JSON failure is rethrown as EmotItException, which sendMessage catches and
            // reports with a toast.
            throw new EmotItException("failed to compose pusher message data");
        }
    }

    private String getPath(Uri uri) {
        // URIs are matched by substring. A file URI gives its path, a content URI is resolved
        // through ContentResolverHelper, and any other URI gives an empty string, which the
        // gallery branch treats as nothing to copy.
        String path = "";
        if(uri.toString().contains("file://")) {
            path = uri.getPath();
        }
        else if(uri.toString().contains("content://")) {
            path = ContentResolverHelper.getPathFromUri(this, uri);
        }
        return path;
    }

    private void initChatListView(Conversation conversation) {
        // Each call rebuilds the adapter over the shared messagesList. It is called after every
        // page from populateData, and on the first send or receive in an empty chat. The status
        // text is hidden because the list now takes its place.
        TextView textViewChat = (TextView)findViewById(R.id.textViewUIStatus);
        textViewChat.setVisibility(View.GONE);

        chatListView = (ListView)findViewById(R.id.listViewConversation);

        // Inserting at index 0 puts an older page above the rows already shown. This is why the
        // group-info reload clears the list first.
        messagesList.addAll(0, conversation.getMessages());

        _chatAdapter = new ChatAdapter(this, conversation.getType());
        _chatAdapter.setMessages(messagesList);
        chatListView.setAdapter(_chatAdapter);
        _chatAdapter.notifyDataSetChanged();

        // After a pull-to-refresh, the list scrolls back near the rows that were on top before.
        // currentPos is the size of the page just added, either a full CONVERSATION_LIMIT or what
        // is left. With a limit of 20, messageCount 45 and offsetCount 40, 45 - 40 = 5, so row 5 -
        // 2 = 3 is selected. With offsetCount 20, 25 is at least 20, so row 18 is selected.
        if(loadMoreTimes != 0) {
            if((messageCount - offsetCount) >= EmotItSettings.CONVERSATION_LIMIT) {
                currentPos = EmotItSettings.CONVERSATION_LIMIT;
            }else {
                currentPos = (messageCount - offsetCount);
            }
            chatListView.setSelectionFromTop(currentPos - thresholdPos, 0);
        }

        //Set Pull To refresh listener on list
        pullToRefresh = (SwipeRefreshLayout)findViewById(R.id.pullToRefresh);
        pullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull raises the offset by one page. A page is fetched only while the offset
                // does not pass messageCount. With a limit of 20 and 45 messages, pulls one and
                // two load offsets 20 and 40, and the third gives 60, so nothing is fetched.
                loadMoreTimes++;
                offsetCount = (EmotItSettings.CONVERSATION_LIMIT * loadMoreTimes);
                if(offsetCount <= messageCount) {
                    loadConversation();
                    // The refresh spinner is stopped at once in both branches. The request's
                    // progress is shown on _progressBar instead.
                    pullToRefresh.setRefreshing(false);
                }
                else {
                    pullToRefresh.setRefreshing(false);
                }
            }
        });

        chatListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The two checks are independent. Any message with a non-empty colour format opens
                // the emot palette, and an image message whose text is a valid URL also opens the
                // image viewer with that URL.
                Message message = (Message) parent.getItemAtPosition(position);

                if(message.getColorFormat()!=null&&!message.getColorFormat().isEmpty()) {
                    EmotsPalletteDialog epd = new EmotsPalletteDialog();
                    epd.show(ChatActivity.this.getFragmentManager(), "EmotsPalletteDialog");
                }

                if(message.getType() == MessageType.IMAGE) {
                    try {
                        if(Validations.isValidURL(message.getText())) {
                            Intent intent = new Intent(ChatActivity.this, ImageViewerActivity.class);
                            intent.putExtra("extraImageURL", message.getText());
                            startActivity(intent);
                        }
                    } catch (VLException e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        // Each rebuild of the list reports the conversation as seen.
        markMessagesSeen();
    }

    private void initPusher(String channelName) {
        // Private channels need a server signature. HttpAuthorizer calls the web service with the
        // access token, API key, action name, device id and channel name as query parameters. The
        // connection is encrypted, and both the connection listener and the subscription are set
        // up here. populateData calls this only while _pusher is null.
        _progressBar.setVisibility(View.VISIBLE);
        HttpAuthorizer authorizer = new HttpAuthorizer(EmotItSettings.WEB_SERVICE_URL);
        final HashMap<String, String> map = new HashMap<>();
        map.put(getString(R.string.wsp_access_token), Helper.getAccessToken(this));
        map.put(getString(R.string.wsp_api_key), EmotItSettings.WEB_API_KEY);
        map.put(getString(R.string.wsp_action), "authenticationUsers");
        map.put(getString(R.string.wsp_device_id), DeviceHelper.getAndroidID(this, Build.VERSION.SDK_INT));
        map.put(getString(R.string.wsp_channel_name), channelName);
        authorizer.setQueryStringParameters(map);

        PusherOptions options = new PusherOptions().setEncrypted(true);
        options.setAuthorizer(authorizer);
        _pusher = new Pusher(EmotItSettings.PUSHER_API_KEY, options);
        _pusher.connect(new ConnectionEventListener() {
            @Override
            public void onConnectionStateChange(ConnectionStateChange change) {
                ELog.v(LOG_TAG, "State changed to " + change.getCurrentState() + " from " + change.getPreviousState());
                if(change.getCurrentState() == ConnectionState.CONNECTED) {
                    // Once connected, the socket id is kept and put into the same map that was
                    // passed to the authorizer. If the UI had been locked for a reconnect, it is
                    // unlocked, unless the other user has blocked this conversation.
                    _socketID = _pusher.getConnection().getSocketId();
                    map.put("socket_id", _socketID);
                    if(_uiLockedDown && _conversation.getBlockingState() != BlockState.OTHER_BLOCK.toInt()) {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                unlockUI();
                            }
                        });
                    }

                }

                else if(change.getCurrentState()==ConnectionState.DISCONNECTED){
                    // Callbacks arrive off the UI thread, so every view change is posted with
                    // runOnUiThread. A drop shows the progress bar, and if the screen is still
                    // alive and not locked, it locks input with a reconnecting hint and connects
                    // again with this same listener.
                    ELog.d(LOG_TAG,"Puhser disconnected; Reconnecting...");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _progressBar.setVisibility(View.VISIBLE);;
                        }
                    });
                    // onDestroy sets this flag before it disconnects, so the DISCONNECTED event it
                    // causes does not start a reconnect.
                    if(!_onDestroy)
                    {
                        if(!_uiLockedDown)
                        {
                            if(_messageEditText!=null)
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _messageEditText.setHint("Reconnecting to chat servers...");
                                        lockUI();
                                    }
                                });
                                _pusher.connect(this, ConnectionState.ALL);
                            }
                        }
                    }
                    else
                    {
                        ELog.d(LOG_TAG,"Aborting reconnect; Activity Destroy");
                    }
                }
            }

            @Override
            public void onError(String message, String code, Exception e) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The progress bar is hidden on any error. The toast is skipped while the
                        // UI is locked, for example during a reconnect or while blocked.
                        _progressBar.setVisibility(View.INVISIBLE);;
                    }
                });
                ELog.e(LOG_TAG, String.format("An error was received with message [%s], code [%s], exception [%s]", message, code, e));
                if(!_uiLockedDown)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Helper.showToast(ChatActivity.this, "Unable to reach chat servers.");
                        }
                    });
                }
            }
        }, ConnectionState.ALL);
        _privateChannel = _pusher.subscribePrivate(channelName, new PrivateChannelEventListener() {
            @Override
            public void onAuthenticationFailure(String message, Exception e) {
                // A failed channel authentication only logs and shows a toast. Input stays in
                // whatever state it was.
                ELog.e(LOG_TAG, String.format("Authentication failure due to [%s], exception was [%s]", message, e));
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Helper.showToast(ChatActivity.this, "Unable to authenticate this chat.");
                    }
                });
            }

            @Override
            public void onSubscriptionSucceeded(String channelName) {
                // Input becomes usable only here: initUI enables the edit text and attaches the
                // send, attachment and selection handlers. A conversation blocked by the other
                // user is left without them.
                ELog.d(LOG_TAG, "subsciption succeeded : " + channelName);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _progressBar.setVisibility(View.INVISIBLE);
                        if(_conversation.getBlockingState() != BlockState.OTHER_BLOCK.toInt()) {
                            initUI();
                        }
                    }
                });
            }

            @Override
            public void onEvent(String channelName, String eventName, String data) {
                ELog.v(LOG_TAG, "event : " + channelName + "; " + eventName + "; " + data);
                // A client-message event from the current channel is parsed into a Message. A null
                // parse result is dropped.
                if(channelName.equals(_channelName) && eventName.equals("client-message")) {
                    final Message message = Parser.parseMessage(ChatActivity.this, data);
                    if(message != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first message arriving in a conversation that had no
                                // messages joins it and builds the list view instead of being
                                // appended.
                                if(_chatAdapter == null) {
                                    if(_conversation != null) {
                                        _conversation.getMessages().add(message);
                                        initChatListView(_conversation);
                                    }
                                }
                                else {
                                    _chatAdapter.addMessage(message);
                                }
                            }
                        });
                    }
                }
                else if(channelName.equals(_channelName) && eventName.equals("client-action")) {
                    // Client actions carry a JSON type. A "block" action with state 1 marks the
                    // conversation OTHER_BLOCK and locks input. Any other state marks it UNBLOCK,
                    // rebuilds the input handlers, unlocks and refreshes the menu. Malformed JSON
                    // is only logged.
                    try {
                        final JSONObject jo = new JSONObject(data);
                        String type = jo.getString("type");
                        if(type.equals("block")) {
                            if(jo.getInt("state") == 1) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _conversation.setBlockingState(BlockState.OTHER_BLOCK.toInt());
                                        Helper.showToast(ChatActivity.this, "This conversation has been blocked.");
                                        lockUI();
                                    }
                                });
                            }
                            else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        _conversation.setBlockingState(BlockState.UNBLOCK.toInt());
                                        Helper.showToast(ChatActivity.this, "This conversation has been unblocked.");
                                        initUI();
                                        unlockUI();
                                        invalidateOptionsMenu();
                                    }
                                });
                            }
                        }
                        else if(type.equals("remove_user")) {
                            // onActivityResult sends userId as a quoted string, and getLong
                            // accepts it. For example, "userId":"42" gives 42. Only the removed
                            // user's own screen closes.
                            long userID = jo.getLong("userId");
                            if(userID == Helper.getUserID(ChatActivity.this)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Helper.showToast(ChatActivity.this, "You have been removed from this group.");
                                        ChatActivity.this.finish();
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                else if(channelName.equals(_channelName) && eventName.equals("client-action")) {
                    try {
                        JSONObject jo = new JSONObject(data);
                        long userID = jo.getLong("userId");
                        if(jo.getString("type").equals("remove_user") && userID != 0) {
                            if(userID == Helper.getUserID(ChatActivity.this)) {
                                Helper.showToast(ChatActivity.this, "You have been removed from this group.");
                                ChatActivity.this.finish();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                    }
                }

                // The seen report runs after every event this listener receives, whatever its name
                // or channel.
                markMessagesSeen();
            }
        }, "client-message", "client-action");
    }

    private void initUI() {

        _messageEditText = (EditText) findViewById(R.id.editTextMessage);
        _messageEditText.setEnabled(true);
        _messageEditText.setHint("");
        // Adds the emot action to the text-selection toolbar. Choosing it saves the selection
        // range and opens the palette.
        _messageEditText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                getMenuInflater().inflate(R.menu.menu_context_chat_activity, menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch(item.getItemId()) {

                    case R.id.actionEmotIt:
                        onEmotItClicked();
                        return true;
                }
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
        _messageEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's Send action takes the same path as the send button.
                if(actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage(MessageType.TEXT, "", "");
                    return true;
                }
                return false;
            }
        });
        ((ImageButton) findViewById(R.id.imageButtonPhotoAttachment)).setOnClickListener(this);
        ((ImageButton) findViewById(R.id.imageButtonSendMessage)).setOnClickListener(this);
    }

    private boolean isValid() {
        // Whitespace-only input counts as empty. For example, "   " trims to "" and nothing is
        // sent.
        return !_messageEditText.getText().toString().trim().isEmpty();
    }

    private void loadConversationFromNotification(long conversationID, String conversationType) {
        // Fetches the first page, at offset 0, by id and type. _conversation is still null at this
        // point, so onGetJSONComplete sends the reply to onSingleMessageInitialized, which builds
        // the conversation and starts the channel.
        try {
            _getConversation = WebApi.getInstance().getConversation(ChatActivity.this, Helper.getAccessToken(ChatActivity.this), EmotItSettings.CONVERSATION_LIMIT, 0, conversationID, conversationType, _progressBar, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private void lockUI() {
        // lockUI can run before initUI, as on a blocked first load, so the edit text is looked up
        // here if needed. It disables both buttons and the edit text, hides menu item 0, and sets
        // the flag the connection callbacks read.
        if(_messageEditText==null)
        {
            _messageEditText = (EditText) findViewById(R.id.editTextMessage);
        }
        _messageEditText.setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButtonPhotoAttachment)).setEnabled(false);
        ((ImageButton) findViewById(R.id.imageButtonSendMessage)).setEnabled(false);
        _menu.getItem(0).setVisible(false);
        _uiLockedDown = true;
    }

    private void markMessagesSeen() {
        // Starts MessagesSeenService with the conversation's type, id and the access token. It
        // reads _conversation, so it must only run once a conversation is set.
        Intent intent = new Intent(ChatActivity.this, MessagesSeenService.class);
        intent.putExtra("extraConversationType", _conversation.getType());
        intent.putExtra("extraConverstionID", _conversation.getId());
        intent.putExtra("extraAccessToken", Helper.getAccessToken(ChatActivity.this));
        intent.putExtra("extraAction", "messagesSeen");
        intent.putExtra("extraAuthorizedOnly", true);
        intent.putExtra("extraForce", 0);
        startService(intent);
    }

    private void onEmotItClicked() {
        // The selection is saved before the palette opens, because the dialog answers later
        // through onOKClick or onUseDefaultClick, which act on this range.
        _selectionStart = _messageEditText.getSelectionStart();
        _selectionEnd = _messageEditText.getSelectionEnd();
        Helper.onEmotItClicked(this);
    }

    private void onPhotoAttachmentClick() {
        // The dialog answers through onTakePhotoClick, onChooseExistingClick or onCancelClick.
        AddDisplayPictureOptionsDialog adpod = new AddDisplayPictureOptionsDialog();
        adpod.show(getFragmentManager(), "AddDisplayPictureOptionsDialog");
    }

    private void onSingleMessageInitialized(Context context, JSONArray data) throws JSONException {
        // Builds a new conversation from the reply, then derives the channel name and _actionID,
        // so that push notifications for it are shown here. populateData then starts the channel.
        // For a single chat, the title is the localized phone number, or the raw number if
        // localizing fails. For a group, the title is the group name and item 0 becomes Group
        // Info. This needs _menu to exist already.
        _conversation = new Conversation();
        _conversation = Parser.parseConversation(context, _conversation, GetJSONHelper.getResultJSONObject(data));
        _channelName = Helper.getPushserChannel(_conversation);
        _actionID = _conversation.getId();
        populateData(_conversation);
        if(_conversation.getType().toLowerCase(Locale.getDefault()).equals("single")) {
            MenuItem mi = _menu.getItem(0);
            if(_conversation.getBlockingState() == BlockState.BLOCK.toInt()) {
                _conversation.setBlockingState(BlockState.BLOCK.toInt());
                mi.setTitle("Unblock");
                mi.setIcon(R.drawable.ic_unblock);
            }
            else if (_conversation.getBlockingState() == BlockState.UNBLOCK.toInt()) {
                _conversation.setBlockingState(BlockState.UNBLOCK.toInt());
                mi.setTitle("Block");
                mi.setIcon(R.drawable.ic_block);
            }

            String localizedNumber;
            try {
                localizedNumber = Helper.localizePhoneNumbers(this, _conversation.getOtherUser());
            } catch (EmotItException e) {
                e.printStackTrace();
                localizedNumber = _conversation.getOtherUser();
            }
            getActionBar().setTitle(localizedNumber);
        }
        else {
            getActionBar().setTitle(_conversation.getGroupName());
            MenuItem mi = _menu.getItem(0);
            mi.setTitle("Group Info");
            mi.setIcon(R.drawable.ic_menu_group_info);
        }
    }

    private void populateData(Conversation conversation) {

        if(conversation.getMessages().size() > 0) {
            initChatListView(conversation);
            // pullToRefresh is assigned inside initChatListView, which has just run, so it is not
            // null here.
            if(chatListView.getVisibility() == View.GONE) {
                chatListView.setVisibility(View.VISIBLE);
                        pullToRefresh.setEnabled(true);
            }
        }
        else {
            TextView textViewChat = (TextView)findViewById(R.id.textViewUIStatus);
            textViewChat.setText("No messages.");
        }

        if(_pusher == null) {
            initPusher(_channelName);
        }

    }

    private void sendMessage(int messageType, String imageURL, String thumbnail) {
        // Only an UNBLOCK conversation can send. BLOCK and OTHER_BLOCK both get the unblock toast.
        if(_conversation.getBlockingState() == BlockState.UNBLOCK.toInt()) {
            if(messageType == MessageType.TEXT) {
                if(isValid()) {
                    // The colour format is read from the editable text before the field is
                    // cleared, and the trimmed text is what gets sent.
                    String colorFormat = Helper.parseEmots(this, _messageEditText.getText());
                    String messageText = _messageEditText.getText().toString().trim();
                    try {
                        String pusherData = composePusherData(messageType, messageText, colorFormat, "", "");


                        // The peer gets the message as a client-message event, and a matching
                        // local copy is appended so it shows at once without waiting for the
                        // server.
                        _privateChannel.trigger("client-message", pusherData);
                        _messageEditText.setText("");

                        Message msg = new Message();
                        msg.setColorFormat(colorFormat);
                        msg.setMe(true);
                        msg.setSenderProfilePicture(Helper.getProfilePicture(this));
                        msg.setText(messageText);
                        msg.setType(MessageType.TEXT);
                        msg.setSentAt(System.currentTimeMillis());

                        if(_chatAdapter==null) {
                            initChatListView(_conversation);
                        }

                        _chatAdapter.addMessage(msg);
                    } catch (EmotItException e) {
                        e.printStackTrace();
                        ExceptionHandler.submitException(this, ApplicationHelper.exceptionToString(e));
                        Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                    }
                }
            }
            else {
                try {
                    // Both the image URL and the thumbnail URL must be valid. Otherwise nothing is
                    // sent and no toast is shown.
                    if(Validations.isValidURL(imageURL) && Validations.isValidURL(thumbnail)) {
                        String pusherData = composePusherData(messageType, "", "", imageURL, thumbnail);
                        _privateChannel.trigger("client-message", pusherData);

                        Message msg = new Message();
                        msg.setMe(true);
                        msg.setPresetMessage(false);
                        msg.setSenderNumber(Helper.getUserPhoneNumber(this));
                        msg.setSenderProfilePicture(Helper.getProfilePicture(this));
                        msg.setText(imageURL);
                        msg.setType(MessageType.IMAGE);
                        msg.setSentAt(System.currentTimeMillis());

                        if(_chatAdapter==null) {
                            initChatListView(_conversation);
                        }

                        _chatAdapter.addMessage(msg);
                    }
                } catch (VLException e) {
                    e.printStackTrace();
                    Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                } catch (EmotItException e) {
                    e.printStackTrace();
                    Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                }
            }
            // Any send attempt in an unblocked conversation also reports it as seen.
            markMessagesSeen();
        }
        else {
            Helper.showToast(ChatActivity.this, "Unblock contact to send messages.");
        }

        // The scroll runs whether or not a message was sent, including when the conversation is
        // blocked.
        if(_chatAdapter != null) {
            listView.smoothScrollToPosition(_chatAdapter.getCount() + 1);
        }

    }

    private void unlockUI() {

        if(_messageEditText.getHint() != null && _messageEditText.getHint().toString().trim().equals("Reconnecting to chat servers..."))
        {
            _messageEditText.setHint("");
        }
        _messageEditText.setEnabled(true);
        ((ImageButton) findViewById(R.id.imageButtonPhotoAttachment)).setEnabled(true);
        ((ImageButton) findViewById(R.id.imageButtonSendMessage)).setEnabled(true);
        _menu.getItem(0).setVisible(true);
        _uiLockedDown = false;
    }

    private void updateNetStatus(String connectionType) {
        // An empty type name means no connected network. For example, "WIFI" logs "Connected
        // (WIFI)". The status is only logged.
        boolean isConnected = connectionType.length() > 0;
        final String s = isConnected ? "Connected (" + connectionType + ")" : "Disconnected";

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        ELog.d(LOG_TAG, s);
    }

    private void uploadImage(File photoFile) {
        // The current time in milliseconds is used as the upload id. The file goes to the web
        // service under the image key, together with the same access token, API key and device id
        // that other calls use. The reply arrives in _uploadReceiver, and the progress bar is
        // shown only if the upload was queued without an exception.
        UploadRequest request = new UploadRequest(this, Long.toString(System.currentTimeMillis()), EmotItSettings.WEB_SERVICE_URL);

        request.addFileToUpload(photoFile.getPath(), getString(R.string.wsp_image), photoFile.getName(), null);

        request.addParameter(getString(R.string.wsp_access_token), Helper.getAccessToken(this));
        request.addParameter(getString(R.string.wsp_api_key), EmotItSettings.WEB_API_KEY);
        request.addParameter(getString(R.string.wsp_action), "uploadImage");
        request.addParameter(getString(R.string.wsp_device_id), DeviceHelper.getAndroidID(this, Build.VERSION.SDK_INT));

        try {
            UploadService.startUpload(request);
            _progressBar.setVisibility(View.VISIBLE);
        } catch (IllegalArgumentException exc) {
            exc.printStackTrace();
            Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
        } catch (MalformedURLException exc) {
            exc.printStackTrace();
            Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
        }
    }

    /**
     * Finds the largest power of two that keeps both halved dimensions above the target. For a
     * 4000x3000 image and a 1024 target, the halves are 2000 and 1500. At size 1 both exceed 1024,
     * so the size becomes 2; at size 2 the halves give 1000, which is not above 1024, so 2 is
     * returned and the decode is 2000x1500. An image not larger than the target in either
     * dimension gets 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > requiredHeight || width > requiredWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Largest power of two that keeps both dimensions above the requested size
            while ((halfHeight / inSampleSize) > requiredHeight && (halfWidth / inSampleSize) > requiredWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static int getImageAngle(Uri photoPath) throws IOException {
        // Maps the EXIF orientation tag to clockwise degrees. A missing tag, normal orientation
        // and any mirrored or transposed value give 0. Only the URI's path part is read, so this
        // works for file paths. An unreadable file throws IOException.
        ExifInterface exif;
        int angle = 0;
        exif = new ExifInterface(photoPath.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                angle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                angle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                angle = 270;
                break;
            default:
                angle = 0;
                break;
        }

        return angle;
    }

    public static void chopAndCompress(File file, int targetResolution, int compression, String imageAngle) {
        // Decodes in two passes. The first reads only the bounds, which are used to pick a
        // power-of-two sample size for the target resolution. The second decodes the reduced
        // bitmap. The result overwrites the same file as JPEG at the given quality. The pixels are
        // not rotated, so the original orientation tag, when given, is written back so viewers
        // still show the photo upright. IO failures are only logged.
        ELog.d(LOG_TAG, "chop and compress");
        BitmapFactory.Options bo = new BitmapFactory.Options();
        bo.inJustDecodeBounds = true;
        bo.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bo);
        bo.inSampleSize = calculateInSampleSize(bo, targetResolution, targetResolution);
        bo.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bo);
        try {
            FileHelper.saveBitmapToFile(file, bitmap, Bitmap.CompressFormat.JPEG, compression);
            if(imageAngle!=null){
                ExifInterface newExif = new ExifInterface(file.getAbsolutePath());
                newExif.setAttribute(ExifInterface.TAG_ORIENTATION,imageAngle);
                newExif.saveAttributes();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request.
        if(resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_GROUP_INFO :
                    // A null result from group info closes the chat. Otherwise, each removed
                    // member is told through a remove_user client action so that their chat
                    // closes. The id is sent as a quoted string, so contact 42 becomes
                    // "userId":"42".
                    if(data != null) {
                        ArrayList<Contact> removedContacts = data.getParcelableArrayListExtra("extraRemovedContacts");
                        for(Contact contact:removedContacts) {
                            if(_privateChannel != null && _isInited) {
                                String pd = "{\"type\":\"remove_user\",\"userId\":\"" + contact.userID + "\"}";
                                try {
                                    _privateChannel.trigger("client-action", pd);
                                } catch (Exception e) {
                                    Helper.showToast(ChatActivity.this, "Initializing. . . Please wait. . .");
                                }
                            }
                            else {
                                Helper.showToast(ChatActivity.this, "Initializing. . . Please wait. . .");
                            }
                        }
                        // loadConversation adds its page on top of messagesList, so the list is
                        // cleared and paging reset before reloading from offset 0. Without this,
                        // the reload would repeat the messages already shown.
                        if(messagesList.size()>0){
                            messagesList.clear();
                        }
                        offsetCount = 0;
                        loadMoreTimes = 0;
                        loadConversation();
                    }
                    else {
                        finish();
                    }
                    break;
                case REQUEST_CAMERA_PHOTO :
                    // The camera has written the full-size photo into _photoFile. It is shrunk to
                    // MAX_IMAGE_RESOLUTION at IMAGE_COMPRESSION quality, registered with the media
                    // scanner, and uploaded.
                    ExifInterface oldExif = null;
                    try {
                        oldExif = new ExifInterface(_photoFile.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The orientation has to be read before chopAndCompress, because that call
                    // overwrites the same file without EXIF data. The value is the raw tag string,
                    // or null when the photo has none or its EXIF could not be read.
                    String exifOrientation = oldExif == null ? null : oldExif.getAttribute(ExifInterface.TAG_ORIENTATION);

                    chopAndCompress(_photoFile, EmotItSettings.MAX_IMAGE_RESOLUTION, EmotItSettings.IMAGE_COMPRESSION, exifOrientation);
                    MediaScannerPhoto msp = new MediaScannerPhoto(ChatActivity.this, Uri.fromFile(_photoFile));
                    uploadImage(_photoFile);
                    break;
                case REQUEST_GALLERY_PHOTO :
                    // The resolved path is used only to check that the URI can be read as a file
                    // and to take its extension. The copy itself reads the URI into a new file
                    // with the same extension, and the result arrives in onCopyImageComplete.
                    Uri imageUri = data.getData();
                    if(imageUri != null) {
                        String path = getPath(imageUri);
                        if(!path.isEmpty()) {
                            try {
                                String fileFormat = "." + FileHelper.getFileExtension(path);
                                new ImageCopyTask(
                                        ChatActivity.this,
                                        ChatActivity.this,
                                        data.getData(),
                                        Helper.createNewFile(fileFormat)
                                ).execute();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                            }
                        }
                    }
                    else {
                        Helper.showToast(ChatActivity.this, "An unexpected error occurred.");
                    }
                    break;
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Creates a fresh shared message list for this instance and binds the views. Loading and
        // the channel connection start later, in onResume and populateData.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        _progressBar = (SmoothProgressBar)findViewById(R.id.smoothProgressBar1);

        listView = (ListView) findViewById(R.id.listViewConversation);
        messagesList = new ArrayList<>();
        chatListView = (ListView)findViewById(R.id.listViewConversation);

    }

    protected void onDestroy() {
        // The flag is set before disconnecting so that the DISCONNECTED callback does not
        // reconnect. The disconnect is skipped when the connection is already down or going down.
        super.onDestroy();
        _onDestroy = true;
        if(_pusher != null && _pusher.getConnection().getState() != ConnectionState.DISCONNECTED && _pusher.getConnection().getState() != ConnectionState.DISCONNECTING) {
            _pusher.disconnect();
        }
        unregisterReceiver(_networkInfoReceiver);
    }

    protected void onPause() {
        // Cancels any conversation or initialization request still in flight and removes the
        // upload and local receivers. onResume registers the receivers again.
        super.onPause();
        if(_getConversation != null) {
            _getConversation.cancel(true);
        }
        _uploadReceiver.unregister(this);
        if(_initializeSingleMessage != null) {
            _initializeSingleMessage.cancel(true);
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_blockUnblockBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_gcmReceiver);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void onResume() {
        super.onResume();
        // When the shared singleton holds a group name, it replaces the title on every resume.
        Singleton groupSingleton = Singleton.getInstance();
        if(groupSingleton.getGroupName()!=null) {
            getActionBar().setTitle(groupSingleton.getGroupName());
        }
        // The launch intent is processed only once, and only after the base activity has set
        // authOK. There are three launch modes: a contact, which asks the server to set up a
        // single chat; a conversation object, whose first page is loaded directly; and a
        // conversation id from a notification, loaded through loadConversationFromNotification.
        if(authOK && !_isInited) {

            if(getIntent().hasExtra(EXTRA_CONTACT)) {
                _contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
                // set again once the conversation is loaded
                _actionID = 0;
            }
            else if(getIntent().hasExtra(EXTRA_CONVERSATION)) {
                _conversation = getIntent().getParcelableExtra(EXTRA_CONVERSATION);
                _channelName = Helper.getPushserChannel(_conversation);
                _actionID = _conversation.getId();

            }

            else if(getIntent().hasExtra(EXTRA_CONVERSATION_ID)) {
                // The type text decides how the id is looked up. Any text containing
                // "preset_received" or "single" counts as SINGLE, and everything else counts as
                // GROUP. For example, "group_message" gives GROUP.
                long actionID = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, 0);
                _actionID = actionID;
                String actionType;
                if(getIntent().getStringExtra(EXTRA_CONVERSTION_TYPE).contains("preset_received")) {
                    actionType = "SINGLE";
                }
                else if(getIntent().getStringExtra(EXTRA_CONVERSTION_TYPE).contains("single")) {
                    actionType = "SINGLE";
                }
                else {
                    actionType = "GROUP";
                }

                loadConversationFromNotification(actionID, actionType);

            }
            else {
                // Launching without one of the three extras is treated as a programming error and
                // ends the activity with an exception.
                throw new RuntimeException("extraContact or extraConversation or extraConversationID is not set");
            }

            if(_contact != null) {
                getActionBar().setTitle(_contact.displayName);
                try {
                    _initializeSingleMessage = WebApi.getInstance().initializeSingleMessage(ChatActivity.this, Helper.getAccessToken(ChatActivity.this), _contact.userID, _progressBar, 0);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if(_conversation != null) {
                // A non-empty group name becomes the title, or the other user's number does.
                // Paging is reset before the first page loads, and unread messages are reported as
                // seen right away.
                if(!_conversation.getGroupName().isEmpty()) {
                    getActionBar().setTitle(_conversation.getGroupName());
                }

                else {
                    getActionBar().setTitle(_conversation.getOtherUser());
                }

                offsetCount = 0;
                loadMoreTimes = 0;
                loadConversation();
                if(_conversation.getUnreadMessages() > 0) {
                    markMessagesSeen();
                }
            }
            // Set once this launch's requests have started, even if their replies are still
            // pending. The block and remove actions also check _privateChannel, which stays null
            // until the channel is subscribed.
            _isInited = true;
        }
        // The connectivity and upload receivers and the two local receivers are registered on
        // every resume. onPause removes the upload and local ones.
        _networkInfoReceiver = new NetworkInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addCategory(ChatActivity.class.getName());
        registerReceiver(_networkInfoReceiver, intentFilter);
        _uploadReceiver.register(this);

        LocalBroadcastManager.getInstance(this).registerReceiver(_blockUnblockBroadcastReceiver, new IntentFilter("actionSetBlockingState"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_gcmReceiver, new IntentFilter("actionPushNotification"));
        // Each resume counts as one notification seen.
        decreaseUnseenNotificationsCount();
    }

    private void decreaseUnseenNotificationsCount() {
        // Lowers the stored unseen count by one, but never below zero. For example, 3 becomes 2
        // and 0 stays 0.
        SharedPreferences prefs = Helper.getPreferences(this);
        int n = prefs.getInt("unseen_notifications", 0);
        if(n > 0) {
            --n;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("unseen_notifications", n);
            editor.apply();
        }
    }

    private void loadConversation(){
        // Requests one page of CONVERSATION_LIMIT messages at offsetCount for the current
        // conversation, so _conversation must be set. The reply goes to the getConversation branch
        // of onGetJSONComplete, which parses it into the existing conversation object.
        try {
            _getConversation = WebApi.getInstance()
                    .getConversation(ChatActivity.this, Helper.getAccessToken(ChatActivity.this)
                            , EmotItSettings.CONVERSATION_LIMIT, offsetCount, _conversation.getId()
                            , _conversation.getType(), _progressBar, 0);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports connectivity changes. It takes the type name of the first connected network, or an
     * empty string when none is connected, and calls updateNetStatus only when that name changes.
     * The starting value is empty, so a first broadcast with no network is not reported, while a
     * drop from "WIFI" to none logs "Disconnected".
     */
    public class NetworkInfoReceiver extends BroadcastReceiver {

        private String currentlyConnectedType = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager mgr = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            String connectionType = "";
            for(NetworkInfo info : mgr.getAllNetworkInfo()) {
                if(info.isConnected()) {
                    connectionType = info.getTypeName();
                    break;
                }
            }

            if(!currentlyConnectedType.equals(connectionType)) {
                currentlyConnectedType = connectionType;
                updateNetStatus(connectionType);
            }
        }
    }

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {
        Helper.showToast(this, errorMessage);
        updateUIStatus(errorMessage);
    }

    @Override
    void updateUIStatus(String message) {
        TextView textView = (TextView)findViewById(R.id.textViewUIStatus);
        textView.setText(message);
    }

    /**
     * The number of rows subtracted from the restored scroll position in initChatListView, which
     * leaves the two newest rows of the added page visible above the previous top row.
     */
    private int thresholdPos = 2;

    /**
     * The size of the page just added, as computed in initChatListView.
     */
    private int currentPos = 0;

    private boolean clickGroupInfo = false;
}
