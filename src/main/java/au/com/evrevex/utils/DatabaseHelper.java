/*
 * Tests only that a file exists at the context's database path; its contents are not opened.
 */
package au.com.evrevex.utils;

import android.content.Context;

public class DatabaseHelper
{
    public static boolean databaseExists(Context context, String databaseName)
    {
        return context.getDatabasePath(databaseName).exists();
    }
}
