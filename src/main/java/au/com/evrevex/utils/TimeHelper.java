/*
 * Formats an android.text.format.Time as 12-hour clock text with an AM/PM marker.
 */
package au.com.evrevex.utils;

import android.text.format.Time;

public class TimeHelper
{
    public static String getHumanFriendlyTime(Time time)
    {
        String output = "";
        if (time.hour < 10)
        {
            output += "0" + time.hour;
        }
        else
        {
            output += time.hour;
        }

        output += ":";

        if (time.minute < 10)
        {
            output += "0" + time.minute;
        }
        else
        {
            output += time.minute;
        }

        output += " ";
        if (time.hour < 12)
        {
            output += "a.m.";
        }
        else
        {
            output += "p.m.";
        }

        return time.format("%I:%M %p");
    }
}
