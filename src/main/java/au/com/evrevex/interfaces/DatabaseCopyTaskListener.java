package au.com.evrevex.interfaces;

/**
 * Outcome of a DatabaseCopyTask, called on the UI thread.
 */
public interface DatabaseCopyTaskListener
{
    void onDatabaseCopyComplete();

    void onDatabaseCopyFail(String reason);
}
