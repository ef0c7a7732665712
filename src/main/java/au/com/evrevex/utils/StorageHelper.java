package au.com.evrevex.utils;

import android.os.Environment;

public class StorageHelper
{
    /**
     * Collapses every external storage state except mounted and mounted read-only into
     * MEDIA_REMOVED, so callers cannot tell unmounted, shared or checking apart.
     */
    public static String getStorageStatus()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return Environment.MEDIA_MOUNTED;
        }
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return Environment.MEDIA_MOUNTED_READ_ONLY;
            /*
             * We can only read the media
             */
        }

        else
        {
            return Environment.MEDIA_REMOVED;
            /*
             * Something else is wrong. It may be one of many other states, but all we need to know
             * is we can neither read nor write
             */
        }
        
    }
}
