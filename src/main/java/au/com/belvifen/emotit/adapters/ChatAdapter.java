/*
 * Backs a chat list view: each message becomes a row built from one of three layouts, chosen by
 * its type and by whether the local user sent it. setMessages must supply the list before the view
 * asks for a count, and addMessage then appends to that same list and refreshes the view. getView
 * inflates a row, hands it to handleMessageType to fill in the text, image, name and timestamp,
 * and then loads the sender's display picture when its URL passes validation. Images come through
 * the shared ImageLoader singleton, so caching and threading are handled there and not in this
 * adapter.
 */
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
import au.com.belvifen.emotit.constants.MessageType;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Message;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.BitmapHelper;
import au.com.evrevex.utils.CalendarHelper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Chat adapter for conversations
 */
public class ChatAdapter extends BaseAdapter {
    
    /**
     * Null until setMessages is called; getCount, getItem and addMessage all read it directly.
     */
    private ArrayList<Message> _messages;
    private final LayoutInflater _inflater;
    private final ArrayList<Contact> _contacts;
    private final Context _context;
    private final String _type;

    private static final String LOG_TAG = "ChatAdapter";
    
    /***** Methods *****/
    // """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

    /**
     * Inject a new message to the chat adapter
     */
    public void addMessage(Message msg) {
        // The list is the one given to setMessages, so the caller's list grows as well.
        _messages.add(msg);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _messages.size();
    }

    /**
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return _messages.get(position);
    }

    /**
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids are not tied to a message and shift if rows are
        // inserted earlier in the list.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The raw message type doubles as the view type, so the message type values have to fall
        // between 0 and getViewTypeCount() - 1 under the adapter contract.
        return _messages.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh layout is inflated on every call; the recycled convertView is kept only when the
        // type matches none of the three known types.
        final Message m = (Message) this.getItem(position);
        View view = convertView;

        if (getItemViewType(position) == MessageType.IMAGE) {
            // Text and image messages share the "me" and "other" layouts; handleMessageType later
            // hides whichever parts of the layout the type does not use.
            if (m.isMe()) {
                view = _inflater.inflate(R.layout.item_chat_me, parent, false);
            } else {
                view = _inflater.inflate(R.layout.item_chat_other, parent, false);
            }
        } else if (getItemViewType(position) == MessageType.SYSTEM) {
            view = _inflater.inflate(R.layout.item_chat_system, parent, false);
        } else if (getItemViewType(position) == MessageType.TEXT) {
            if (m.isMe()) {
                view = _inflater.inflate(R.layout.item_chat_me, parent, false);
            } else {
                view = _inflater.inflate(R.layout.item_chat_other, parent, false);
            }
        } else {
            try {
                // The exception is thrown and caught on the spot, so an unknown type only prints a
                // stack trace and rendering continues with convertView.
                throw new EmotItException("failed to identify message type");
            } catch (EmotItException e) {
                e.printStackTrace();
            }
        }

        // Must run after the layout is chosen, since it looks up child views inside it.
        this.handleMessageType(m, view, parent);

        try {
            // The display picture is loaded only for a sender URL that validates; otherwise the
            // layout's default image stays. A VLException from validation is logged as a warning
            // and the row is still returned.
            if (Validations.isValidURL(m.getSenderProfilePicture())) {
                ImageView dp = (ImageView) view.findViewById(R.id.imageViewDisplayPicture);
                this.loadDisplayPicture(dp, m.getSenderProfilePicture());
            }
        } catch (VLException e) {
            ELog.w(LOG_TAG, e.getMessage());
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three layouts used by getView: me, other and system.
        return 3;
    }

    /**
     * Constructor
     *
     * @param type recipient type of recipient
     */
    public ChatAdapter(Context context, String type) {
        // The contacts are read once, synchronously, in the constructor, so later changes to the
        // contacts store do not show up here.
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
        
        // load contacts when the adapter loads
        ContactsDataSource cds = new ContactsDataSource(context);
        // The data source has to be opened before it is read and is closed straight after, so no
        // connection outlives the constructor.
        cds.open();
        _contacts = cds.readContacts();
        cds.close();

        _type = type;
    }

    /**
     * @param messages array list of messages
     */
    public void setMessages(ArrayList<Message> messages) {
        this._messages = messages;
    }
    
    /***** Helpers *****/
    // """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

