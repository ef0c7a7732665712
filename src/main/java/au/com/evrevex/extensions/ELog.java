package au.com.evrevex.extensions;

import android.util.Log;

/**
 * Logs through android.util.Log while DEBUG is true. A null message is logged as "null", because
 * Log itself throws on null.
 */
public final class ELog
{
    private static final boolean DEBUG = true;

    private ELog()
    {
    }

    public static void d(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.v(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.w(tag, String.valueOf(msg));
        }
    }
}
