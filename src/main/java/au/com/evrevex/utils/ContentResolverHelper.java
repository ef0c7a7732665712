/*
 * Gets a path by reading the DATA column of the first row the content resolver returns for the
 * Uri.
 */
package au.com.evrevex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ContentResolverHelper
{
    /**
     * Returns the file path the media provider holds for contentUri, or "" when it has none.
     */
    public static String getPathFromUri(Context context, Uri contentUri)
    {
        String path = "";
        String[] projection = { MediaStore.MediaColumns.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        if (cursor != null)
        {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            // No rows, no DATA column (index -1) or a null value all leave the empty string, as a
            // null cursor does; only the first row is read.
            if (cursor.moveToFirst() && index != -1 && !cursor.isNull(index))
            {
                path = cursor.getString(index);
            }
            cursor.close();
        }
        return path;
    }
}
