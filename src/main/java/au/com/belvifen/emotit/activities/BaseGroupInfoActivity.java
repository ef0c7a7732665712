/*
 * Handles the group picture and the participant list for group screens. A picture comes either
 * from the camera, which writes straight into photoFile, or from the gallery, whose Uri
 * ImageCopyTask copies into a new file that onCopyImageComplete stores in photoFile. Both paths go
 * to CropImageActivity, and the crop result loads photoFile rounded into the view. The TAG field
 * then decides whether that picture is uploaded with the group's id, name and member list.
 * Participant changes go through ParticipantsAdapter. When groupInfo is set, each change also
 * starts EditGroupMessageInfoService. photoFile, groupInfo and conversationID are shared by these
 * callbacks, so they must be set before the steps that read them.
 */
package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ContactSuggestionsAdapter;
import au.com.belvifen.emotit.adapters.ParticipantsAdapter;
import au.com.belvifen.emotit.dialogs.AddDisplayPictureOptionsDialog;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.listeners.AddDisplayPictureDialogListener;
import au.com.belvifen.emotit.listeners.ParticipantsAdapterListener;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.GroupInfo;
import au.com.belvifen.emotit.services.EditGroupMessageInfoService;
import au.com.evrevex.exceptions.SaveFileException;
import au.com.evrevex.interfaces.ImageCopyTaskListener;
import au.com.evrevex.media.MediaScannerPhoto;
import au.com.evrevex.tasks.ImageCopyTask;
import au.com.evrevex.utils.BitmapHelper;
import au.com.evrevex.utils.DeviceHelper;

