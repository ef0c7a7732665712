package au.com.evrevex.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DeviceHelper
{
    /**
     * The ANDROID_ID that many Android 2.2 devices share.
     */
    private static final String FROYO_SHARED_ANDROID_ID = "9774d56d682e549c";

    /**
     * Returns the device's ANDROID_ID, or the serial number where that is missing or, on Android
     * 2.2, the shared value.
     */
    @SuppressWarnings("deprecation")
    public static String getAndroidID(Context context, int sdkInt)
    {
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidID == null
                || (sdkInt == Build.VERSION_CODES.FROYO && FROYO_SHARED_ANDROID_ID.equals(androidID)))
        {
            androidID = Build.SERIAL;
        }
        return androidID;
    }
}
