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
 * Adapter like ContactsAdapter but with a selected state
 * shown for each Item.
 */
public class ContactsSelectableAdapter extends BaseAdapter {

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
    public ContactsSelectableAdapter(Context context) {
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

        // Any row that is not a Section is treated as an Item, and getView casts it to Item.
        if (row instanceof ContactsSelectableAdapter.Section) {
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
                    R.layout.item_contacts_selectable_list, parent,
                    false);

            // Retrieve the Item
            final Item item = (Item) getItem(position);
            final TextView contactNameTextView = (TextView) view
                    .findViewById(R.id.textViewContactName);
            contactNameTextView.setText(item.displayName);

            final TextView phoneNumberTextView = (TextView) view
                    .findViewById(R.id.textViewPhoneNumber);
            phoneNumberTextView.setText(item.phoneNumber);

            final ImageView selectionImageView = (ImageView) view.findViewById(R.id.imageView1);
            // The selection icon reflects the row's own isSelected, which updateContact changes in
            // place.
            if(item.isSelected){
                selectionImageView.setImageResource(R.drawable.selected);
            } else {
                selectionImageView.setImageResource(R.drawable.un_selected);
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
        // The list is copied, but the Row objects are shared. Selection set on a row therefore
        // still shows after resetRows.
        _all = new ArrayList<>();// make a reference of all rows here for filters
        _all.addAll(rows);

        // No refresh is triggered here; call notifyDataSetChanged if the list is already shown.
        this._rows = rows;
    }
    
    /**
     * Update list with new contact.
     * @param contact updated contact
     * @param position updated position
     */
    public void updateContact(Contact contact, int position){

        // The position refers to the currently displayed rows, which may be filtered. Only
        // isSelected is copied from the given contact.
        Contact c = (Contact) getItem(position);
        c.isSelected = contact.isSelected;

        // Refresh listview
        this.notifyDataSetChanged();
    }

    /************ Helper Classes ****************/
    // ''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''''

    /**
     * A row can either be an {@link Item} or a {@link Section}.
     */
    public static abstract class Row extends Contact {

    }

    /**
     * An item holding the details and selected state of a contact.
     */
    public static final class Item extends Row {
        public Item(Contact contact) {
            this.displayName = contact.displayName;
            this.hasAccount = contact.hasAccount;
            this.id = contact.id;
            this.phoneNumber = contact.phoneNumber;
            this.photoThumbnailURI = contact.photoThumbnailURI;
            this.profilePictureURL = contact.profilePictureURL;
            this.userID = contact.userID;
            // Unlike ContactsAdapter.Item, the selected state is carried over as well.
            this.isSelected = contact.isSelected;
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