import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class BaseGroupInfoActivity extends BaseActivity implements AddDisplayPictureDialogListener, ImageCopyTaskListener, ParticipantsAdapterListener {

	/**
	 * Request codes let onActivityResult tell the camera, gallery and crop results apart;
	 * REQUEST_PARTICIPANTS is protected because this class's onActivityResult does not handle it.
	 */
	private static final int REQUEST_GALLERY_PHOTO = 802;
	private static final int REQUEST_CAMERA_PHOTO = 801;
	protected static final int REQUEST_PARTICIPANTS = 803;
	private static final int REQUEST_CROP_PHOTO = 901;
	private static final int PARTICIPANTS_MIN = 1;
	/**
	 * loadImage compares this against fixed activity names to choose whether to upload, so a
	 * subclass must overwrite it with one of those names.
	 */
	protected String TAG="BaseGroupInfoActivity";
	/**
	 * Set before the camera starts or after a gallery copy finishes, then read again when the crop
	 * result returns.
	 */
	protected File photoFile;
	protected GroupInfo groupInfo;
	/**
	 * Created lazily by removeParticipant and only appended to in this class.
	 */
	protected ArrayList<Contact> removedContacts;
	protected ParticipantsAdapter participantsAdapter;
	protected ImageView groupPicImageView;
	protected ListView participantsListView;
	protected long conversationID;
	
	@Override
	public void onChooseExistingClick() {
	    // The picked item's Uri arrives in onActivityResult, which copies it to a local file
	    // before cropping.
	    Intent ImageGalleryIntent = new Intent(Intent.ACTION_PICK);
	    ImageGalleryIntent.setType("image/*");
	    startActivityForResult(ImageGalleryIntent, REQUEST_GALLERY_PHOTO);    
	}

	@Override
	public void onCopyImageComplete(File file) {
		new MediaScannerPhoto(this, Uri.fromFile(file));
    	// Storing the copy here is what lets the later crop result load the same file through
    	// photoFile.
    	photoFile = file;
    	gotoCropImageActivity(photoFile);
	}

	@Override
	public void onCopyImageFailed(SaveFileException e) {
		e.printStackTrace();
		Helper.showToast(this, e.getMessage());
	}

	@Override
	public void onRemoveParticipant(Contact contact) {
		removeParticipant(contact);		
	}
	
	@Override
	public void onTakePhotoClick() {
		// The file must exist before launch because EXTRA_OUTPUT tells the camera where to write;
		// the camera result's data is not read, only photoFile.
		photoFile = Helper.createNewFile(".jpg");
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		startActivityForResult(takePictureIntent, REQUEST_CAMERA_PHOTO);

	}

	/**
	 * Decodes the file, rounds it with the radius_group_pic dimension and shows it. Any failure in
	 * decoding, resource lookup or upload ends in the same generic toast rather than propagating.
	 */
	private void loadImage(File imageFile) throws EmotItException{
		try {
			Bitmap bitmap = BitmapHelper.imageFileToBitmap(imageFile);
			int dpRadius = getResources().getDimensionPixelSize(R.dimen.radius_group_pic);
			bitmap = BitmapHelper.roundBitmap(bitmap, dpRadius);
	        ImageView imageView = (ImageView) findViewById(R.id.imageViewGroupPicture);
	        imageView.setImageBitmap(bitmap);
	        
	        // For example, "GroupInfoActivity" shows and uploads the picture, while
	        // "CreateGroupChatActivity" only shows it.
	        if(TAG.equals("BaseGroupInfoActivity")){
	        	throw new EmotItException("TAG not set by child activity");
	        }else if(TAG.equals("CreateGroupChatActivity")){
	        	// no upload from this activity
	        }else if(TAG.equals("GroupInfoActivity")){
	        	 uploadGroupPicture(imageFile);
	        }else{
	        	throw new EmotItException("failed to indentify child activity tag");
	        }
	        
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Helper.showToast(this, "An unexpected error occurred.");			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Helper.showToast(this, "An unexpected error occurred.");			
		}	catch (Resources.NotFoundException e) {
				e.printStackTrace();
				Helper.showToast(this, "An unexpected error occurred.");			
		}catch (Exception e) {
			e.printStackTrace();
			Helper.showToast(this, "An unexpected error occurred.");			
		}
	}
	
	/**
	 * Sends the whole group state (id, name, member IDs) with the picture, and the progress bar is
	 * shown first. A failure to start the upload hides it again and tells the user.
	 */
	private void uploadGroupPicture(File imageFile){

		final SmoothProgressBar progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
		progressBar.setVisibility(View.VISIBLE);
		
		// "editGroupMessageInfo" is passed both as the upload's id and as the action parameter.
		UploadRequest request = new UploadRequest(this, "editGroupMessageInfo", EmotItSettings.WEB_SERVICE_URL);
		request.addParameter(getString(R.string.wsp_access_token), Helper.getAccessToken(this));
		request.addParameter(getString(R.string.wsp_api_key), EmotItSettings.WEB_API_KEY);
		request.addParameter(getString(R.string.wsp_action), "editGroupMessageInfo");
		request.addParameter(getString(R.string.wsp_device_id), DeviceHelper.getAndroidID(this, Build.VERSION.SDK_INT));
		request.addParameter(getString(R.string.wsp_group_id), Long.toString(conversationID));
		request.addParameter(getString(R.string.wsp_group_name), groupInfo.getName());
		// Reads the member list from groupInfo, so groupInfo must be non-null whenever this runs.
		request.addParameter(getString(R.string.wsp_group_member_id_list), getMemberIDList(groupInfo.getParticipants()));
		// Sends the picture under the wsp_group_picture field, keeping the file's own name and
		// passing a null content type.
		request.addFileToUpload(imageFile.getPath(), getString(R.string.wsp_group_picture), imageFile.getName(), null);
		request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Profile picture is being uploaded",
				"Once the upload is done your profile picture will be available.",
				"Profile picture updated successfully", 
				"Profile picture could not be uploaded. Please try again.", true);

		try {
			UploadService.startUpload(request);
		} catch (Exception exc) {
			exc.printStackTrace();
			progressBar.setVisibility(View.INVISIBLE);
			Helper.showToast(this, "An unexpected error occurred.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Cancelled or failed results are ignored, and photoFile keeps whatever value it had.
	    if (resultCode == RESULT_OK) {
	    	if (requestCode == REQUEST_CAMERA_PHOTO) {
	    		gotoCropImageActivity(photoFile);
	    	} else if (requestCode == REQUEST_GALLERY_PHOTO) {
	    		(new ImageCopyTask(this, this, data.getData(), Helper.createNewFile(".jpg"))).execute();	    		
	    	} else if (requestCode == REQUEST_CROP_PHOTO) {
				try {
					// Loads from photoFile, the same path that was handed to CropImageActivity.
					loadImage(photoFile);
				} catch (EmotItException e) {
					// Only logged; loadImage already shows toasts for the failures it catches
					// itself.
					e.printStackTrace();
				}
			}
	    }
	}

	private void gotoCropImageActivity(File photoFile){
		   Intent intent = new Intent(BaseGroupInfoActivity.this,CropImageActivity.class);
		   intent.putExtra("extraPhotoPath", photoFile.getAbsolutePath());
		   startActivityForResult(intent, REQUEST_CROP_PHOTO);
	}

	/**
	 * Joins user IDs with commas and no trailing separator; IDs 5, 9 and 12 give "5,9,12", and an
	 * empty list gives "".
	 */
	protected String getMemberIDList(ArrayList<Contact> contacts){
		String memberIDs = "";
		for(int i=0, size = contacts.size(); i< size; i++){
			Contact c = contacts.get(i);
			memberIDs += c.userID;
			if(i < size-1) memberIDs += ",";
		}
		return memberIDs;
	}
	
	protected void initAddGroupPic(ImageView groupPicImageView){
		groupPicImageView.setOnClickListener(new View.OnClickListener() {
			 
        	@Override
            public void onClick(View v) {
               // This activity implements the dialog's listener interface, whose onTakePhotoClick
               // and onChooseExistingClick start the two picture paths.
               AddDisplayPictureOptionsDialog adpod = new AddDisplayPictureOptionsDialog();
               adpod.show(getFragmentManager(), "AddDisplayPictureOptionsDialog");
            }

        });
	}
	

	protected void initContactsAutoComplete(final AutoCompleteTextView enterContactNameAutoCompleteTextView){
		// Contacts are read once from the local source, and the source is closed before the
		// adapter is built.
		ContactsDataSource cds = new ContactsDataSource(this);
		cds.open();
		ArrayList<Contact> contacts = cds.readContacts();
		cds.close();
		
		// A null result shows a hint in textView1 instead of attaching suggestions.
		if(contacts!=null){
		ContactSuggestionsAdapter adapter = new ContactSuggestionsAdapter(this, R.layout.item_contact_suggestions_list, contacts);
		enterContactNameAutoCompleteTextView.setAdapter(adapter);
		enterContactNameAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact c = (Contact) parent.getItemAtPosition(position);
				// Clears the field after a pick so the next name can be typed.
				enterContactNameAutoCompleteTextView.setText("");
				addParticipant(c);
			}
		});
		}else{
			TextView textView1 = (TextView) findViewById(R.id.textView1);
			textView1.setText("It seems like you have no contacts who use Emot it. Try inviting some of your friends first.");
		}
	}
	protected void addParticipant(Contact contact){
		
		// The first participant creates the adapter in admin mode and attaches it without syncing;
		// later additions go through the existing adapter and sync only when groupInfo is set.
		if(participantsAdapter==null){
			ArrayList<Contact> participants = new ArrayList<Contact>();
			participants.add(contact);
			participantsAdapter =  new ParticipantsAdapter(this, true);
			participantsAdapter.setParticipants(participants);
			participantsListView.setAdapter(participantsAdapter);
			participantsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// Item clicks are deliberately a no-op.
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				}
		    });
		}else{
			participantsAdapter.addParticipant(contact);
			
			if(groupInfo!=null){
				final SmoothProgressBar progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
				progressBar.setVisibility(View.VISIBLE);
			
				Intent intent = new Intent(this, EditGroupMessageInfoService.class);
				intent.putExtra("extraGroupID", conversationID);
				// The synced member list comes from groupInfo's participants, not from the
				// adapter.
				intent.putExtra("extraGroupMemberIDList", getMemberIDList(groupInfo.getParticipants()));
				intent.putExtra("extraGroupName", groupInfo.getName());
				intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
				intent.putExtra("extraAction", "editGroupMessageInfo");
				intent.putExtra("extraAuthorizedOnly", true);
				intent.putExtra("extraForce", 0);
				startService(intent);
			}
		}
	}
	

	/**
	 * Returns false, with a toast, when no adapter exists or it holds fewer than PARTICIPANTS_MIN
	 * entries; with a count of 0 the toast reads "The minimum number of participants should be 1."
	 */
	protected boolean isValid() {
		boolean isValidParticipantsNumber = true;

		if(participantsAdapter!=null){
			int participantsCount = participantsAdapter.getCount();
			if (participantsCount < PARTICIPANTS_MIN) {
				Helper.showToast(this,String.format("The minimum number of participants should be %d.", PARTICIPANTS_MIN));
				isValidParticipantsNumber = false;
			} 
		}else{
			Helper.showToast(this,String.format("The minimum number of participants should be %d.", PARTICIPANTS_MIN));
			isValidParticipantsNumber = false;
		}

		return isValidParticipantsNumber;
	}

	protected boolean isValidGroupName(String name) {
		// Accepts every name, including empty ones.
		return true;
	}

	protected void populateParticipants(ListView lv, ArrayList<Contact> contacts, boolean isCurrentUserAdmin){

		// Replaces any existing adapter; isCurrentUserAdmin is passed to the adapter's
		// constructor.
		this.participantsAdapter =  new ParticipantsAdapter(this, isCurrentUserAdmin);
		participantsAdapter.setParticipants(contacts);
		lv.setAdapter(participantsAdapter);
		
	}
	protected void removeAllParticipants(){
		if(participantsAdapter!=null) participantsAdapter.removeAllParticipants();
	}
	protected void removeParticipant(Contact contact){
		
		if(removedContacts==null) removedContacts = new ArrayList<Contact>();
		
		// The contact is recorded in removedContacts before being removed from the adapter; a sync
		// follows only when groupInfo is set, as in addParticipant.
		removedContacts.add(contact);
		participantsAdapter.removeParticipant(contact);
		
		if(groupInfo!=null){
			
			final SmoothProgressBar progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
			progressBar.setVisibility(View.VISIBLE);
			
			Intent intent = new Intent(this, EditGroupMessageInfoService.class);
			intent.putExtra("extraGroupID", conversationID);
			intent.putExtra("extraGroupMemberIDList", getMemberIDList(groupInfo.getParticipants()));
			intent.putExtra("extraGroupName", groupInfo.getName());
			intent.putExtra("extraAccessToken", Helper.getAccessToken(this));
			intent.putExtra("extraAction", "editGroupMessageInfo");
			intent.putExtra("extraAuthorizedOnly", true);
			intent.putExtra("extraForce", 0);
			startService(intent);		
		}
	}
	
	protected void onAddParticipantsClick(){
		Intent intent = new Intent(BaseGroupInfoActivity.this, ContactsSelectableActivity.class);
		if(participantsAdapter!=null){
			ArrayList<Contact> contacts = participantsAdapter.getAllContacts();
			// The current participants go along as pre-selected contacts; the result comes back
			// under REQUEST_PARTICIPANTS.
			intent.putExtra("extraPreSelectedContacts", contacts);
			
		}
		startActivityForResult(intent, REQUEST_PARTICIPANTS);
	}
	
	  
	/**
	 * Empty implementations of BaseActivity's abstract hooks.
	 */
	@Override
	void onGetJSONException(String webServiceAction, String errorMessage){
		
	}
	
	@Override
	void updateUIStatus(String errorMessage){
		
	}
}
