package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import au.com.belvifen.emotit.ContactsComparatorAsc;
import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ContactsAdapter;
import au.com.belvifen.emotit.constants.UserMessage;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the device's contacts under first-letter headers, marking those that have an account (the
 * contacts that contacts sync cached). A registered contact opens a chat with them, any other gets an
 * SMS invite. "New group" starts CreateGroupChatActivity.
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
            Contact contact = (Contact) row;
            Intent intent;
            if (contact.hasAccount) {
                intent = new Intent(this, ChatActivity.class);
                intent.putExtra(ChatActivity.EXTRA_CONTACT, (Parcelable) contact);
            } else {
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.phoneNumber));
                intent.putExtra("sms_body", UserMessage.DEF_INVITE_MESSAGE);
            }
            startActivity(intent);
        }
    }

    /**
     * The device contacts sorted by ContactsComparatorAsc, each first letter preceded by a Section.
     * A device contact whose stripped number equals a cached contact's number (the match contacts
     * sync names the cache by) takes that contact's id, userID and picture and has an account.
     */
    private ArrayList<ContactsAdapter.Row> readRows() {
        ContactsDataSource cds = new ContactsDataSource(this);
        cds.open();
        ArrayList<Contact> registered = cds.readContacts();
        cds.close();

        ArrayList<Contact> contacts = Helper.readDeviceContacts(this);
        ArrayList<ContactsAdapter.Row> rows = new ArrayList<>();
        if (contacts == null) {
            return rows;
        }

        for (Contact dc : contacts) {
            String number = Helper.stripPhoneNumber(dc.phoneNumber);
            if (registered != null) {
                for (Contact rc : registered) {
                    if (rc.phoneNumber.equals(number)) {
                        dc.id = rc.id;
                        dc.userID = rc.userID;
                        dc.profilePictureURL = rc.profilePictureURL;
                        dc.hasAccount = true;
                        break;
                    }
                }
            }
        }

        Collections.sort(contacts, new ContactsComparatorAsc());
        String section = null;
        for (Contact c : contacts) {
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
