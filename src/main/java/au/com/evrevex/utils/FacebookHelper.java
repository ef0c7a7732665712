package au.com.evrevex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import au.com.evrevex.extensions.ELog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FacebookHelper
{
    private static final String LOG_TAG = "FacebookHelper";

    /**
     * Logs the Base64 SHA-1 hash of each signing certificate of the package, the key hash Facebook
     * asks for, and returns the last one (null if there is none).
     */
    @SuppressWarnings("deprecation")
    public static String getKeyHash(Context context, String packageName)
    {
        String keyHash = null;
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // An unsigned package has no signatures
            if (info.signatures != null)
            {
                for (Signature signature : info.signatures)
                {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    keyHash = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
                    ELog.d(LOG_TAG, "KeyHash : " + keyHash);
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            ELog.e(LOG_TAG, e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            ELog.e(LOG_TAG, e.toString());
        }
        return keyHash;
    }
}
