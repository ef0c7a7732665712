package au.com.evrevex.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import au.com.evrevex.extensions.ELog;

/**
 * Makes a newly written photo show up in the gallery. The constructor only hands the file to the
 * media scanner, which scans it on its own thread, so it returns at once.
 */
public class MediaScannerPhoto implements MediaScannerConnection.OnScanCompletedListener
{
    private static final String LOG_TAG = "MediaScannerPhoto";
    private static final String MIME_TYPE = "image/jpeg";

    public MediaScannerPhoto(Context context, Uri fileUri)
    {
        MediaScannerConnection.scanFile(context, new String[] { fileUri.getPath() }, new String[] { MIME_TYPE }, this);
    }

    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        ELog.d(LOG_TAG, "scanned " + path + " : " + uri);
    }
}
