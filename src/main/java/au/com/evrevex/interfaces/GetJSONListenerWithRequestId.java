package au.com.evrevex.interfaces;

import android.content.Context;

import org.json.JSONArray;

/**
 * Receives the reply of a request together with the ID the caller gave it; data is null when the
 * request failed.
 */
public interface GetJSONListenerWithRequestId
{
    void onGetJSONComplete(Context context, JSONArray data, String webServiceAction, int requestId);
}