    /**
     * Handle display name visibility
     * @param message message
     * @param contactNameTextView contact name view
     */
    private void handleDisplayName(Message message, TextView contactNameTextView) {
        // assuming that type will always be valid
        if (_type.toLowerCase(Locale.getDefault()).equals("group")) {
            // In a group, rows sent by the local user leave the name view as the layout has it.
            // Other senders show their display name, or their number when the name is null or
            // empty.
            if (!message.isMe()) {
                if (message.getSenderDisplayName() != null && !message.getSenderDisplayName().isEmpty()) {
                    contactNameTextView.setText(message.getSenderDisplayName());
                } else {
                    // set sender phone number
                    contactNameTextView.setText(message.getSenderNumber());
                }
            }
        } else {
            // hide contact field
            contactNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Handle message type visibility
     * @param message message
     * @param view view
     */
    private void handleMessageType(Message message, View view, ViewGroup parent) {
        // Each case hides the parts of the shared layout it does not use; SYSTEM hides nothing,
        // since it has a layout of its own.
        switch (message.getType()) {
            case MessageType.TEXT:

                // hide corresponding variant
                ((TextView) view.findViewById(R.id.textViewSystemMessage)).setVisibility(View.GONE);
                ((ImageView) view.findViewById(R.id.imageView1)).setVisibility(View.GONE);

                // show corresponding variant
                TextView mtv = (TextView) view.findViewById(R.id.textViewMessage);

                // A non-empty colour format sends the text through Helper.applyEmots with that
                // format; an empty one sets the plain text.
                if (!message.getColorFormat().isEmpty()) {
                    Helper.applyEmots(_context, mtv, message.getText(), message.getColorFormat());
                } else {
                    mtv.setText(message.getText());
                }

                // handle name
                this.handleDisplayName(message, (TextView) view.findViewById(R.id.textViewContactName));

                // handle timestamp
                // - convert from seconds to millis if length is 10
                TextView timestampTextView = (TextView) view.findViewById(R.id.textViewTimestamp);
                // The digit count of getSentAt() picks the unit. Ten digits are read as seconds,
                // so 1400000000 becomes 1400000000000 ms. Thirteen digits are already
                // milliseconds. Any other length shows the literal text "invalid_data_format".
                if (String.valueOf(message.getSentAt()).length() == 10) {
                    timestampTextView.setText(CalendarHelper.getHumanFriendlyDateTime(message.getSentAt() * 1000L, "dd - MM - yyyy, h:mm a"));
                } else if (String.valueOf(message.getSentAt()).length() == 13) {
                    timestampTextView.setText(CalendarHelper.getHumanFriendlyDateTime(message.getSentAt(), "dd - MM - yyyy, h:mm a"));
                } else {
                    timestampTextView.setText("invalid_data_format");
                }

                break;
            case MessageType.IMAGE:

                // hide corresponding variants
                ((TextView) view.findViewById(R.id.textViewMessage)).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.textViewSystemMessage)).setVisibility(View.GONE);

                // show corresponding variant
                ImageView iv = (ImageView) view.findViewById(R.id.imageView1);

                TextView tv = (TextView) view.findViewById(R.id.textViewContactName);

                // handle name
                this.handleDisplayName(message, tv);

                // handle image load
                this.loadImage(iv, message.getText(), parent);

                // handle timestamp
                // - convert from seconds to millis if length is 10
                TextView imageTimestampTextView = (TextView) view.findViewById(R.id.textViewTimestamp);
                // Unlike the text case there is no length check after ten digits: every other
                // value is passed on as milliseconds.
                if (String.valueOf(message.getSentAt()).length() == 10) {
                    imageTimestampTextView.setText(CalendarHelper.getHumanFriendlyDateTime(message.getSentAt() * 1000L, "dd - MM - yyyy, h:mm a"));
                } else {
                    imageTimestampTextView.setText(CalendarHelper.getHumanFriendlyDateTime(message.getSentAt(), "dd - MM - yyyy, h:mm a"));
                }

                break;
            case MessageType.SYSTEM:

                // show corresponding variant
                TextView smtv = (TextView) view.findViewById(R.id.textViewSystemMessage);
                // The SYSTEM layout is inflated only for this type, so only its message view is
                // set.
                smtv.setText(message.getText());

                break;
        }
    }

    /**
     * Load specific display picture
     * @param imageView image view target
     * @param url image endpoint
     */
    private void loadDisplayPicture(final ImageView imageView, String url) {
        // The options cache in memory and on disc and respect EXIF orientation. The post-processor
        // then scales every image to 300 by 300 pixels without filtering, whatever its aspect
        // ratio.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        return Bitmap.createScaledBitmap(bmp, 300, 300, false);
                    }
                })
                .build();

        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The scaled bitmap is rounded with the small display-picture radius and set on
                // the view directly, on top of the loader's own display.
                imageView.setImageBitmap(BitmapHelper.roundBitmap(loadedImage, _context.getResources().getDimensionPixelSize(R.dimen.radius_display_picture_small)));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * Retrieve message image
     * @param imageView image view
     * @param url image endpoint
     * @param parent view group
     */
    private void loadImage(final ImageView imageView, String url, final ViewGroup parent) {

        // For image messages the message text is the image URL. No post-processing is set, so the
        // image appears as decoded, with EXIF orientation applied.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .considerExifParams(true)
            .build();

        ImageLoader.getInstance().displayImage(url, imageView, options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }
    
}
