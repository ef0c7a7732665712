package au.com.evrevex.interfaces;

import android.content.Context;

import org.json.JSONArray;

/**
 * Receives the reply of a GetJSONPOST request; data is null when the request failed.
 */
public interface GetJSONListener
{
    void onGetJSONComplete(Context context, JSONArray data, String webServiceAction);
}
