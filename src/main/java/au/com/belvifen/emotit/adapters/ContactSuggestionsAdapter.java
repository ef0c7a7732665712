/*
 * Supplies contact suggestions to an auto-complete field and filters them by display name. The
 * constructor copies every contact into _all, and _contacts, the list actually shown, starts as
 * the caller's list. Each filter run matches the typed text against _all, case-insensitively, and
 * swaps _contacts for the matches. When nothing matches, the last matches stay in place and the
 * view is only invalidated.
 */
package au.com.belvifen.emotit.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;
import java.util.Locale;

public class ContactSuggestionsAdapter extends ArrayAdapter<Contact> {

    /**
     * Fixed snapshot of the starting contacts; filtering always searches this list and never
     * narrows it.
     */
    private final ArrayList<Contact> _all;
    /**
     * getCount, getItem and getView read this list rather than the parent ArrayAdapter's storage,
     * so only this field decides what appears.
     */
    private ArrayList<Contact> _contacts;
    private ArrayList<Contact> _suggestions;
    private final int _resource;
    private final LayoutInflater _inflater;

    public ContactSuggestionsAdapter(Context context, int resource, ArrayList<Contact> objects) {
        super(context, resource, objects);
        
        _inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _resource = resource;
        
        // make clone of all our contacts
        _all = new ArrayList<>();
        _all.addAll(objects);
        // Until the first successful filter run, this is the very list object passed to the parent
        // constructor.
        _contacts = objects;
    }

    @Override
    public int getCount() {
        return _contacts.size();
    }

    @Override
    public Filter getFilter() {
        return _nameFilter;
    }

    @Override
    public Contact getItem(int position) {
        return _contacts.get(position);
    }

    /**
     * Inflate the suggestion layout right here
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        Contact c = this.getItem(position);

        // A recycled row is reused; only its name text is rewritten.
        if (view == null) {
            view = _inflater.inflate(_resource, parent, false);
        }

        TextView suggestionTextView = (TextView) view.findViewById(R.id.textViewContactName);
        suggestionTextView.setText(c.displayName);

        return view;
    }
    
    /*** Filter class for suggest auto complete ***/

    private final Filter _nameFilter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // text shown for a selected contact
            Contact c = (Contact)resultValue;
            // Selecting a suggestion puts the contact's display name into the input field.
            return c.displayName;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results;
            // A null constraint returns empty results with count 0, and publishResults then leaves
            // _contacts unchanged.
            if(constraint != null) {
                // Each run fills a new list: the one from the last run may be on show.
                _suggestions = new ArrayList<>();
                
                // keep the contacts whose display name contains the query typed by the user
                for(Contact contact : _all) {
                    // Both sides are lowercased in the default locale before the substring check,
                    // so typing "an" matches "Dan" and "ANNA".
                    if(contact.displayName.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                        _suggestions .add(contact);
                    }
                }
                
                results = new FilterResults();
                results.values = _suggestions;
                results.count = _suggestions.size();

            } else {
                results = new FilterResults();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            @SuppressWarnings("unchecked")
            ArrayList<Contact> fr = (ArrayList<Contact>) results.values;
            // A count of 0 keeps the previous list in _contacts and only calls
            // notifyDataSetInvalidated.
            if (results != null && results.count > 0) {
                _contacts = fr;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }
    };
}
