/*
 * Displays one image, from the URL passed in EXTRA_IMAGE_URL, in a zoomable view, and lets the
 * user save it as a JPEG. onResume starts the load once per instance after authentication passes,
 * and the loader's completion callback keeps the decoded bitmap. The save menu action writes that
 * bitmap to a new file and passes the file to the media scanner, so saving works only after the
 * load has finished.
 */
package au.com.belvifen.emotit.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.extensions.TouchImageView;
import au.com.evrevex.media.MediaScannerPhoto;
import au.com.evrevex.utils.FileHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ImageViewerActivity extends BaseActivity {

    private static final String LOG_TAG = "ImageViewerActivity";
    public static final String EXTRA_IMAGE_URL = "extraImageURL";

    /**
     * Bitmap from a successful load, read by onSaveSelect.
     */
    private Bitmap _loadedImage;
    /**
     * Keeps onResume from starting the load again on later resumes.
     */
    private boolean _isInited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (authOK && !_isInited) {

            // Caches the image in memory and on disk and applies its EXIF orientation, so
            // reopening the same URL can be served from cache and shows the image upright.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .considerExifParams(true)
                    .build();

            ImageLoader.getInstance().displayImage(getIntent().getStringExtra(EXTRA_IMAGE_URL),
                                                   (TouchImageView) findViewById(R.id.touchImageView1),
                                                   options,
                                                   new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(final String imageURL, final View view) {

                }

                @Override
                public void onLoadingFailed(final String imageURL, final View view, final FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(final String imageURL, final View view, final Bitmap loadedImage) {
                    // _loadedImage is set only when loading succeeds. Until then it stays null,
                    // and onSaveSelect saves nothing.
                    _loadedImage = loadedImage;
                }

                @Override
                public void onLoadingCancelled(final String imageURL, final View view) {

                }

            });

            _isInited = true;
        }
    }

    @Override
    void onGetJSONException(final String webServiceAction, final String error) {

    }

    @Override
    void updateUIStatus(final String status) {

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_contacts_selectable_activity, menu);
        return true;
    }

    /**
     * Only the save item is handled here; any other item goes to the superclass, whose answer is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {

            case R.id.actionSave:
                onSaveSelect();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    private void onSaveSelect() {

        // Until the image has loaded there is nothing to save, and no file is made.
        if (_loadedImage == null) {
            Helper.showToast(this, "Could not save the image.");
            return;
        }

        File photoFile = Helper.createNewFile(".jpg");

        try {

            // Compresses with the app-wide quality value EmotItSettings.IMAGE_COMPRESSION.
            FileHelper.saveBitmapToFile(photoFile, _loadedImage, Bitmap.CompressFormat.JPEG, EmotItSettings.IMAGE_COMPRESSION);

            // Make the saved photo show up in the gallery.
            new MediaScannerPhoto(this, Uri.fromFile(photoFile));

            Helper.showToast(this, "Image successfully saved.");

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Helper.showToast(this, "Could not save the image.");
        } catch (IOException e) {
            e.printStackTrace();
            Helper.showToast(this, "Could not save the image.");
        }

    }
}
