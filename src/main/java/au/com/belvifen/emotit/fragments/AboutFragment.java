/*
 * Shows a fixed About screen. onActivityCreated hides the action bar's compose button and logo and
 * titles the bar About. onCreateView fills a single TextView with styled text converted from one
 * HTML string, so the content is static and the fragment starts no web request.
 */
package au.com.belvifen.emotit.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.belvifen.emotit.R;

public class AboutFragment extends BaseFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Runs after super.onActivityCreated, which looks these views up in the host activity. The
        // calls are not null-checked, so the host layout must contain all three views.
        actionBarComposeImageButton.setVisibility(View.GONE);
        actionBarLogoImageView.setVisibility(View.GONE);
        actionBarTitleTextView.setText("About");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        
        TextView tv = (TextView) view.findViewById(R.id.emotItTextView1);
        // Html.fromHtml does not draw list bullets on older platform versions. Each item therefore
        // carries its own &#8226; and items are split by <br/>.
        tv.setText(
                Html.fromHtml(
                        "<p><b>Emot it</b> Pty Ltd is an Australian company, based in Torquay, Victoria. It was established in 2014.</p>" +
                        "<h2>WHAT IS IT?</h2>" +
                        "<p><b>Emot it</b> is a free messaging app which allows you to convey emotion in your text through use of " +
                        "color. Highlight your text with different colors to let your friends know exactly how you're feeling, " +
                        "and put an end to misinterpreted texts for good! With <b>Emot it</b> you can also preset texts to send at " +
                        "a future time, meaning you no longer have to stay up until midnight to be the first to wish your friend a " +
                        "happy birthday! So what are you waiting for? Color your text with feelings today! </p>" +
                        " <h2>MAIN FEATURES</h2>" +
                        "<p><b>Emot it</b> is a unique messaging app, giving you new innovative functions that the other messaging services don\u2019t provide:" +
                        "<ul>" +
                        "<li>&#8226;  The ability to add emotion/feeling to text via the use of colors</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; The ability to preset messages</li>" +
                        "</ul>" +
                        "</p>" +
                        "<h2>OTHER FEATURES</h2>" +
                        "<ul>" +
                        "<li>&#8226; <b>Emot it</b> is FREE (uses your active 3G ,4G,wi/fi/internet service.) </li>" +
                        "<br/>" + // separator
                        "<li>&#8226; You can have GROUP chats </li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Available to all iphone and android users</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Is compatible between iphone and android</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Ability to block unwanted contacts</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; You can set reminders for preset messaging</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; You can send and receive PHOTOS</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; You can send messages without using Emot it</li>" +
                        "</ul>" +
                        "<h2>WHO IT BENEFITS?</h2>" +
                        "<ul>" +
                        "<li>&#8226; Anyone who sends text messages</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Businesses that want to send reminders to clients</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Coaches who want to send information to their players</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Anyone that has a birthday wish to send</li>" +
                        "<br/>" + // separator
                        "<li>&#8226; Anyone who has an anniversary</li>" +
                        "</ul>" +
                        "<h2>IN FACT ALL PEOPLE WHO HAVE A SMARTPHONE , NEED EMOT IT!</h2>"
                ));
        
        // The returned view already carries the finished text, so no later lifecycle step has to
        // fill it.
        return view;
    }

    /**
     * Both BaseFragment hooks are empty because this fragment starts no request, so it never has a
     * status or error message to show.
     */
    @Override
    void updateUIStatus(String errorMessage) {
        
        
    }

    /**
     * With no request there is no error to report.
     */
    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {
        
        
    }

}
