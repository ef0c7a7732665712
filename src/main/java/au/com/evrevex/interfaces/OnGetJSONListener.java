package au.com.evrevex.interfaces;

import android.content.Context;

import org.json.JSONArray;

/**
 * Outcomes of a GetJSON request, each called once on the UI thread. onGetJSONComplete always gets
 * a non-null array.
 */
public interface OnGetJSONListener
{
    void onGetJSONComplete(Context context, JSONArray data, String webServiceAction, int requestID);

    void onGetJSONDataNull(Context context, String webServiceAction, int requestID);

    void onGetJSONIOError(Context context, String webServiceAction, int requestID);

    void onGetJSONNoInternet(Context context, String webServiceAction, int requestID);

    void onGetJSONParseError(Context context, String webServiceAction, String data, int requestID);
}
