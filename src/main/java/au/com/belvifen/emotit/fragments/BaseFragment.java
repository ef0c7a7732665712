/*
 * Base for the app's fragments. Once the host activity exists, it looks up the action bar title,
 * logo and compose views in the activity layout. Subclasses must call super.onActivityCreated
 * before they use these fields.
 */
package au.com.belvifen.emotit.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belvifen.emotit.R;

public abstract class BaseFragment extends Fragment {

    protected ImageButton actionBarComposeImageButton;
    protected ImageView actionBarLogoImageView;
    protected TextView actionBarTitleTextView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findViewById returns null when the activity layout lacks an ID, so the fields can be
        // null.
        actionBarTitleTextView = (TextView) getActivity().findViewById(R.id.textViewTitle);
        actionBarLogoImageView = (ImageView) getActivity().findViewById(R.id.imageViewLogo);
        actionBarComposeImageButton = (ImageButton) getActivity().findViewById(R.id.imageButtonCompose);
    }

    /**
     * Package-private, so only fragments in this package can implement the two hooks.
     */
    abstract void onGetJSONException(String webServiceAction, String errorMessage);

    abstract void updateUIStatus(String message);

}
