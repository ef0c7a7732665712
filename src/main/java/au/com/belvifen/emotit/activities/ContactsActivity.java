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
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Lists the registered contacts that contacts sync cached and the device contacts not among them,
 * under first-letter headers; a tap opens a chat with a registered contact and invites any other by
 * SMS. "New group" starts CreateGroupChatActivity.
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
        if (row instanceof ContactsAdapter.Item && ((ContactsAdapter.Item) row).hasAccount) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra(ChatActivity.EXTRA_CONTACT, (Parcelable) row);
            startActivity(intent);
        } else if (row instanceof ContactsAdapter.Item) {
            // The device's SMS app opens, addressed to him, with the invite text.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + ((ContactsAdapter.Item) row).phoneNumber));
            intent.putExtra("sms_body", UserMessage.DEF_INVITE_MESSAGE);
            startActivity(intent);
        }
    }

    /**
     * The cached contacts (hasAccount true) and the device contacts whose number none of them has
     * (hasAccount false), sorted by ContactsComparatorAsc, each first letter preceded by a Section.
     */
    private ArrayList<ContactsAdapter.Row> readRows() {
        ContactsDataSource cds = new ContactsDataSource(this);
        cds.open();
        ArrayList<Contact> contacts = cds.readContacts();
        if (contacts == null) {
            contacts = new ArrayList<>();
        }
        for (Contact c : contacts) {
            c.hasAccount = true;
        }

        // Numbers are matched as elsewhere in the app: the cache is searched by the like phone number.
        ArrayList<Contact> device = Helper.readDeviceContacts(this);
        if (device != null) {
            for (Contact d : device) {
                try {
                    if (cds.readContact(Helper.getLikePhoneNumber(d.phoneNumber)) == null) {
                        contacts.add(d);
                    }
                } catch (EmotItException e) {
                    e.printStackTrace();
                }
            }
        }
        cds.close();

        ArrayList<ContactsAdapter.Row> rows = new ArrayList<>();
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
