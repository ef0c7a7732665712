/*
 * Backs a participant list whose rows use one of three layouts, chosen from whether the viewer is
 * an admin and whether each contact is an admin. The list starts null and must be supplied through
 * setParticipants or setConversations before the adapter is queried. Add and remove match contacts
 * by userID and refresh the list only when they change it. Remove buttons on removable rows report
 * the contact to the hosting context, and each row shows "You" instead of a name when its number
 * matches the user's own after normalising. removeAllParticipants strips the list down to the
 * user's own entry.
 */
package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.listeners.ParticipantsAdapterListener;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;

public class ParticipantsAdapter extends BaseAdapter
{
    /**
     * The context is cast at construction, so it must implement ParticipantsAdapterListener or a
     * ClassCastException is thrown there.
     */
    private final ParticipantsAdapterListener _callback;
    private final LayoutInflater _inflater;
    private final boolean _isAdmin;
    private final Context _context;
    /**
     * View types must lie in 0 to getViewTypeCount() - 1, here 0 to 2.
     */
    private static final int ITEM_TYPE_ADMIN        = 0;
    private static final int ITEM_TYPE_REMOVABLE    = 1;
    private static final int ITEM_TYPE_NORMAL       = 2;

    /**
     * Null until set, so getCount or addParticipant would throw a NullPointerException before
     * then.
     */
    private ArrayList<Contact> _participants;

    public ParticipantsAdapter(Context context, boolean isAdmin)
    {
        this._inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this._isAdmin = isAdmin;
        this._context = context;

        this._callback = (ParticipantsAdapterListener) context;
    }

    /**
     * Add a particpant, verifying he/she isn't already there.
     */
    public void addParticipant(Contact contact)
    {
        // A contact whose userID is already present is ignored, and no refresh is triggered.
        boolean allowAdd = true;
        for (Contact c : _participants)
            if (c.userID == contact.userID)
                allowAdd = false;

        if (allowAdd)
        {
            _participants.add(contact);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount()
    {
        return _participants.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _participants.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Admin contacts always get the admin row. Other contacts get a removable row only when
        // the viewer is an admin; for example, a non-admin contact viewed by an admin gives
        // ITEM_TYPE_REMOVABLE.
        Contact c = (Contact) getItem(position);

        if (_isAdmin)
        {
            return (c.isAdmin) ? ITEM_TYPE_ADMIN : ITEM_TYPE_REMOVABLE;
        }
        else
        {
            return (c.isAdmin) ? ITEM_TYPE_ADMIN : ITEM_TYPE_NORMAL;
        }
    }

    public ArrayList<Contact> getParticipants()
    {
        return this._participants;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final Contact c   = (Contact) getItem(position);
        // The framework only passes back a recycled view of the same type, so reusing it without
        // re-inflating keeps the right layout.
        View          v   = convertView;

        if (getItemViewType(position) == ITEM_TYPE_ADMIN)
        {
            if (v == null)
                v = _inflater.inflate(R.layout.item_participants_list_admin, parent, false);

            populateNameOrNumber(c, v);
        }
        else if (getItemViewType(position) == ITEM_TYPE_REMOVABLE)
        {
            if (v == null)
                v = _inflater.inflate(R.layout.item_participants_list_removable, parent, false);

            populateNameOrNumber(c, v);

            ImageButton imageButtonRemove = (ImageButton) v.findViewById(R.id.imageButtonRemove);
            // The listener is replaced on every bind, so a recycled row removes the contact it now
            // shows rather than an earlier one.
            imageButtonRemove.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _callback.onRemoveParticipant(c);
                }
            });
        }
        else
        {
            if (v == null)
                v = _inflater.inflate(R.layout.item_participants_list, parent, false);

            populateNameOrNumber(c, v);
        }

        return v;
    }

    @Override
    public int getViewTypeCount()
    {
        // Must match the three type constants above.
        return 3;
    }

    /**
     * Remove a particpant, verifying that he/she exists.
     */
    public void removeParticipant(Contact contact)
    {
        for (Contact c : _participants)
        {
            if (c.userID == contact.userID)
            {
                // Removing inside the for-each loop is only sound because the loop breaks at once;
                // continuing would throw ConcurrentModificationException.
                _participants.remove(c);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Does the same as setParticipants; neither method calls notifyDataSetChanged.
     */
    public void setConversations(ArrayList<Contact> contacts)
    {
        this._participants = contacts;
    }

    public void setParticipants(ArrayList<Contact> participants)
    {
        _participants = participants;
    }

    private void populateNameOrNumber(Contact contact, View view)
    {
        // A null display name falls back to the phone number.
        if(contact.displayName != null)
        {
            ((TextView) view.findViewById(R.id.textViewParticipantName)).setText(contact.displayName);
        }
        else
        {
            ((TextView) view.findViewById(R.id.textViewParticipantName)).setText(contact.phoneNumber);
        }

        // Check if I'm this user.
        try
        {
            // Both numbers pass through getLikePhoneNumber before comparing, so differently
            // formatted forms of the user's number still show "You". If an EmotItException is
            // thrown, the name or number set above stays.
            if (Helper.getLikePhoneNumber(contact.phoneNumber).equals(Helper.getLikePhoneNumber(Helper.getUserPhoneNumber(_context))))
                ((TextView) view.findViewById(R.id.textViewParticipantName)).setText("You");
        }
        catch (EmotItException e)
        {
            e.printStackTrace();
        }

    }

    public ArrayList<Contact> getAllContacts()
    {
        return this._participants;
    }

    public void removeAllParticipants()
    {
        // Indices are collected first and removed afterwards, so removal never disturbs the scan.
        ArrayList<Integer> removals = new ArrayList<Integer>();
        int n = _participants.size();

        // Iterate through all participants and collect everyone other than the user.
        for (int i = 0; i < n; i++)
        {
            Contact contact = _participants.get(i);
            boolean remove;

            // Only the user's own entry is kept; numbers are normalized as in populateNameOrNumber.
            try
            {
                // Only the user's own entry is kept. If normalising throws, the raw numbers are
                // compared instead.
                remove = !Helper.getLikePhoneNumber(Helper.getUserPhoneNumber(_context)).equals(Helper.getLikePhoneNumber(contact.phoneNumber));
            }
            catch (EmotItException e)
            {
                remove = !Helper.getUserPhoneNumber(_context).equals(contact.phoneNumber);
            }

            if (remove)
                removals.add(i);
        }

        // Remove all users that need to be removed, last index first so earlier indices stay valid.
        for (int i = removals.size() - 1; i >= 0; i--)
            _participants.remove((int) removals.get(i));

        // A single refresh covers all removals.
        notifyDataSetChanged();
    }
}
