package au.com.belvifen.emotit.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import au.com.belvifen.emotit.objects.Contact;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.minions.DatabaseOpenHelper;

import java.util.ArrayList;

/**
 * Data source for saving contact information in the phone itself
 */
public class ContactsDataSource {

    private static final String DISPLAY_NAME = "display_name";
    private static final String LOG_TAG = "ContactsDataSource";
    private static final String MOBILE_NUMBER = "mobile_number";
    private static final String PROFILE_PICTURE_URL = "profile_picture_url";
    private static final String TABLE_CONTACT = "contact";
    private static final String USER_ID = "user_id";
    private static final String _ID = "_id";

    /**
     * Null until open() runs, and every query, insert and delete uses it, so open() must come
     * first.
     */
    private SQLiteDatabase _database;
    private final DatabaseOpenHelper _dbOpenHelper;

    /**
     * Default constructor
     *
     * @param context
     */
    public ContactsDataSource(Context context) {
        // Uses the same "emotit.db" file as PresetMessagesDataSource, so each class only touches
        // its own table.
        _dbOpenHelper = new DatabaseOpenHelper(context, "emotit.db");
    }

    /**
     * Close an instance of this class
     */
    public void close() {
        _dbOpenHelper.close();
    }

    /**
     * Delete all contacts in the database
     * <p/>
     * @return number of rows deleted
     */
    public int deleteAll() {
        int dc = _database.delete(TABLE_CONTACT, null /* all */, null);
        ELog.i(LOG_TAG, "cache " + dc + " row(s) deleted");
        return dc;
    }

    /**
     * open the database
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        if (_dbOpenHelper != null) {
            _database = _dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Read a particular contact saved in the phone itself by phoneNumber
     * <p/>
     * @param phoneNumber
     * @return the first contact whose number ends with phoneNumber, or null
     */
    public Contact readContact(String phoneNumber) {

        // The leading "%" matches any stored number that ends with phoneNumber, so "412345678"
        // finds "0412345678". A null argument becomes the text "%null". There is no ORDER BY, so
        // "first" is whatever row SQLite returns first.
        Cursor cursor = _database.query(TABLE_CONTACT,
                null,
                MOBILE_NUMBER + " LIKE ?",
                new String[] { "%" + phoneNumber },
                null,
                null,
                null);

        Contact cc = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            cc = cursorToContact(cursor);
            cursor.close();
        } else {
            cursor.close();
        }

        return cc;
    }

    /**
     * Read all the contacts saved in the phone
     * <p/>
     * @return the contacts, or null if there are none
     */
    public ArrayList<Contact> readContacts() {
        Cursor cursor = _database.query(TABLE_CONTACT,
                null /* all */,
                null,
                null,
                null,
                null,
                null);

        // Stays null when the table is empty, so callers get null rather than an empty list.
        ArrayList<Contact> contacts = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            contacts = new ArrayList<Contact>();
            while (!cursor.isAfterLast()) {
                Contact cc = cursorToContact(cursor);
                contacts.add(cc);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
        }

        return contacts;
    }

    /**
     * Write a particular contact to phone itself
     * <p/>
     * @param contact
     * @return the row ID of the inserted row, or -1 on error
     */
    public long writeContact(Contact contact) {
        ContentValues cv = new ContentValues();
        cv.put(MOBILE_NUMBER, contact.phoneNumber);
        cv.put(PROFILE_PICTURE_URL, contact.profilePictureURL);
        cv.put(USER_ID, contact.userID);
        cv.put(DISPLAY_NAME, contact.displayName);

        // insert reports failure by returning -1, not by throwing.
        return _database.insert(TABLE_CONTACT, null, cv);
    }

    /**
     * Convert a cursor to a contact object
     *
     * @param cursor
     * @return
     */
    private Contact cursorToContact(Cursor cursor) {
        Contact contact = new Contact();
        // Every column is present because the query selects all columns (null projection), so
        // getColumnIndex never returns -1 here.
        contact.id = cursor.getLong(cursor.getColumnIndex(_ID));
        contact.phoneNumber = cursor.getString(cursor.getColumnIndex(MOBILE_NUMBER));
        contact.profilePictureURL = cursor.getString(cursor.getColumnIndex(PROFILE_PICTURE_URL));
        contact.userID = cursor.getLong(cursor.getColumnIndex(USER_ID));
        contact.displayName = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));

        return contact;
    }
}
