/*
 * Reads web-service replies shaped as a JSON array whose first object holds "status" and,
 * depending on it, "result", "error" and "error_description". isSuccessful is the gate for every
 * other method: it lowercases the status and compares it with "successful", and any other value
 * counts as failure. The result getters return null on failure, and the error getters return null
 * on success, logging the status at debug level. String overloads parse the text as an array
 * first. An empty array or a missing key surfaces as JSONException.
 */
package au.com.evrevex.utils;

import au.com.evrevex.extensions.ELog;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJSONHelper
{
    private static final String LOG_TAG = "GetJSONHelper";

    /**
     * Returns the "error" text only for a failed reply; a failed reply without an "error" key
     * throws JSONException from getString.
     */
    public static String getError(JSONArray data) throws NullPointerException, JSONException
    {
        String error = null;
        if (!isSuccessful(data))
        {
            JSONObject dataObj = data.getJSONObject(0);
            error = dataObj.getString(WebServiceResultParam.ERROR.toString());
        }
        else
        {
            ELog.d(LOG_TAG, "Status was " + WebServiceResultStatus.SUCCESSFUL.toString());
        }
        return error;
    }

    /**
     * The text must be a JSON array; an object such as {"status":...} throws JSONException.
     */
    public static String getError(String jsonString) throws NullPointerException, JSONException
    {
        return getError(new JSONArray(jsonString));
    }

    /**
     * Same branch as getError, but it reads "error_description".
     */
    public static String getErrorDescription(JSONArray data) throws NullPointerException,
            JSONException
    {
        String errorDesc = null;
        if (!isSuccessful(data))
        {
            JSONObject dataObj = data.getJSONObject(0);
            errorDesc = dataObj.getString(WebServiceResultParam.ERROR_DESCRIPTION.toString());
        }
        else
        {
            ELog.d(LOG_TAG, "Status was " + WebServiceResultStatus.SUCCESSFUL.toString());
        }
        return errorDesc;
    }

    /**
     * On success "result" must be a JSON array; here an object there throws JSONException, as does
     * an array in getResultJSONObject.
     */
    public static JSONArray getResultJSONArray(JSONArray data) throws NullPointerException,
            JSONException
    {
        JSONArray resultObj = null;
        if (isSuccessful(data))
        {
            JSONObject dataObj = data.getJSONObject(0);
            resultObj = dataObj.getJSONArray(WebServiceResultParam.RESULT.toString());
        }
        else
        {
            ELog.d(LOG_TAG, "Status was " + WebServiceResultStatus.UNSUCCESSFUL.toString());
        }
        return resultObj;
    }

    public static JSONObject getResultJSONObject(JSONArray data) throws NullPointerException,
            JSONException
    {
        JSONObject resultObj = null;
        if (isSuccessful(data))
        {
            JSONObject dataObj = data.getJSONObject(0);
            resultObj = dataObj.getJSONObject(WebServiceResultParam.RESULT.toString());
        }
        else
        {
            ELog.d(LOG_TAG, "Status was " + WebServiceResultStatus.UNSUCCESSFUL.toString());
        }
        return resultObj;
    }

    public static JSONObject getResultJSONObject(String jsonString) throws NullPointerException,
            JSONException
    {
        return getResultJSONObject(new JSONArray(jsonString));
    }

    /**
     * For example, [{"status":"Successful"}] lowercases to "successful" and gives true, while
     * "success" gives false. An empty array throws JSONException at index 0.
     */
    public static boolean isSuccessful(JSONArray data) throws NullPointerException, JSONException
    {
        if (data == null)
        {
            throw new NullPointerException("data cannot be null");
        }
        JSONObject dataObj = data.getJSONObject(0);
        if (dataObj.getString(WebServiceResultParam.STATUS.toString()).toLowerCase(Locale.getDefault())
                .equals(WebServiceResultStatus.SUCCESSFUL.toString()))
        {
            return true;
        }
        return false;
    }

    public static boolean isSuccessful(String jsonString) throws NullPointerException,
            JSONException
    {
        return isSuccessful(new JSONArray(jsonString));
    }

    /**
     * True only for a failed reply whose lowercased "error" equals "invalid_access_token". A
     * successful reply returns false without the "error" key being read.
     */
    public static boolean isInvalidAccessToken(JSONArray data) throws JSONException
    {
        if (data == null)
        {
            throw new NullPointerException("data cannot be null");
        }

        JSONObject dataObj = data.getJSONObject(0);
        if (dataObj.getString(WebServiceResultParam.STATUS.toString()).toLowerCase(Locale.getDefault())
                .equals(WebServiceResultStatus.SUCCESSFUL.toString()))
        {
            return false;
        }

        String error = dataObj.getString(WebServiceResultParam.ERROR.toString()).toLowerCase(Locale.getDefault());
        if (error.equals(WebServiceErrors.INVALID_ACCESS_TOKEN.toString()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public static boolean isInvalidAccessToken(String jsonString) throws JSONException
    {
        return isInvalidAccessToken(new JSONArray(jsonString));
    }

    /**
     * Same check as isInvalidAccessToken, matching "requested_data_does_not_exist" instead.
     */
    public static boolean isDataNotExist(JSONArray data) throws JSONException
    {
        if (data == null)
        {
            throw new NullPointerException("data cannot be null");
        }

        JSONObject dataObj = data.getJSONObject(0);
        if (dataObj.getString(WebServiceResultParam.STATUS.toString()).toLowerCase(Locale.getDefault())
                .equals(WebServiceResultStatus.SUCCESSFUL.toString()))
        {
            return false;
        }

        String error = dataObj.getString(WebServiceResultParam.ERROR.toString()).toLowerCase(Locale.getDefault());
        if (error.equals(WebServiceErrors.REQUESTED_DATA_DOES_NOT_EXIST.toString()))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The lowercase wire values matter because the reply's error text is lowercased before it is
     * compared with them.
     */
    public enum WebServiceErrors
    {
        INVALID_ACCESS_TOKEN("invalid_access_token"),

        REQUESTED_DATA_DOES_NOT_EXIST("requested_data_does_not_exist");

        private final String _inString;

        private WebServiceErrors(String s)
        {
            this._inString = s;
        }

        @Override
        public String toString()
        {
            return _inString;
        }
    }

    /**
     * Keys are looked up as written, case-sensitive, unlike the status and error values.
     */
    public enum WebServiceResultParam
    {
        ERROR("error"),

        ERROR_DESCRIPTION("error_description"),

        RESULT("result"),

        STATUS("status");

        private final String _inString;

        private WebServiceResultParam(String s)
        {
            this._inString = s;
        }

        @Override
        public String toString()
        {
            return _inString;
        }
    }

    public enum WebServiceResultStatus
    {
        SUCCESSFUL("successful"),

        /**
         * Appears only in log text; no status is ever compared with it.
         */
        UNSUCCESSFUL("unsuccessful");

        private final String _inString;

        private WebServiceResultStatus(String s)
        {
            this._inString = s;
        }

        @Override
        public String toString()
        {
            return _inString;
        }
    }
}
