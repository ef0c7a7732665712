/*
 * Stores preset messages as rows of the preset_messages table in the emotit.db SQLite file, which
 * ContactsDataSource also opens, and turns those rows back into PresetMessage objects. The
 * constructor only creates the helper, so open() must run before any read, write or delete,
 * because each of those uses the handle that open() sets. writePresetMessage maps getters to
 * columns, and cursorToPresetMessage maps columns back to setters, turning stored second
 * timestamps into milliseconds. Both read methods return null, not an empty result, when nothing
 * matches.
 */
package au.com.belvifen.emotit.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import au.com.belvifen.emotit.objects.PresetMessage;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.minions.DatabaseOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class PresetMessagesDataSource {

    private static final String IS_PRESET_MESSAGE_SENT = "is_preset_message_sent";
    private static final String IS_REMINDER_ON = "is_reminder_on";
    private static final String LOG_TAG = "PresetMessagesDataSource";
    private static final String MESSAGE_COLOR_FORMAT = "message_colour_format";
    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE_TEXT = "message_text";
    private static final String PRESET_TIMESTAMP = "preset_timestamp";
    private static final String RECEIVER_NUMBER = "receiver_number";
    private static final String RECEIVER_PROFILE_PICTURE = "receiver_profile_picture";
    private static final String REMINDER_TIMESTAMP = "reminder_timestamp";
    private static final String TABLE_PRESET_MESSAGES = "preset_messages";
    private static final String _ID = "_id";

    /**
     * Null until open() assigns it; deleteAll, both read methods and writePresetMessage all
     * dereference it.
     */
    private SQLiteDatabase _database;
    private final DatabaseOpenHelper _dbOpenHelper;

    /**
     * Constructor
     *
     * @param context
     */
    public PresetMessagesDataSource(Context context) {
        // Only builds the helper and opens no database here, so call open() next.
        _dbOpenHelper = new DatabaseOpenHelper(context, "emotit.db");
    }

    /**
     * Close the database
     */
    public void close() {
        _dbOpenHelper.close();
    }

    /**
     * Delete all preset messages in the database
     * <p/>
     * @return number of rows deleted
     */
    public int deleteAll() {
        int dc = _database.delete(TABLE_PRESET_MESSAGES, null /* all */, null);
        ELog.i(LOG_TAG, "cache " + dc + " row(s) deleted");
        return dc;
    }

    /**
     * Open the database
     *
     * @throws SQLException
     */
    public void open() throws SQLException {
        if (_dbOpenHelper != null) {
            _database = _dbOpenHelper.getWritableDatabase();
        }
    }

    /**
     * Read a preset message by ID
     * <p/>
     * @param id
     * @return the preset message, or null if not found
     */
    public PresetMessage readPresetMessage(long id) {

        // Matches on the message_id column, not the _id row key; the long is written into the
        // clause as text, so id 42 gives message_id=42.
        Cursor cursor = _database.query(TABLE_PRESET_MESSAGES,
                null /* all */,
                MESSAGE_ID + "=" + id,
                null,
                null,
                null,
                null);

        PresetMessage pm = null;

        // When several rows share the message_id, only the first row the cursor yields is
        // returned.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            pm = cursorToPresetMessage(cursor);
            cursor.close();
        } else {
            cursor.close();
        }

        return pm;
    }

    /**
     * Read all the preset messages saved in the phone's database
     * <p/>
     * @return the preset messages, or null if there are none
     */
    public ArrayList<PresetMessage> readPresetMessages() {
        Cursor cursor = _database.query(TABLE_PRESET_MESSAGES,
                null /* all */,
                null,
                null,
                null,
                null,
                null);

        // Stays null when the table is empty, so callers must check for null before iterating.
        ArrayList<PresetMessage> presetMessages = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            presetMessages = new ArrayList<PresetMessage>();
            while (!cursor.isAfterLast()) {
                PresetMessage pm = cursorToPresetMessage(cursor);
                presetMessages.add(pm);
                cursor.moveToNext();
            }
            cursor.close();
        } else {
            cursor.close();
        }

        return presetMessages;
    }

    /**
     * Write a preset message to the phone's database
     * <p/>
     * @param presetMessage
     * @return the row ID of the inserted row, or -1 on error
     */
    public long writePresetMessage(PresetMessage presetMessage) {
        ContentValues cv = new ContentValues();
        // Booleans are bound as 1 or 0, and cursorToPresetMessage reads them back by comparing
        // with 1.
        cv.put(IS_PRESET_MESSAGE_SENT, presetMessage.isPresetMessageSent());
        cv.put(IS_REMINDER_ON, presetMessage.isReminderOn());
        cv.put(MESSAGE_COLOR_FORMAT, presetMessage.getColorFormat());
        cv.put(MESSAGE_TEXT, presetMessage.getText());
        // Written as the getter returns it; cursorToPresetMessage multiplies this column and the
        // reminder column by 1000, so both values must be in seconds for a round trip to give the
        // same instant.
        cv.put(PRESET_TIMESTAMP, presetMessage.getPresetTimestamp());
        cv.put(RECEIVER_PROFILE_PICTURE, presetMessage.getReceiverProfilePicture());
        cv.put(RECEIVER_NUMBER, presetMessage.getReceiverNumber());
        cv.put(REMINDER_TIMESTAMP, presetMessage.getReminderTimestamp());
        // message_id is the key readPresetMessage looks up, while the row ID that insert returns
        // is the separate _id value.
        cv.put(MESSAGE_ID, presetMessage.getMessageID());

        return _database.insert(TABLE_PRESET_MESSAGES, null, cv);
    }

    /**
     * Convert a cursor to a preset message object
     */
    private PresetMessage cursorToPresetMessage(Cursor cursor) {
        PresetMessage pm = new PresetMessage();
        pm.setColorFormat(cursor.getString(cursor.getColumnIndex(MESSAGE_COLOR_FORMAT)));
        pm.setId(cursor.getLong(cursor.getColumnIndex(_ID)));
        // Only a stored 1 counts as sent; 0 or any other integer gives false.
        pm.setPresetMessageSent(cursor.getInt(cursor.getColumnIndex(IS_PRESET_MESSAGE_SENT)) == 1);
        // stored timestamps are UTC seconds
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar calendar = Calendar.getInstance(utc);
        // Seconds become milliseconds, so a stored 1500 gives 1500000; the 1000l literal keeps the
        // product in long arithmetic.
        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(PRESET_TIMESTAMP)) * 1000l);
        // Changing the zone keeps the same instant, so getTimeInMillis on the next line still
        // returns the stored seconds times 1000; the zone affects only calendar fields.
        calendar.setTimeZone(Calendar.getInstance().getTimeZone());
        pm.setPresetTimestamp(calendar.getTimeInMillis());
        pm.setReceiverNumber(cursor.getString(cursor.getColumnIndex(RECEIVER_NUMBER)));
        pm.setReceiverProfilePicture(cursor.getString(cursor.getColumnIndex(RECEIVER_PROFILE_PICTURE)));
        pm.setReminderOn(cursor.getInt(cursor.getColumnIndex(IS_REMINDER_ON)) == 1 ? true : false);
        // The same Calendar is reused, so its zone is set back to UTC before the reminder column
        // is loaded.
        calendar.setTimeZone(utc);
        calendar.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(REMINDER_TIMESTAMP)) * 1000l);
        calendar.setTimeZone(Calendar.getInstance().getTimeZone());
        pm.setReminderTimestamp(calendar.getTimeInMillis());
        pm.setText(cursor.getString(cursor.getColumnIndex(MESSAGE_TEXT)));
        pm.setMessageID(cursor.getLong(cursor.getColumnIndex(MESSAGE_ID)));

        return pm;
    }
}
