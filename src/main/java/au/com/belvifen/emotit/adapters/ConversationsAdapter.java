package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.Conversation;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.BitmapHelper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

/**
 * Class to represent the appearance of conversations in a list
 */
public class ConversationsAdapter extends BaseAdapter {

    /**
     * Stays null until setConversations is called, which must happen before the adapter is
     * counted.
     */
    private ArrayList<Conversation> _conversations;
    private final LayoutInflater _inflater;
    private final Context _context;

    private static final String LOG_TAG = "ConversationsAdapter";

    /*** Methods ***/
    // """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

    /**
     * Clear out conversations
     */
    public void clearConversations() {
        // Empties the list given to setConversations in place, without refreshing the view.
        _conversations.clear();
    }

    /**
     * Fetch conversations from current adapter
     * @return conversations contained by the current adapter
     */
    public ArrayList<Conversation> getConversations() {
        // Returns the live list, not a copy; changes to it affect the adapter.
        return _conversations;
    }

    @Override
    public int getCount() {
        return _conversations.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return _conversations.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /***
     * @param position position of view to be inflated
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // view holder pattern: subviews are cached in the row's tag
        ViewHolder viewHolder = new ViewHolder();
        final Conversation c = (Conversation) this.getItem(position);

        // if view isn't inflated, do it now
        if(convertView == null) {
            convertView = _inflater.inflate(R.layout.item_conversations_list, parent, false);

            // Subviews are looked up only when a row is inflated and stored in its tag. Recycled
            // rows fetch them back from the tag, so the layout must keep these ids.
            viewHolder.displayPictureImageView = (ImageView) convertView.findViewById(R.id.imageViewDisplayPicture);
            viewHolder.lastMessageTextView = (TextView) convertView.findViewById(R.id.textViewLastMessage);
            viewHolder.profileNameTextView = (TextView) convertView.findViewById(R.id.textViewProfileName);
            viewHolder.unreadImageView = (ImageView) convertView.findViewById(R.id.imageViewUnread);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }




        // Set last message
        if (c.getLastMessageFormat().isEmpty()) {
            // An empty format means plain text. A non-empty one is rendered through
            // Helper.applyEmots. The format must be non-null.
            viewHolder.lastMessageTextView.setText(c.getLastMessage());
        } else {
            Helper.applyEmots(_context, viewHolder.lastMessageTextView, c.getLastMessage(), c.getLastMessageFormat());
        }

        // Set other user name or group name
        if (c.getGroupName().isEmpty()) {
            // An empty group name marks a one-to-one conversation, so the other user is shown
            // instead.
            viewHolder.profileNameTextView.setText(c.getOtherUser());
        } else {
            viewHolder.profileNameTextView.setText(c.getGroupName());
        }

        // Hide image view if there are no new messages
        if (c.getUnreadMessages() == 0) {
            // INVISIBLE rather than GONE keeps the indicator's space, so rows line up whether or
            // not they have unread messages.
            viewHolder.unreadImageView.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.unreadImageView.setVisibility(View.VISIBLE);
        }

        // set corresponding display picture image to display picture view profile

        try {
            if (Validations.isValidURL(c.getPicture())) {

                this.loadImage(viewHolder.displayPictureImageView, c.getPicture());

            } else {
                viewHolder.displayPictureImageView.setImageResource(R.drawable.ic_display_picture_conversations_list_stub);
            }

        } catch (VLException e) {
            ELog.w(LOG_TAG, e.getMessage());
            // No picture, or one that is not valid or fails to load, shows the stub.
            viewHolder.displayPictureImageView.setImageResource(R.drawable.ic_display_picture_conversations_list_stub);
        }

        return convertView;
    }

    /**
     * Constructor
     */
    public ConversationsAdapter(Context context) {
        _context = context;
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Set the conversations to display and refresh the list
     *
     * @param conversations array list of conversations
     */
    public void setConversations(ArrayList<Conversation> conversations) {
        this._conversations = conversations;
        // Unlike clearConversations, this refreshes the list straight away.
        this.notifyDataSetChanged();
    }
    
    /*** Helpers ***/
    // """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

    /**
     * Load specific image
     * @param imageView target image view
     * @param url endpoint to load image from
     */
    private void loadImage(final ImageView imageView, final String url) {
        // Default loader options are used here; the result is rounded on completion, using the
        // small display picture radius.
        ImageLoader.getInstance().displayImage(url, imageView, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageView.setImageResource(R.drawable.ic_display_picture_conversations_list_stub);
            }
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setImageBitmap(BitmapHelper.roundBitmap(loadedImage, _context.getResources().getDimensionPixelSize(R.dimen.radius_display_picture_small)));
            }
            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * ViewHolder Pattern
     * Used to optimise the performance of a ListView by caching the subviews
     * within the conversations list view item layout.
     */
    public class ViewHolder {

        /* Here I'm holding a reference to each subview in the
           * ListView item layout that I will need to access in my
           * getView() method
           */
        ImageView displayPictureImageView;
        TextView lastMessageTextView;
        TextView profileNameTextView;
        ImageView unreadImageView;
    }
}
