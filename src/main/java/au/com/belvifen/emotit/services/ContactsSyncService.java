/*
 * Uploads the device's contacts to the server and replaces the local contact cache with the
 * server's reply. onHandleIntent reads the device contacts into _deviceContacts and posts them as
 * one JSON string. onPostExecute parses a successful result and hands it to cacheContacts.
 * cacheContacts first copies display names across from the stored device contacts through
 * setDisplayName, then clears the data source and rewrites it. _deviceContacts is the state shared
 * between the read step and the cache step, so readContacts must run before cacheContacts.
 */
package au.com.belvifen.emotit.services;

import android.content.Context;
import android.content.Intent;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Parser;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.GetJSONHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class ContactsSyncService extends BaseIntentService {

    public static final String NAME = "ContactsReadService";
    private static final String LOG_TAG = NAME;
    /**
     * Set by readContacts and read later by cacheContacts within the same intent. It is non-null
     * and non-empty whenever the cache step is reached, because an empty read stops the sync
     * before any request is sent.
     */
    private ArrayList<Contact> _deviceContacts;

    public ContactsSyncService() {
        super(NAME);
    }

    private void cacheContacts(ArrayList<Contact> contacts) {
        ELog.v(LOG_TAG, "caching contacts");
        if (contacts.size() > 0) {
            //set display name to all parsed contacts from contacts received back the server
            setDisplayName(_deviceContacts, contacts);

            ContactsDataSource cds = new ContactsDataSource(getApplicationContext());
            cds.open();
            // The whole table is cleared before any write, so the cache ends up holding only this
            // reply's contacts. An empty reply skips this branch and leaves the old cache
            // untouched.
            cds.deleteAll();

            for (int i = 0; i < contacts.size(); i++) {
                Contact c = contacts.get(i);
                //don't write yourself as a contact
                try {
                    // Both numbers go through getLikePhoneNumber, so they are compared in the same
                    // form. If either call throws, only that contact is skipped and the loop goes
                    // on.
                    String like = Helper.getLikePhoneNumber(c.phoneNumber);
                    String lphone = Helper.getLikePhoneNumber(Helper.getUserPhoneNumber(getApplicationContext()));
                    if (!like.equals(lphone)) {
                        cds.writeContact(c);
                    }
                } catch (EmotItException e) {
                    e.printStackTrace();
                }
            }

            cds.close();
            ELog.v(LOG_TAG, contacts.size() + " contacts cached");
        } else {
            ELog.v(LOG_TAG, "no contacts to cache");
        }
    }

    /**
     * Returns an empty string when the read yields null or no contacts, and onHandleIntent takes
     * that as the signal to skip the request.
     */
    private String readContacts(final Context context) {
        _deviceContacts = Helper.readDeviceContacts(context);

        if (_deviceContacts != null && _deviceContacts.size() > 0) {
            return Helper.composeContactsJSONString(_deviceContacts);
        }

        return "";
    }

    @SuppressWarnings("ConstantConditions")
    private void setDisplayName(ArrayList<Contact> dc, ArrayList<Contact> cc) {
        //match each cacheable contact (cc) to the device contact (dc) whose stripped phone number is the same
        for (int i = 0; i < cc.size(); i++) {
            Contact cc_temp = cc.get(i);
            for (int i_ = 0; i_ < dc.size(); i_++) {
                Contact dc_temp = dc.get(i_);
                // Server numbers are compared as given, but device numbers only after
                // stripPhoneNumber. The first matching device contact wins, so if two device
                // entries strip to the same number, the earlier one's name is used. Unmatched
                // contacts keep their parsed name.
                if (cc_temp.phoneNumber.equals(Helper.stripPhoneNumber(dc_temp.phoneNumber))) {
                    cc_temp.displayName = dc_temp.displayName;
                    break;
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        String cjs = readContacts(getApplicationContext());
        if (!cjs.isEmpty()) {
            addToPostData(getString(R.string.wsp_contacts), cjs);

            // The request is sent only when contacts were found, so for an empty device
            // onPostExecute never runs.
            JSONArray ja = downloadAndParseJSON(prepareHttpPostObject(postData));
            onPostExecute(ja);
        } else {
            ELog.v(LOG_TAG, "no contacts found on the device. aborting sync.");
        }
    }

    @Override
    void onPostExecute(JSONArray data) {
        if (!dataIsNull(data)) {
            try {
                if (GetJSONHelper.isSuccessful(data)) {
                    // A NullPointerException or JSONException from parsing or caching is printed
                    // and swallowed. If it is thrown before deleteAll runs, the old cache stays as
                    // it was.
                    JSONArray ja = GetJSONHelper.getResultJSONArray(data);
                    //writing retrieved contacts to database
                    cacheContacts(Parser.parseContacts(getApplicationContext(), ja));
                } else {
                    showToast(ErrorMessage.showErrorMessage(GetJSONHelper.getError(data)));
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        sendBroadcast(data);
    }

    /**
     * Has an empty body, so unlike the other services shown, this one sends no local broadcast
     * when a sync ends.
     */
    @Override
    void sendBroadcast(JSONArray data) {

    }
}
