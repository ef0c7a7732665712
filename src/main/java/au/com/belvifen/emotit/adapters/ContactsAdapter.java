package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;

/**
 * Flat list mixing Section headers and contact Item rows, with a full copy kept for resetting
 * filters.
 */
public class ContactsAdapter extends BaseAdapter {
    /**
     * View types must stay below the 2 returned by getViewTypeCount.
     */
    private static final int ROW_TYPE_ITEM = 0;
    private static final int ROW_TYPE_SECTION = 1;

    private final LayoutInflater _inflater;
    private Context _context;

    /**
     * Contains both sections and items...
     */
    private ArrayList<Row> _rows;

    /**
     * Used for reference when clearing filters
     */
    private ArrayList<Row> _all;

    /************ Getters ************/
    // """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

    /**
     * Retrieve all rows
     *
     * @return all rows
     */
    public ArrayList<Row> getAllRows() {
        // Returns the stored copy itself, so after resetRows, _rows and _all are the same list.
        return _all;
    }

    /************ The Adapter ************/
    // ""''"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""'"""'"

    /**
     * Adapter Constructor
     *
     * @param context Context
     */
    public ContactsAdapter(Context context) {
        this._context = context;

        _inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return _rows.size();
    }

    @Override
    public Object getItem(int position) {
        return _rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * If this position is an instance of the Section class, we return ROW_TYPE_SECTION
     * otherwise we return ROW_TYPE_ITEM
     */
    @Override
    public int getItemViewType(int position) {
        final Row row = (Row) getItem(position);

        // Any row that is not a Section is treated as an Item, and getView casts it to Item. Rows
        // must therefore be one of the two.
        if (row instanceof Section) {
            return ROW_TYPE_SECTION;
        }

        return ROW_TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (getItemViewType(position) == ROW_TYPE_ITEM) {
            // A new view is inflated on every call; convertView is not reused.
            view = _inflater.inflate(
                    R.layout.item_contacts_list, parent,
                    false);

            // Retrieve the Item
            final Item item = (Item) getItem(position);
            TextView contactNameTextView = (TextView) view
                    .findViewById(R.id.textViewContactName);
            contactNameTextView.setText(item.displayName);

            TextView phoneNumberTextView = (TextView) view
                    .findViewById(R.id.textViewPhoneNumber);
            phoneNumberTextView.setText(item.phoneNumber);

            ImageView inviteImageView = (ImageView) view.findViewById(R.id.imageView1);

            // Contacts with an account hide the indicator, using INVISIBLE so the row keeps its
            // space, and use the normal text colour. Others show the indicator in the unregistered
            // colour.
            if (item.hasAccount) {

                inviteImageView.setVisibility(View.INVISIBLE);

                int c = this._context.getResources().getColor(R.color.emotit_text);
                contactNameTextView.setTextColor(c);
                phoneNumberTextView.setTextColor(c);

            } else {

                inviteImageView.setVisibility(View.VISIBLE);

                int c = this._context.getResources().getColor(R.color.emotit_text_unregistered_contact);
                contactNameTextView.setTextColor(c);
                phoneNumberTextView.setTextColor(c);

            }
        } else {
            view = _inflater.inflate(
                    R.layout.item_contacts_section_header, parent,
                    false);

            // Retrieve the Section
            final Section section = (Section) getItem(position);

            // Set the data into the section layout
            final TextView sectionTextView = (TextView) view
                    .findViewById(R.id.textViewSection);
            sectionTextView.setText(section.text);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /************ Helpers ************/
    // """"""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""""

    /**
     * Filter our list of rows
     *
     * @param filteredRows rows to display as result of filter
     */
    public void filterRows(ArrayList<Row> filteredRows) {
        // The given list is shown as is, not copied; _all is left unchanged, so resetRows can
        // restore it.
        this._rows = filteredRows;

        this.notifyDataSetChanged();
    }

    /**
     * Return all rows back to the row list
     */
    public void resetRows() {
        this._rows = this.getAllRows();
        this.notifyDataSetChanged();
    }

    /**
     * Set the rows to this adapters list
     *
     * @param rows array list of rows
     */
    public void setRows(ArrayList<Row> rows) {
        // The list is copied so later changes to the caller's list do not change what resetRows
        // restores. The Row objects themselves are shared.
        _all = new ArrayList<>();// make a reference of all rows here for filters
        _all.addAll(rows);

        // No refresh is triggered here; call notifyDataSetChanged if the list is already shown.
        this._rows = rows;
    }

    /************ Helper Classes ****************/
    // ''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''

    /**
     * A row can either be an {@link Item} or a {@link Section}.
     */
    public static abstract class Row extends Contact {

    }

    /**
     * An item holding the details of a contact.
     */
    public static final class Item extends Row {
        /**
         * Fields are copied one by one, so any new Contact field must be added here to appear in
         * the list. isSelected is not copied.
         */
        public Item(Contact contact) {
            this.displayName = contact.displayName;
            this.hasAccount = contact.hasAccount;
            this.id = contact.id;
            this.phoneNumber = contact.phoneNumber;
            this.photoThumbnailURI = contact.photoThumbnailURI;
            this.profilePictureURL = contact.profilePictureURL;
            this.userID = contact.userID;
        }
    }

    /**
     * Headings for our contact list view
     */
    public static final class Section extends Row {
        public final String text;
    
        public Section(String text) {
            this.text = text;
        }
    }
}
