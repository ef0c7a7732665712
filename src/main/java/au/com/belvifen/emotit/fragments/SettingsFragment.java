/*
 * Builds a settings screen with two tappable rows. The first opens the account screen for a
 * result, and the second opens the selection-type screen. After the screen is created, and again
 * when the account screen returns RESULT_OK, it loads the stored profile picture through
 * ImageLoader. It shows a progress bar during the load, hides it on success or failure, and sets a
 * rounded copy of the image. The progress bar is looked up before the first load because every
 * load uses it.
 */
package au.com.belvifen.emotit.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.AccountActivity;
import au.com.belvifen.emotit.activities.EmotItSelectionTypeActivity;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.utils.BitmapHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Matched in onActivityResult, so only a successful return from AccountActivity reloads the
     * picture.
     */
    private static final int REQUEST_ACCOUNT_SETTINGS = 901;
    private ProgressBar _progressBar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    
        actionBarComposeImageButton.setVisibility(View.INVISIBLE);
        actionBarLogoImageView.setVisibility(View.INVISIBLE);
        actionBarTitleTextView.setText("Settings");
    
        // linearLayout1 and linearLayout2 are the two rows that onClick tells apart by id.
        LinearLayout linearLayoutAccountSettings = (LinearLayout) getActivity().findViewById(R.id.linearLayout1);
        linearLayoutAccountSettings.setOnClickListener(this);
    
        LinearLayout linearLayoutSelectionType = (LinearLayout) getActivity().findViewById(R.id.linearLayout2);
        linearLayoutSelectionType.setOnClickListener(this);
    
        // Must be looked up before loadProfilePicture below, which shows this bar.
        _progressBar = (ProgressBar) getActivity().findViewById(R.id.smoothProgressBar1);

        loadProfilePicture();
    }
  
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed return from the account screen leaves the current picture in
        // place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ACCOUNT_SETTINGS) {
                loadProfilePicture();
            }
        }
    }

    @Override
    public void onClick(View v) {
        
        switch (v.getId()) {
            case R.id.linearLayout1:
                onAccountClick();
                break;
            case R.id.linearLayout2:
                onEmotItSelectionTypeClick();
                break;
            default:
                break;
        }
    }
    
    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }
    
    @Override
    void updateUIStatus(String errorMessage) {
        
    }
    
    private void loadProfilePicture() {
        // The URL comes from Helper each time, so a reload after the account screen picks up a
        // changed picture.
        String profilePictureUrl = Helper.getProfilePicture(getActivity());
        
        try {
            
            // An invalid URL skips the load and leaves the progress bar as it is. If the check
            // throws VLException, the error is printed and no load starts.
            if (Validations.isValidURL(profilePictureUrl)) {
                
                _progressBar.setVisibility(View.VISIBLE);
                final ImageView imageView = (ImageView) getActivity().findViewById(R.id.imageViewDisplayPicture);
                
                ImageLoader imageLoader = ImageLoader.getInstance();
                // Loading is asynchronous, and the listener below hides the bar on completion or
                // failure. A cancelled load leaves the bar visible.
                imageLoader.displayImage(profilePictureUrl, imageView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    
                    }
                    
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        _progressBar.setVisibility(View.INVISIBLE);
                        // The corner radius is the radius_account_pic dimension in pixels minus
                        // 10. For example, a dimension of 60 px gives a radius of 50.
                        imageView.setImageBitmap(BitmapHelper.roundBitmap(loadedImage, imageView.getResources().getDimensionPixelSize(R.dimen.radius_account_pic) - 10));
                    }
                    
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        _progressBar.setVisibility(View.INVISIBLE);
                    }
                    
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        
                    }
                });
            }
        } catch (VLException e) {
            e.printStackTrace();
        }
    }
    
    private void onAccountClick() {
        Intent intent = new Intent(getActivity(), AccountActivity.class);
        // Started for a result so that onActivityResult can reload the picture after account
        // changes.
        startActivityForResult(intent, REQUEST_ACCOUNT_SETTINGS);
    }
  
    private void onEmotItSelectionTypeClick() {
        Intent intent = new Intent(getActivity(), EmotItSelectionTypeActivity.class);
        // Started without a result request, so returning from it does not reload anything here.
        startActivity(intent);
    }
}
