package au.com.evrevex.interfaces;

import android.content.Context;

import org.json.JSONArray;

/**
 * Outcomes of a GetJSONFile upload. onGetJSONFileError and onGetJSONParseError are called on the
 * background thread, the others on the UI thread.
 */
public interface OnGetJSONFileListener
{
    void onGetJSONComplete(Context context, JSONArray data, String webServiceAction, int requestID);

    void onGetJSONDataNull(Context context, String webServiceAction, int requestID);

    void onGetJSONNoInternet(Context context, String webServiceAction, int requestID);

    void onGetJSONFileError(Exception e);

    void onGetJSONParseError(Context context, String webServiceAction, String data, int requestID);
}
