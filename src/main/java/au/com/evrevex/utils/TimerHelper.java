/*
 * Turns a duration in milliseconds into zero-padded HH:MM:SS text.
 */
package au.com.evrevex.utils;

public class TimerHelper
{
    public static String getHumanFriendlyElapsedTime(long elapsedTime)
    {
        // Each field is taken modulo its range, so whole days are dropped: 3,725,000 ms gives
        // "01:02:05", and 90,000,000 ms (25 hours) gives "01:00:00".
        int seconds = (int) (elapsedTime / 1000) % 60;
        int minutes = (int) ((elapsedTime / (60 * 1000)) % 60);
        int hours = (int) ((elapsedTime / (60 * 60 * 1000)) % 24);

        String output = "";
        if (hours < 10)
        {
            output += "0" + hours;
        }
        else
        {
            output += hours;
        }

        output += ":";

        if (minutes < 10)
        {
            output += "0" + minutes;
        }
        else
        {
            output += minutes;
        }

        output += ":";

        if (seconds < 10)
        {
            output += "0" + seconds;
        }
        else
        {
            output += seconds;
        }

        return output;
    }
}
