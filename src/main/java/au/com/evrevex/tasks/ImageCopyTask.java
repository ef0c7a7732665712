/*
 * Runs the copy on the background thread and reports on the UI thread. doInBackground returns null
 * for success or a SaveFileException, and onPostExecute turns that into one of the two listener
 * calls. A cancelled task runs neither listener method.
 */
package au.com.evrevex.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import au.com.evrevex.exceptions.SaveFileException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.ImageCopyTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image from a content or file Uri into destination in the background, then tells the
 * listener on the UI thread: onCopyImageComplete(destination) or onCopyImageFailed.
 */
public class ImageCopyTask extends AsyncTask<Void, Void, SaveFileException>
{
    private static final String LOG_TAG = "ImageCopyTask";

    /**
     * Used only to reach the content resolver for _source.
     */
    private final Context _context;
    private final ImageCopyTaskListener _listener;
    private final Uri _source;
    private final File _destination;

    public ImageCopyTask(Context context, ImageCopyTaskListener listener, Uri source, File destination)
    {
        _context = context;
        _listener = listener;
        _source = source;
        _destination = destination;
    }

    /**
     * @return null when the image was copied
     */
    @Override
    protected SaveFileException doInBackground(Void... params)
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = _context.getContentResolver().openInputStream(_source);
            // Creates the destination or truncates an existing one; its parent directory must
            // already exist.
            os = new FileOutputStream(_destination);
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
            return null;
        }
        catch (IOException e)
        {
            ELog.e(LOG_TAG, "copying " + _source + " to " + _destination + " failed : " + e.toString());
            // The listener gets only this fixed message; the cause goes to the log.
            return new SaveFileException("The image could not be saved. Please try again.");
        }
        finally
        {
            // A failure while closing is only logged and does not change the result already
            // returned.
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (os != null)
                {
                    os.close();
                }
            }
            catch (IOException e)
            {
                ELog.e(LOG_TAG, e.toString());
            }
        }
    }

    @Override
    protected void onPostExecute(SaveFileException e)
    {
        if (e == null)
        {
            _listener.onCopyImageComplete(_destination);
        }
        else
        {
            _listener.onCopyImageFailed(e);
        }
    }
}
