package au.com.evrevex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import au.com.evrevex.exceptions.EMLException;

public class ActivityHelper
{
    public static void clearStackAndStart(Activity activity, Class<?> target) throws EMLException
    {
        clearStackAndStart(activity, target, null);
    }

    /**
     * Starts target as the only activity of a new task and finishes activity, so back cannot
     * return to it. extras, if not null, become the intent's extras.
     */
    public static void clearStackAndStart(Activity activity, Class<?> target, Bundle extras)
            throws EMLException
    {
        if (activity == null || target == null)
        {
            throw new EMLException("activity or target cannot be null");
        }

        Intent intent = new Intent(activity, target);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
        activity.finish();
    }
}
