/*
 * Lets a new user set a profile picture before moving on to IntroActivity. A picture comes from
 * the camera into _cameraFile or from the gallery through ImageCopyTask; both routes set
 * _photoFile and send it to CropImageActivity, which writes the crop back into that file. Tapping
 * Next uploads it through Helper.editProfilePicture, and _uploadReceiver, active between onResume
 * and onPause, stores the returned picture values in preferences and opens IntroActivity. With no
 * picture, Next skips the upload and opens IntroActivity with the same first-visit flag. Both file
 * fields are saved in the instance state so the flow survives recreation.
 */
package au.com.belvifen.emotit.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.belvifen.emotit.listeners.AddDisplayPictureDialogListener;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.exceptions.SaveFileException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.ImageCopyTaskListener;
import au.com.evrevex.tasks.ImageCopyTask;
import au.com.evrevex.utils.ActivityHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayPictureActivity extends BaseActivity implements View.OnClickListener,
        AddDisplayPictureDialogListener, ImageCopyTaskListener {

    private static final String LOG_TAG = "DisplayPictureActivity";
    /**
     * Lets onActivityResult tell the crop screen's result apart from the camera and gallery codes
     * defined in Helper.
     */
    private static final int REQUEST_CROP_PHOTO = 901;

    /**
     * The picture Next will upload; while it is null, Next goes straight to IntroActivity.
     */
    private File _photoFile;

    /**
     * The camera's destination. It becomes _photoFile only when the camera returns a picture.
     */
    private File _cameraFile;

    /**
     * The Next button.
     */
    private EmotItButton _nextButton;

    /**
     * Limits view lookup and listener setup to the first resume on which authOK is true.
     */
    private boolean _isInited;

    @Override
    public void onChooseExistingClick() {
        Helper.onChooseExistingClick(this);
    }

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.imageButtonAddNewDisplayPicture:
                Helper.onAddNewDisplayPictureClick(this);
                break;
            case R.id.buttonNext:
                onNextClick();
                break;
        }
    }

    @Override
    public void onCopyImageComplete(File result) {
        _photoFile = result;

        // result should be the file that was created locally at the disk/name specified in this
        // activity as these are the parameters we passed to the task.
        gotoCropImageActivity(_photoFile);
    }

    @Override
    public void onCopyImageFailed(SaveFileException e) {
        // A failed copy leaves _photoFile as it was and only shows the error message.
        e.printStackTrace();
        Helper.showToast(DisplayPictureActivity.this, e.getMessage());
    }

    @Override
    public void onTakePhotoClick() {
        // The file is created before the camera opens so the camera has a destination. The result
        // handler makes it _photoFile and crops it.
        _cameraFile = Helper.createNewFile(".jpg");
        Helper.onTakePhotoClick(this, _cameraFile);
    }

    @Override
    void updateUIStatus(String errorMessage) {

    }

    private void editProfilePicture(File f) throws UnsupportedEncodingException {
        // The button and progress bar turn busy before the upload starts; _uploadReceiver hides
        // the bar on any reply and restores the button on failure.
        _nextButton.getBusy("Please wait...");
        ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1)).setVisibility(View.VISIBLE);
        Helper.editProfilePicture(this, f);
    }

    private void handleNewDisplayPicture() {

        // Runs each time a crop returns; _photoFile already holds the cropped image because
        // CropImageActivity wrote it back to the same path, so the returned extra is not read.
        Helper.chopCompressAndScan(this, _photoFile);

        ImageView iv = (ImageView) findViewById(R.id.imageViewDisplayPicture);
        int iconRadius = getResources().getDimensionPixelSize(R.dimen.radius_display_picture_large);

        Helper.loadDisplayPicture(this, iv, _photoFile, iconRadius);
    }

    private void onNextClick() {

        // If the user taps this button and there is no photo file, just continue into the app.
        if (_photoFile != null) {
            try {
                editProfilePicture(_photoFile);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            try {

                Bundle b = new Bundle();
                // The same flag is set on the upload's success path, so both ways out reach
                // IntroActivity alike.
                b.putBoolean("extraFirstVisit", true);
                ActivityHelper.clearStackAndStart(
                        DisplayPictureActivity.this, IntroActivity.class, b);
            } catch (EMLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled camera, gallery or crop leaves
        // _photoFile unchanged; super is not called here.
        if (resultCode == RESULT_OK) {
            if (requestCode == Helper.REQUEST_CAMERA_PHOTO) {
                // The camera's file becomes the picture only after a successful return.
                _photoFile = _cameraFile;
                gotoCropImageActivity(_photoFile);
            }
            else if (requestCode == Helper.REQUEST_GALLERY_PHOTO) {
                // Copy the picked gallery image into a new local file.
                ImageCopyTask imageCopyTask = new ImageCopyTask(
                        DisplayPictureActivity.this,
                        DisplayPictureActivity.this,
                        data.getData(),
                        Helper.createNewFile(".jpg"));
                // The copy runs as a task with this screen as its listener; onCopyImageComplete or
                // onCopyImageFailed takes over from there.
                imageCopyTask.execute();
            }
            else if (requestCode == REQUEST_CROP_PHOTO) {
                handleNewDisplayPicture();
            }
        }
    }

    private void gotoCropImageActivity(File file) {
        Intent i = new Intent(this, CropImageActivity.class);
        // The absolute path is passed so CropImageActivity reads it as a local file and overwrites
        // it with the crop.
        i.putExtra(CropImageActivity.EXTRA_PHOTO_PATH, file.getAbsolutePath());
        startActivityForResult(i, REQUEST_CROP_PHOTO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_display_picture);
        // Android may recreate this screen while the camera or crop screen is in front.
        if (savedInstanceState != null) {
            // Restoring both files lets a camera or crop result that arrives after recreation
            // still find its file; File is Serializable, which putSerializable needs.
            _photoFile = (File) savedInstanceState.getSerializable("photoFile");
            _cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photoFile", _photoFile);
        outState.putSerializable("cameraFile", _cameraFile);
    }

    @Override
    protected void onPause() {
        super.onPause();
        _uploadReceiver.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (authOK && !_isInited) {
            ImageButton addDisplayPicture = (ImageButton) findViewById(R.id.imageButtonAddNewDisplayPicture);
            addDisplayPicture.setOnClickListener(this);

            _nextButton = (EmotItButton) findViewById(R.id.buttonNext);
            _nextButton.setOnClickListener(this);

            _isInited = true;
        }

        // Registered on every resume and removed in onPause, so upload replies reach this screen
        // only while it is in front.
        _uploadReceiver.register(this);
    }

    private final AbstractUploadServiceReceiver _uploadReceiver =
            new AbstractUploadServiceReceiver() {
                @Override
                public void onCompleted(String uploadId, int serverResponseCode,
                        String serverResponseMessage) {

                    ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                            .setVisibility(View.INVISIBLE);
                    // The progress bar is hidden before the reply is examined, whatever it holds.
                    try {
                        if (GetJSONHelper.isSuccessful(serverResponseMessage)) {

                            Helper.showToast(DisplayPictureActivity.this,
                                    "Your profile picture has been updated");

                            // Store this in prefs for later.
                            saveToPreferences(
                                    DisplayPictureActivity.this,
                                    GetJSONHelper.getResultJSONObject(serverResponseMessage));

                            Bundle b = new Bundle();
                            b.putBoolean("extraFirstVisit", true);
                            ActivityHelper.clearStackAndStart(
                                    DisplayPictureActivity.this, IntroActivity.class, b);

                        } else {
                            // A rejected upload restores the Next button and shows the server's
                            // error text, so the user can try again.
                            _nextButton.getLazy();
                            Helper.showToast(DisplayPictureActivity.this,
                                    GetJSONHelper.getError(serverResponseMessage));
                        }
                    } catch (NullPointerException e) {
                        // A null or malformed reply restores the button and shows a generic
                        // message.
                        e.printStackTrace();
                        _nextButton.getLazy();
                        Helper.showToast(DisplayPictureActivity.this, "An unexpected error occurred.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        _nextButton.getLazy();
                        Helper.showToast(DisplayPictureActivity.this, "An unexpected error occurred.");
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

                    Helper.showToast(DisplayPictureActivity.this, exception.getMessage());
                    // Transport errors reset both widgets and show the exception's own message.
                    _nextButton.getLazy();
                    ((SmoothProgressBar) findViewById(R.id.smoothProgressBar1))
                            .setVisibility(View.INVISIBLE);
                }

                @Override
                public void onProgress(String uploadId, int progress) {
                    ELog.i(LOG_TAG,
                            "The progress of the upload with ID "
                                    + uploadId + " is: " + progress);
                }
            };

    /**
     * Public and static, so the upload result can be stored without an instance of this screen.
     * Each value is read from the result under a field name kept in string resources and written
     * under a fixed preference key.
     */
    public static void saveToPreferences(Context c, JSONObject resultJSONObject) {

        // Write values to disk
        SharedPreferences sp = Helper.getPreferences(c);

        SharedPreferences.Editor spe = sp.edit();

        try {
            // If the first field is missing, JSONException skips both writes; if only the second
            // is missing, the first value is still stored.
            spe.putString("profile_picture",
                    resultJSONObject.getString(
                            c.getString(R.string.wsp_profile_picture)));

            spe.putString("profile_picture_thumb",
                    resultJSONObject.getString(
                            c.getString(R.string.wsp_thumb_profile_picture)));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        spe.apply();
    }
}
