/*
 * Builds a sectioned, tappable list of the cached contacts once per activity instance, marking as
 * selected those whose userID is in the pre-selection the caller passed. A tap flips a row's
 * isSelected flag and the adapter redraws that row. The Save menu action merges two sets and
 * returns them: the pre-selected contacts the list does not show, and every selected row copied
 * into a plain Contact. _contacts and _preSelected are shared between onResume and onSaveSelect,
 * and saving relies on onResume having built _adapter first.
 */
package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belvifen.emotit.ContactsComparatorAsc;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ContactsSelectableAdapter;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lets the user pick group participants from the cached (registered) contacts. The contacts in
 * EXTRA_PRE_SELECTED_CONTACTS start selected, matched by userID. Save returns RESULT_OK with the whole
 * selection in EXTRA_SELECTED_CONTACTS; pre-selected contacts this list does not show stay in it.
 */
public class ContactsSelectableActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Intent keys: the caller puts the current participants under the first and reads the saved
     * selection under the second.
     */
    public static final String EXTRA_PRE_SELECTED_CONTACTS = "extraPreSelectedContacts";
    public static final String EXTRA_SELECTED_CONTACTS = "extraSelectedContacts";

    private ContactsSelectableAdapter _adapter;
    /**
     * The cached contacts as read in onResume, or null when the source returned none; onSaveSelect
     * uses it to tell which pre-selected contacts were never shown.
     */
    private ArrayList<Contact> _contacts;
    private ArrayList<Contact> _preSelected;
    private boolean _isInited;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_selectable);

        // Absent when the caller has no participants yet.
        _preSelected = getIntent().getParcelableArrayListExtra(EXTRA_PRE_SELECTED_CONTACTS);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Built once, so the selection survives later resumes.
        if (authOK && !_isInited) {
            _isInited = true;

            ContactsDataSource cds = new ContactsDataSource(this);
            cds.open();
            _contacts = cds.readContacts();
            cds.close();

            ArrayList<ContactsSelectableAdapter.Row> rows = new ArrayList<>();
            if (_contacts != null) {
                // A header is added only when the upper-cased first letter differs from the
                // previous contact's, so this sort must keep contacts with the same first letter
                // together; for example "alice" then "Anna" share one "A" header.
                Collections.sort(_contacts, new ContactsComparatorAsc());
                String section = null;
                for (Contact c : _contacts) {
                    // Matching is by userID rather than object identity, because the pre-selected
                    // contacts are separate objects read from the intent.
                    c.isSelected = contains(_preSelected, c);
                    String letter = c.displayName.substring(0, 1).toUpperCase(Locale.getDefault());
                    if (!letter.equals(section)) {
                        section = letter;
                        rows.add(new ContactsSelectableAdapter.Section(section));
                    }
                    rows.add(new ContactsSelectableAdapter.Item(c));
                }
            }

            _adapter = new ContactsSelectableAdapter(this);
            _adapter.setRows(rows);

            ListView listView = (ListView) findViewById(R.id.listViewContacts);
            listView.setAdapter(_adapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts_selectable_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionSave) {
            onSaveSelect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object row = parent.getItemAtPosition(position);

        // Section headers do nothing.
        if (row instanceof ContactsSelectableAdapter.Item) {
            // The cast works because the adapter's Item rows are Contacts; the flag is flipped on
            // the row itself, which is what onSaveSelect later reads back through getAllRows.
            Contact contact = (Contact) row;
            contact.isSelected = !contact.isSelected;
            _adapter.updateContact(contact, position);
        }
    }

    private void onSaveSelect() {
        ArrayList<Contact> selected = new ArrayList<>();

        // Pre-selected contacts missing from the cached list could not be shown or unticked here,
        // so they are kept as they came, ahead of the listed ones. A listed pre-selected contact
        // is kept only if its row is still selected. Example: pre-selected userIDs 5 and 9, the
        // list shows 5 and 7, the user keeps 5 and ticks 7, giving 9, 5, 7.
        if (_preSelected != null) {
            for (Contact c : _preSelected) {
                if (!contains(_contacts, c)) {
                    selected.add(c);
                }
            }
        }

        // Rows come back in list order, so the listed selections keep the sorted order.
        for (ContactsSelectableAdapter.Row row : _adapter.getAllRows()) {
            if (row instanceof ContactsSelectableAdapter.Item && row.isSelected) {
                selected.add(copyOf(row));
            }
        }

        Intent data = new Intent();
        // An empty selection is still returned as an empty list.
        data.putParcelableArrayListExtra(EXTRA_SELECTED_CONTACTS, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Whether the list holds a contact with the same userID. A null list holds none.
     */
    private static boolean contains(ArrayList<Contact> contacts, Contact contact) {
        if (contacts != null) {
            for (Contact c : contacts) {
                // userID is a primitive long, so == compares values.
                if (c.userID == contact.userID) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A plain Contact with the same field values, so no adapter row leaves this screen.
     */
    private static Contact copyOf(Contact contact) {
        Contact c = new Contact();
        c.id = contact.id;
        c.userID = contact.userID;
        c.displayName = contact.displayName;
        c.phoneNumber = contact.phoneNumber;
        c.email = contact.email;
        c.photoThumbnailURI = contact.photoThumbnailURI;
        c.profilePictureURL = contact.profilePictureURL;
        c.hasAccount = contact.hasAccount;
        c.isAdmin = contact.isAdmin;
        c.isSelected = contact.isSelected;
        return c;
    }

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {

    }

    @Override
    void updateUIStatus(String errorMessage) {

    }
}
