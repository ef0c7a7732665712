/*
 * Base for services that each send one form-encoded POST to the web service and turn the JSON
 * reply into an array. A subclass's onHandleIntent calls this class's onHandleIntent first. That
 * call resets the shared postData list and fills it with the token, action, key and device fields
 * taken from the intent. The subclass then appends its own fields with addToPostData and passes
 * the list through prepareHttpPostObject and downloadAndParseJSON. It hands the result, which is
 * null on any failure, to its onPostExecute, which ends by calling sendBroadcast. showToast lets
 * this worker-thread code show messages on the main thread.
 */
package au.com.belvifen.emotit.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Handler;

import au.com.belvifen.emotit.EmotItSettings;
import au.com.belvifen.emotit.EmotItToast;
import au.com.belvifen.emotit.R;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.utils.DeviceHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public abstract class BaseIntentService extends IntentService {
    public static final String EXTRA_ACCESS_TOKEN = "extraAccessToken";
    public static final String EXTRA_ACTION = "extraAction";
    public static final String EXTRA_AUTHORIZED_ONLY = "extraAuthorizedOnly";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_FORCE = "extraForce";
    private static final String LOG_TAG = "BaseIntentService";
    private static final String NAME = "BaseIntentService";
    private int force;
    /**
     * Rebuilt for each intent in onHandleIntent. It stays null until the first intent is handled,
     * so addToPostData cannot be used before that.
     */
    protected ArrayList<NameValuePair> postData;

    public BaseIntentService(String name) {
        super(name);
    }


    /**
     * True only when the character is an opening bracket. downloadAndParseJSON uses it to tell an
     * array reply from a single object.
     */
    private Boolean isAJSONArray(Character c) {
        return c.toString().equals("[") ? true : false;
    }

    /**
     * Requires an active, connected network, then sends a probe request to a public site with a 5
     * second connect timeout. Only an HTTP 200 answer counts as online, and any IOException gives
     * false. The call blocks, so it relies on running on the service's worker thread.
     */
    private Boolean isInternetAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            try {
                URL url = new URL("http://www.google.com/");
                HttpURLConnection hurlc = (HttpURLConnection) url.openConnection();
                hurlc.setRequestProperty("User-Agent", "test");
                hurlc.setRequestProperty("Connection", "close");
                hurlc.setConnectTimeout(5000);
                hurlc.connect();
                int responseCode = hurlc.getResponseCode();
                hurlc.disconnect();
                return responseCode == HttpURLConnection.HTTP_OK ? true : false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else
            return false;
    }

    /**
     * Each subclass calls this with the parsed reply, or with null when the request failed, to
     * show errors before it broadcasts.
     */
    abstract void onPostExecute(JSONArray jsonArray);

    /**
     * Delivers the outcome to listeners. The implementations shown here always broadcast and
     * attach the reply text only when the array is not null.
     */
    abstract void sendBroadcast(JSONArray jsonArray);

    /**
     * Rejects an empty name or value with IllegalArgumentException. A null argument fails earlier,
     * with a NullPointerException from isEmpty.
     */
    protected void addToPostData(String param, String value) {
        if (param.isEmpty() || value.isEmpty()) {
            throw new IllegalArgumentException("param or value is empty");
        }

        postData.add(new BasicNameValuePair(param, value));
    }

    /**
     * With canBeEmpty true, only the name must be non-empty, so a field can be sent with an empty
     * value. With false, it behaves like the two-argument form.
     */
    protected void addToPostData(String param, String value, boolean canBeEmpty) {
        if (!canBeEmpty) {
            if (param.isEmpty() || value.isEmpty()) {
                throw new IllegalArgumentException("param or value is empty");
            } else
                postData.add(new BasicNameValuePair(param, value));
        } else {
            if (param.isEmpty()) {
                throw new IllegalArgumentException("param cannot be empty");
            } else
                postData.add(new BasicNameValuePair(param, value));
        }
    }

    /**
     * downloadAndParseJSON returns null when there is no connection, a non-200 status, no body or
     * a parse error. In that case this shows a generic toast and returns true.
     */
    protected boolean dataIsNull(JSONArray jsonArray) {
        if (jsonArray == null) {
            showToast("Unable to process request due to a connectivity issue. Please try again later.");
            return true;
        } else
            return false;
    }

    /**
     * Returns null unless the network check passes, the POST answers 200 with a body, and that
     * body parses. Every exception is caught and printed rather than thrown to the caller.
     */
    protected JSONArray downloadAndParseJSON(HttpPost httpPost) {
        JSONArray jsonArray = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        InputStream inputStream = null;

        // Start time for the logged duration, which also covers the connectivity probe and the
        // request itself.
        long startTime = System.currentTimeMillis();

        if (isInternetAvailable()) {
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("ANDROID");

            try {
                HttpResponse response = httpClient.execute(httpPost);
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = response.getEntity();

                    if (httpEntity != null) {
                        inputStream = httpEntity.getContent();
                        inputStreamReader = new InputStreamReader(inputStream, "utf-8");
                        bufferedReader = new BufferedReader(inputStreamReader, 8);
                        StringBuilder stringBuilder = new StringBuilder();
                        String line;

                        // Lines are rejoined with newlines and then trimmed, so leading whitespace
                        // cannot hide the first character tested below.
                        while ((line = bufferedReader.readLine()) != null)
                            stringBuilder.append(line + "\n");

                        String result = stringBuilder.toString().trim();
                        // An empty body makes charAt throw, and the general catch below turns that
                        // into a null result.
                        Character c = result.charAt(0);

                        // a single JSON object is wrapped so the result is always an array
                        if (!isAJSONArray(c)) {
                            // For example, a reply of {"a":1} becomes [{"a":1}] and parses as a
                            // one-element array.
                            result = "[" + result + "]";
                        }

                        // Releases the entity's stream once its text has been read.
                        httpEntity.consumeContent();

                        long endTime = System.currentTimeMillis();
                        long duration = endTime - startTime;

                        ELog.d(LOG_TAG, "Duration : " + Long.toString(duration) + " (ms) : ");

                        jsonArray = new JSONArray(result);
                    }
                }
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            } catch (IOException ioException) {
                // An aborted request also ends in an IOException. Its trace is printed only when
                // the post was not aborted.
                if (!httpPost.isAborted())
                    ioException.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Streams are closed on every path. The client is closed after them even when
                // closing a stream throws an IOException.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (inputStreamReader != null)
                        inputStreamReader.close();
                    if (bufferedReader != null)
                        bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                httpClient.close();
            }

        } else
            jsonArray = null;

        return jsonArray;
    }

    /**
     * Subclasses must call this before adding fields, because it replaces postData. It throws
     * RuntimeException when the authorized-only, action or force extra is missing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        postData = new ArrayList<NameValuePair>();

        if (!intent.hasExtra(EXTRA_AUTHORIZED_ONLY)) {
            throw new RuntimeException("extraAuthorizedOnly not set");
        }

        // The default of true is never used because presence was checked above. When the flag is
        // true, an access token extra is also required and is sent first.
        if (intent.getBooleanExtra(EXTRA_AUTHORIZED_ONLY, true)) {
            if (!intent.hasExtra(EXTRA_ACCESS_TOKEN)) {
                throw new RuntimeException("extraAccessToken not set");
            }

            postData.add(new BasicNameValuePair(getString(R.string.wsp_access_token), intent.getStringExtra(EXTRA_ACCESS_TOKEN)));
        }

        if (!intent.hasExtra(EXTRA_ACTION)) {
            throw new RuntimeException("extraAction not set");
        }

        postData.add(new BasicNameValuePair(getString(R.string.wsp_action), intent.getStringExtra(EXTRA_ACTION)));

        if (!intent.hasExtra(EXTRA_FORCE)) {
            throw new RuntimeException("extraForce not set");
        }

        force = intent.getIntExtra(EXTRA_FORCE, 0);

        // Each request built from this list carries the API key, the device ID and the device type
        // after the fields taken from the intent.
        postData.add(new BasicNameValuePair(getString(R.string.wsp_api_key), EmotItSettings.WEB_API_KEY));
        postData.add(new BasicNameValuePair(getString(R.string.wsp_device_id), DeviceHelper.getAndroidID(getApplicationContext(), Build.VERSION.SDK_INT)));
        postData.add(new BasicNameValuePair(getString(R.string.wsp_device_type), EmotItSettings.DEVICE_TYPE));

    }

    /**
     * Builds a POST to the configured web service URL with postData as a form body in the encoding
     * library's default charset. If encoding fails, the post is returned without a body.
     */
    protected HttpPost prepareHttpPostObject(ArrayList<NameValuePair> postData) {
        ELog.d(LOG_TAG, "preparing httpPost object with " + postData.size() + " post parameters");

        HttpPost httpPost = new HttpPost(EmotItSettings.WEB_SERVICE_URL);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postData));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return httpPost;
    }

    /**
     * Same as prepareHttpPostObject, except that the form body is explicitly encoded as UTF-8,
     * which matters for non-ASCII values.
     */
    protected HttpPost prepareHttpPostObjectForSetPresetMessage(ArrayList<NameValuePair> postData) {
        ELog.d(LOG_TAG, "preparing httpPost object with " + postData.size() + " post parameters");

        HttpPost httpPost = new HttpPost(EmotItSettings.WEB_SERVICE_URL);

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return httpPost;
    }

    /**
     * onHandleIntent runs on a worker thread, so the toast is posted to a handler on the main
     * looper rather than shown directly.
     */
    protected void showToast(String message) {
        Handler handler = new Handler(getMainLooper());
        handler.post(new EmotItToast(getApplicationContext(), message));
    }
}
