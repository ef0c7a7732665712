package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belvifen.emotit.ContactsComparatorAsc;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ContactsAdapter;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the registered contacts that contacts sync cached, under first-letter headers; a tap opens a
 * chat with the contact. "New group" starts CreateGroupChatActivity.
 */
public class ContactsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ContactsAdapter _adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        findViewById(R.id.buttonNewGroup).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume, so a finished contacts sync shows up.
        if (authOK) {
            _adapter = new ContactsAdapter(this);
            _adapter.setRows(readRows());

            ListView listView = (ListView) findViewById(R.id.listViewContacts);
            listView.setAdapter(_adapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonNewGroup) {
            startActivity(new Intent(this, CreateGroupChatActivity.class));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object row = parent.getItemAtPosition(position);

        // Section headers do nothing.
        if (row instanceof ContactsAdapter.Item) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra(ChatActivity.EXTRA_CONTACT, (Parcelable) row);
            startActivity(intent);
        }
    }

    /**
     * The cached contacts sorted by ContactsComparatorAsc, each first letter preceded by a Section.
     */
    private ArrayList<ContactsAdapter.Row> readRows() {
        ContactsDataSource cds = new ContactsDataSource(this);
        cds.open();
        ArrayList<Contact> contacts = cds.readContacts();
        cds.close();

        ArrayList<ContactsAdapter.Row> rows = new ArrayList<>();
        if (contacts == null) {
            return rows;
        }

        Collections.sort(contacts, new ContactsComparatorAsc());
        String section = null;
        for (Contact c : contacts) {
            c.hasAccount = true;
            String letter = c.displayName.substring(0, 1).toUpperCase(Locale.getDefault());
            if (!letter.equals(section)) {
                section = letter;
                rows.add(new ContactsAdapter.Section(section));
            }
            rows.add(new ContactsAdapter.Item(c));
        }
        return rows;
    }

    @Override
    void onGetJSONException(String webServiceAction, String errorMessage) {

    }

    @Override
    void updateUIStatus(String errorMessage) {

    }
}
