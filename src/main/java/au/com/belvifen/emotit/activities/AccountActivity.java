/*
 * Shows the signed-in user's email, phone and display picture, and lets them change the picture or
 * email. A new picture comes from the camera or the gallery and always goes through
 * CropImageActivity. On its result the file is processed, shown and uploaded. Gallery images that
 * are not Google Photos URIs are first copied to a local jpg by ImageCopyTask. The shared
 * _photoFile links these steps, and it survives recreation through the saved-instance bundle.
 * Upload results and email-change broadcasts arrive through two receivers that onResume registers
 * and onPause unregisters.
 */
package au.com.belvifen.emotit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.listeners.AddDisplayPictureDialogListener;
import au.com.belvifen.emotit.receivers.BaseBroadcastReceiver;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.exceptions.SaveFileException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.ImageCopyTaskListener;
import au.com.evrevex.tasks.ImageCopyTask;
import au.com.evrevex.utils.BitmapHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Account screen: shows the stored email, phone and display picture, and lets the user replace the
 * picture through camera or gallery, then crop, then upload. Helper.REQUEST_CAMERA_PHOTO and
 * REQUEST_GALLERY_PHOTO are handled in onActivityResult, so the codes here must not reuse them.
 */
public class AccountActivity extends BaseActivity implements View.OnClickListener, AddDisplayPictureDialogListener,
      ImageCopyTaskListener {

   private static final String LOG_TAG = "AccountActivity";
   /**
    * Request codes 901 and 902 must differ from Helper.REQUEST_CAMERA_PHOTO and
    * REQUEST_GALLERY_PHOTO, because onActivityResult tells all four apart by value alone.
    */
   private static final int REQUEST_CROP_PHOTO = 901, REQUEST_UPDATE_EMAIL = 902;
   private TextView _emailTextView;
   /**
    * Holds the current picture across camera, copy, crop and upload. It is overwritten at each
    * step, so the crop result falls back to whatever was stored last.
    */
   private File _photoFile;
   /**
    * Handles the change email broadcast
    */
   private final BaseBroadcastReceiver _changeEmailBroadcastReceiver = new BaseBroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         super.onReceive(context, intent);
         // Broadcasts without a "data" extra are ignored. On success the text is read again from
         // Helper.getEmail, not from the broadcast payload.
         if (intent.hasExtra("data")) {
            try {
               JSONArray ja = new JSONArray(intent.getStringExtra("data"));
               if (GetJSONHelper.isSuccessful(ja)) {
                  _emailTextView.setText(Helper.getEmail(AccountActivity.this));
                  Helper.showToast(AccountActivity.this, "Email updated successfully.");
               } else {
                  Helper.showToast(AccountActivity.this, GetJSONHelper.getError(ja));
               }
            }
            catch (JSONException e) {
               e.printStackTrace();
               Helper.showToast(AccountActivity.this, "An unexpected error occurred.");
            }
         }
      }
   };
   /**
    * Makes the view lookups and listener setup in onResume run once, and only after a resume where
    * authOK was true.
    */
   private boolean _isInited = false;
   /**
    * Made visible while the stored picture loads and during an upload. The image-loader and upload
    * callbacks hide it again.
    */
   private SmoothProgressBar _progressBar;
   /**
    * Handles the result for editProfilePicture()
    */
   private final AbstractUploadServiceReceiver _uploadReceiver = new AbstractUploadServiceReceiver() {
      @Override
      public void onError(final String uploadId, final Exception exception) {
         ELog.e(LOG_TAG, "Error in upload with ID: " + uploadId + ". " + exception.getLocalizedMessage());
         exception.printStackTrace();
         Helper.showToast(AccountActivity.this, exception.getMessage());
         _progressBar.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onCompleted(final String uploadId, final int serverResponseCode,
                              final String serverResponseMessage) {
         // Hidden before parsing the response, so the bar also disappears when parsing throws.
         _progressBar.setVisibility(View.INVISIBLE);
         try {
            if (GetJSONHelper.isSuccessful(serverResponseMessage)) {
               Helper.showToast(AccountActivity.this, "Your profile picture has been updated");
               // Saves the server's result object as the new profile picture. RESULT_OK tells the
               // caller the picture changed.
               DisplayPictureActivity.saveToPreferences(AccountActivity.this,
                                                        GetJSONHelper.getResultJSONObject(serverResponseMessage));
               AccountActivity.this.setResult(RESULT_OK);
            } else {
               Helper.showToast(AccountActivity.this,
                                GetJSONHelper.getError(serverResponseMessage));
            }
         }
         catch (NullPointerException e) {
            // A missing or malformed response can surface as a NullPointerException from the JSON
            // helpers. It is reported like a JSONException.
            e.printStackTrace();
            Helper.showToast(AccountActivity.this, "An unexpected error occurred.");
         }
         catch (JSONException e) {
            e.printStackTrace();
            Helper.showToast(AccountActivity.this, "An unexpected error occurred.");
         }

      }

      @Override
      public void onProgress(final String uploadId, final int progress) {
         ELog.i(LOG_TAG, "The progress of the upload with ID " + uploadId + " is: " + progress);
      }
   };

   @Override
   public void onChooseExistingClick() {
      Helper.onChooseExistingClick(this);
   }

   @Override
   public void onClick(View view) {

      // frameLayout1 wraps the display picture. Tapping it opens the add-picture choice, which
      // calls back into onTakePhotoClick or onChooseExistingClick.
      switch (view.getId()) {
         case R.id.frameLayout1:
            Helper.onAddNewDisplayPictureClick(this);
            break;
        case R.id.buttonUpdatePassword:
               onUpdatePasswordClick();
            break;
         case R.id.buttonUpdateEmailAddress:
               onUpdateEmailAddressClick();
            break;
         default:
            break;
      }
   }

   private void onUpdatePasswordClick() {
         Intent intent = new Intent(this, UpdatePasswordActivity.class);
         this.startActivity(intent);
   }

   private void onUpdateEmailAddressClick() {
         Intent intent = new Intent(this, UpdateEmailActivity.class);
         // The result is handled under REQUEST_UPDATE_EMAIL, which reloads the email text when the
         // update screen returns RESULT_OK.
         this.startActivityForResult(intent, REQUEST_UPDATE_EMAIL);
   }

   @Override
   public void onCopyImageComplete(File newFile) {
      // The copied file becomes _photoFile, so a crop result without a path extra still points at
      // this copy.
      _photoFile = newFile;
      gotoCropImageActivity(_photoFile);
   }

   @Override
   public void onCopyImageFailed(SaveFileException exception) {
      exception.printStackTrace();
      // The copy failed, so no crop screen starts and the shown picture stays unchanged.
      Helper.showToast(this, exception.getMessage());
   }

   @Override
   public void onTakePhotoClick() {
      // The file is created before the camera starts, so its result can pass the same file to
      // the crop screen.
      _photoFile = Helper.createNewFile(".jpg");
      // The camera result comes back as Helper.REQUEST_CAMERA_PHOTO and is handled in
      // onActivityResult.
      Helper.onTakePhotoClick(this, _photoFile);
   }

   /**
    * Sends the profile picture to the server.
    */
   private void editProfilePicture(File photo) {
      // The bar stays visible until _uploadReceiver gets onError or onCompleted.
      _progressBar.setVisibility(View.VISIBLE);
      Helper.editProfilePicture(this, photo);
   }

   private void handleNewDisplayPicture(Intent data) {
      // The crop screen may send back a different path. Without the extra, the previous _photoFile
      // is processed.
      if (data.hasExtra("extraPhotoPath")) {
         _photoFile = new File(data.getStringExtra("extraPhotoPath"));
      }
      // Processing runs first, so the preview and the upload both use the processed file.
      Helper.chopCompressAndScan(this, _photoFile);
      ImageView iv = (ImageView) findViewById(R.id.imageViewDisplayPicture);
      int radius = getResources().getDimensionPixelSize(R.dimen.radius_display_picture_large);
      Helper.loadDisplayPicture(this, iv, _photoFile, radius);
      editProfilePicture(_photoFile);
   }

   /**
    * Handles result returned from external applications and new Intents
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Any result other than RESULT_OK, such as a cancel, is dropped, and _photoFile keeps its
      // last value.
      if (resultCode == RESULT_OK) {
         if (requestCode == Helper.REQUEST_CAMERA_PHOTO) {
            gotoCropImageActivity(_photoFile);
         } else if (requestCode == Helper.REQUEST_GALLERY_PHOTO) {
            final Uri source = data.getData();
            if (source.toString().startsWith("content://com.google.android")) {
               //choose from Google Photos...
               gotoCropImageActivity(data.getData());
            } else {
               //choose from 3rd party apps...
               new ImageCopyTask(this, this, data.getData(), Helper.createNewFile(".jpg")).execute();
            }

         } else if (requestCode == REQUEST_CROP_PHOTO) {
            handleNewDisplayPicture(data);
         } else if (requestCode == REQUEST_UPDATE_EMAIL) {
            _emailTextView.setText(Helper.getEmail(this));
         }
      }
   }

   /**
    * Passes the URI representing the photo to the crop screen.
    */
   private void gotoCropImageActivity(Uri uri) {
      Intent intent = new Intent(this, CropImageActivity.class);
      // Both overloads use the "extraPhotoPath" key. The crop screen gets either a URI string or
      // an absolute file path under the same name.
      intent.putExtra("extraPhotoPath", uri.toString());
      startActivityForResult(intent, REQUEST_CROP_PHOTO);
   }

   /**
    * Passes the photo file path to the crop screen.
    */
   private void gotoCropImageActivity(File photoFile) {
      Intent intent = new Intent(this, CropImageActivity.class);
      intent.putExtra("extraPhotoPath", photoFile.getAbsolutePath());
      startActivityForResult(intent, REQUEST_CROP_PHOTO);
   }

   @Override
   protected void onCreate(final Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_account_revamped);
      // RESULT_OK is set as the default result from the start, before any picture change.
      setResult(RESULT_OK);
      // Android may recreate this screen while the camera is in front.
      if (savedInstanceState != null) {
         // The camera may still write to this file after recreation. The REQUEST_CAMERA_PHOTO
         // branch crops it only if it has been restored here.
         _photoFile = (File) savedInstanceState.getSerializable("photoFile");
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // File is Serializable, so the path survives process or activity recreation.
      outState.putSerializable("photoFile", _photoFile);
   }
   @Override
   protected void onPause() {
      super.onPause();
      //---unregister receivers for upload and edit email---
      _uploadReceiver.unregister(this);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(_changeEmailBroadcastReceiver);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // authOK was recomputed by super.onResume just before this, so a logged-out or unverified
      // user skips setup.
      if (authOK && !_isInited) {
         _progressBar = (SmoothProgressBar) findViewById(R.id.smoothProgressBar1);
         _emailTextView = (TextView) findViewById(R.id.textViewEmail);
         _emailTextView.setText(Helper.getEmail(this));
         ((TextView) findViewById(R.id.textViewPhone)).setText(Helper.getUserPhoneNumber(this));

         final String pp = Helper.getProfilePicture(this);
         try {
            // Only a valid URL is loaded. Otherwise the layout's default image stays. A
            // VLException from the check is only logged.
            if (Validations.isValidURL(pp)) { //valid url
               _progressBar.setVisibility(View.VISIBLE);
               final ImageView iv = (ImageView) findViewById(R.id.imageViewDisplayPicture);
               ImageLoader.getInstance().displayImage(pp, iv, new ImageLoadingListener() {
                  @Override
                  public void onLoadingStarted(String imageUri, View view) {
                  }

                  @Override
                  public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                     _progressBar.setVisibility(View.INVISIBLE);
                  }

                  @Override
                  public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                     _progressBar.setVisibility(View.INVISIBLE);
                     // The loaded image is rounded with radius_group_pic. A freshly cropped
                     // picture uses radius_display_picture_large in handleNewDisplayPicture.
                     iv.setImageBitmap(BitmapHelper.roundBitmap(loadedImage, getResources().getDimensionPixelSize(R.dimen.radius_group_pic)));
                  }

                  @Override
                  public void onLoadingCancelled(String imageUri, View view) {
                  }
               });
            }
         }
         catch (VLException e) {
            e.printStackTrace();
         }
         ((FrameLayout) findViewById(R.id.frameLayout1)).setOnClickListener(this);
         ((Button) findViewById(R.id.buttonUpdateEmailAddress)).setOnClickListener(this);
         ((Button) findViewById(R.id.buttonUpdatePassword)).setOnClickListener(this);

         // Set only after all listeners are attached, so a later resume does not repeat the
         // lookups.
         _isInited = true;
      }
      //---register receivers for upload and edit email
      _uploadReceiver.register(this);
      LocalBroadcastManager.getInstance(this).registerReceiver(_changeEmailBroadcastReceiver,
                                                               new IntentFilter("actionChangeEmail"));

   }

   /**
    * Left empty, so JSON errors reported through BaseActivity have no effect on this screen.
    */
   @Override
   void onGetJSONException(final String webServiceAction, final String errorMessage) {

   }

   /**
    * Left empty, so status messages from BaseActivity's contract do not change this screen's
    * views.
    */
   @Override
   void updateUIStatus(String errorMessage) {

   }
}
