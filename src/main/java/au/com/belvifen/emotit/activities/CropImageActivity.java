/*
 * Shows a picture in a crop view and, when the user taps Crop, writes the cropped area back over
 * the picture's file and returns that path to the caller as EXTRA_PHOTO_PATH. The path arrives in
 * the starting intent; plain file paths are decoded straight into the view, while paths with the
 * Google content prefix are first fetched through ImageLoader, saved as a new local JPEG and then
 * shown like a local file. The Cancel and Crop buttons get their listeners only after an image has
 * been shown, so until then they do nothing.
 */
package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.EmotItButton;
import au.com.evrevex.media.MediaScannerPhoto;
import au.com.evrevex.utils.FileHelper;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CropImageActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = "CropImageActivity";

    public static final String EXTRA_PHOTO_PATH = "extraPhotoPath";

    private CropImageView mCropImageView;
    private String _photoPath;
    private File _photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_crop_image);

        // A missing or empty path makes the screen throw rather than show an empty crop view.
        if (!getIntent().hasExtra(EXTRA_PHOTO_PATH)) {
            throw new RuntimeException("extraPhotoPath not set");
        }

        _photoPath = getIntent().getStringExtra(EXTRA_PHOTO_PATH);

        if (_photoPath.isEmpty()) {
            throw new RuntimeException("extraPhotoPath cannot be empty");
        }

        mCropImageView = (CropImageView) findViewById(R.id.cropImageView);

        // Only this content prefix is fetched; any other string, including a content path from
        // elsewhere, is treated as a file path.
        if (!_photoPath.startsWith("content://com.google.android")) {
            loadImage(_photoPath);
        } else {
            loadImageFromCloud(_photoPath);
        }
    }

    private void loadImageFromCloud(String photoPath) {

        // A path without an embedded web address is loaded as the content path it is.
        int startPosition = photoPath.indexOf("http");
        // For a path whose tail is a web address, everything before "http" is dropped and the rest
        // is URL-decoded, e.g. "%3A%2F%2F" turns back into "://".
        String path = startPosition < 0 ? photoPath : photoPath.substring(startPosition);

        try {
            String decodedPath = startPosition < 0 ? path : URLDecoder.decode(path, "UTF-8");


            ImageLoader.getInstance().loadImage(decodedPath, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    Helper.showToast(CropImageActivity.this, "Please wait...");
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Helper.showToast(CropImageActivity.this,
                            "The image you selected could not be loaded.");
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {

                    // Copy image to location.
                    _photoFile = Helper.createNewFile(".jpg");

                    try {
                        // Saved at the app's configured JPEG quality; only a reported success
                        // switches _photoPath to the copy, so a later crop writes to this local
                        // file and not to the content path.
                        boolean saved = FileHelper.saveBitmapToFile(_photoFile, bitmap,
                                Bitmap.CompressFormat.JPEG, EmotItSettings.IMAGE_COMPRESSION);

                        if (saved) {
                            new MediaScannerPhoto(
                                    CropImageActivity.this, Uri.fromFile(_photoFile));
                            _photoPath = _photoFile.getAbsolutePath();

                            loadImage(_photoPath);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Helper.showToast(CropImageActivity.this,
                                "The image you selected could not be loaded.");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Helper.showToast(CropImageActivity.this,
                                "The image you selected could not be loaded.");
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // Nothing..
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Helper.showToast(CropImageActivity.this,
                    "The image you selected could not be loaded.");
        }
    }

    private void loadImage(String photoPath) {
        try {
            mCropImageView.setImageBitmap(scaleBitmap("file://" + photoPath));
            // Buttons are wired only after the bitmap is set; if the file is missing, the
            // exception is logged and the buttons stay unwired.
            initButtons();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initButtons() {
        ((EmotItButton) findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((EmotItButton) findViewById(R.id.buttonCrop)).setOnClickListener(this);
    }

    /**
     * Decodes in two passes: the first reads only the image's size, the second loads pixels with
     * the sample size ChatActivity.calculateInSampleSize derives from that size and
     * MAX_IMAGE_RESOLUTION.
     */
    private Bitmap scaleBitmap(String filename) throws FileNotFoundException {
        int targetWidth = EmotItSettings.MAX_IMAGE_RESOLUTION;
        int targetHeight = EmotItSettings.MAX_IMAGE_RESOLUTION;

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        // Get the dimensions of the image file
        // Decode just the boundaries
        // (This will be super fast while taking very little memory)
        bmOptions.inJustDecodeBounds = true;

        // Decode just the dimensions
        BitmapFactory.decodeFile(ImageDownloader.Scheme.FILE.crop(filename), bmOptions);

        // Determine how much to scale down the image
        bmOptions.inSampleSize = ChatActivity.calculateInSampleSize(
                bmOptions, targetWidth, targetHeight);
        // Must be reset, or the second decode would again return only the bounds and no pixels.
        bmOptions.inJustDecodeBounds = false;

        // Caching is off because the bitmap is shown once; RGB_565 takes two bytes a pixel instead
        // of four, and EXIF orientation is applied so rotated photos appear upright.
        return ImageLoader
                .getInstance()
                .loadImageSync(
                        filename,
                        new DisplayImageOptions.Builder()
                                .cacheInMemory(false)
                                .cacheOnDisk(false)
                                .decodingOptions(bmOptions)
                                .bitmapConfig(Bitmap.Config.RGB_565)
                                .considerExifParams(true)
                                .build()
                );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCancel:
                finish();
                break;

            case R.id.buttonCrop:
                // _photoPath is used rather than the intent extra because a fetched image has by
                // now been replaced by its local copy.
                saveCroppedImage(_photoPath);
                break;
        }
    }

    private void saveCroppedImage(String photoPath) {
        File f = new File(photoPath);

        try {
            // The cropped bitmap overwrites the file at photoPath at quality 100 and the same path
            // goes back to the caller; if writing fails, the error is only logged and the screen
            // stays open.
            FileHelper.saveBitmapToFile(f, mCropImageView.getCroppedImage(),
                    Bitmap.CompressFormat.JPEG, 100);

            Intent intent = new Intent();
            intent.putExtra(EXTRA_PHOTO_PATH, photoPath);
            setResult(RESULT_OK, intent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
