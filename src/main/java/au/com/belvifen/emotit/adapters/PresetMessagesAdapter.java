/*
 * Lists preset messages, with each row showing the receiver's name or number, a sent or pending
 * icon, and the preset time formatted for reading. Rows cache their child views in a view holder
 * stored as the view's tag, so recycled rows skip the lookups. setPresetMessages must be called
 * before the list is queried, and both it and clearPresetMessages refresh the list.
 */
package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.PresetMessage;
import au.com.evrevex.utils.CalendarHelper;

import java.util.ArrayList;

public class PresetMessagesAdapter extends BaseAdapter
    {
    private final LayoutInflater _inflater;
    /**
     * Null until setPresetMessages is called. It is the caller's list by reference, so clearing
     * here empties the caller's list too.
     */
    private ArrayList<PresetMessage> _presetMessages;

    public PresetMessagesAdapter(Context context)
        {
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


    public void clearPresetMessages()
        {
        this._presetMessages.clear();
        notifyDataSetChanged();
        }

    @Override
    public int getCount()
        {
        return _presetMessages.size();
        }

    @Override
    public Object getItem(int i)
        {
        return _presetMessages.get(i);
        }

    @Override
    public long getItemId(int i)
        {
        return i;
        }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
        {
        PresetMessage pm    = (PresetMessage) getItem(i);
        // This fresh holder is used only for new rows; recycled rows replace it with the one in
        // their tag.
        ViewHolder holder   = new ViewHolder();

        if (view == null)
            {
            view = _inflater.inflate(R.layout.item_preset_messages_list, viewGroup, false);

            holder.contactNameTextView              = (TextView) view.findViewById(R.id.textViewContactName);
            holder.presetMessageStatusImageView     = (ImageView) view.findViewById(R.id.imageView1);
            holder.timestampTextView                = (TextView) view.findViewById(R.id.textViewTimestamp);

            // Storing the holder lets later binds of this row reuse the three looked-up views.
            view.setTag(holder);
            }
        else
            {
            holder = (ViewHolder) view.getTag();
            }

        // set the text
        if (pm.getReceiverDisplayName() != null)
            holder.contactNameTextView.setText(pm.getReceiverDisplayName());
        else
            holder.contactNameTextView.setText(pm.getReceiverNumber());

        //Set the sent status
        if(pm.isPresetMessageSent())
            holder.presetMessageStatusImageView.setImageResource(R.drawable.ic_sent_preset_message);
        else
            holder.presetMessageStatusImageView.setImageResource(R.drawable.ic_pending_preset_message);

        // Time stamp
        holder.timestampTextView.setText(CalendarHelper.getHumanFriendlyDateTime(pm.getPresetTimestamp(), "dd - MM - yyyy , h:mm a"));
        return view;
        }

    public void setPresetMessages(ArrayList<PresetMessage> presetMessages)
        {
        this._presetMessages = presetMessages;
        // The list reference changes here, so the refresh makes rows rebind against the new data.
        notifyDataSetChanged();
        }

    /**
     * Readable stored UI element for each list item
     */
    public class ViewHolder
        {
        /**
         * Package-private fields, filled once per inflated row and reused on every rebind.
         */
        TextView contactNameTextView;
        ImageView presetMessageStatusImageView;
        TextView timestampTextView;
        }
    }
