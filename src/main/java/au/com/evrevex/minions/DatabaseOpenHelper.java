package au.com.evrevex.minions;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. The tables are created if they are missing, so the database works
 * whether or not the copy from assets has run yet.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper
{
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS contact ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "user_id INTEGER, "
            + "mobile_number TEXT, "
            + "profile_picture_url TEXT, "
            + "display_name TEXT)";

    private static final String CREATE_TABLE_PRESET_MESSAGES = "CREATE TABLE IF NOT EXISTS preset_messages ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "message_id INTEGER, "
            + "receiver_number TEXT, "
            + "receiver_profile_picture TEXT, "
            + "message_text TEXT, "
            + "message_colour_format TEXT, "
            + "preset_timestamp INTEGER, "
            + "reminder_timestamp INTEGER, "
            + "is_preset_message_sent INTEGER, "
            + "is_reminder_on INTEGER)";

    public DatabaseOpenHelper(Context context, String databaseName)
    {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    /**
     * Also runs for a database copied from assets, whose version is still 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(CREATE_TABLE_CONTACT);
        db.execSQL(CREATE_TABLE_PRESET_MESSAGES);
    }

    /**
     * There is only one version so far.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
