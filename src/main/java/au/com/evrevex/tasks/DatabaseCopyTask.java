package au.com.evrevex.tasks;

import android.content.Context;
import android.os.AsyncTask;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.DatabaseCopyTaskListener;
import au.com.evrevex.utils.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the asset named like the database into the database path, unless a database already
 * exists there. The context must be the DatabaseCopyTaskListener; it is told the outcome on the
 * UI thread.
 */
public class DatabaseCopyTask extends AsyncTask<Void, Void, String>
{
    private static final String LOG_TAG = "DatabaseCopyTask";

    private final Context _context;
    private final String _databaseName;
    private final DatabaseCopyTaskListener _listener;

    public DatabaseCopyTask(Context context, String databaseName)
    {
        _context = context;
        _databaseName = databaseName;
        _listener = (DatabaseCopyTaskListener) context;
    }

    /**
     * @return null when the database is in place, otherwise the reason it is not
     */
    @Override
    protected String doInBackground(Void... params)
    {
        // The database may have been opened, and so created, since the task was started
        if (DatabaseHelper.databaseExists(_context, _databaseName))
        {
            return null;
        }

        File databaseFile = _context.getDatabasePath(_databaseName);
        databaseFile.getParentFile().mkdirs();
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = _context.getAssets().open(_databaseName);
            os = new FileOutputStream(databaseFile);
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
            return "database " + _databaseName + " could not be copied : " + e.toString();
        }
        finally
        {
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
    protected void onPostExecute(String failReason)
    {
        if (failReason == null)
        {
            _listener.onDatabaseCopyComplete();
        }
        else
        {
            _listener.onDatabaseCopyFail(failReason);
        }
    }
}
