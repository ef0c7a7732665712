/*
 * Runs a caller-built HttpPost through AndroidHttpClient on an AsyncTask worker thread and parses
 * a 200 reply into a JSONArray. A body not starting with '[' is wrapped in brackets first.
 * downloadAndParseJSON checks connectivity, then checks isCancelled before the request, after it
 * and before parsing. Failures are logged only, so onPostExecute hands null to onGetJSONComplete
 * in those cases.
 */
package au.com.evrevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.GetJSONListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;

@Deprecated
public class GetJSONPOST extends AsyncTask<HttpPost, Void, JSONArray> {

	private final GetJSONListener _callback;
	private final String _webServiceAction;
	private final Context _context;
	private final static String LOG_TAG = "GetJSONPOST";

	public GetJSONPOST(Context context, GetJSONListener callback, String webServiceAction) {
		_context = context;
		_callback = callback;
		_webServiceAction = webServiceAction;
	}

	@Override
	protected JSONArray doInBackground(HttpPost... params) {
		// Only the first HttpPost given to execute is run.
		return downloadAndParseJSON(params[0]);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(JSONArray jsonArray) {
		// With a null context the result is dropped and nothing is logged.
		if (_context != null) {
			_callback.onGetJSONComplete(_context, jsonArray, _webServiceAction);
		}
	}

	@Override
	protected void onCancelled() {
	}

	private JSONArray downloadAndParseJSON(HttpPost httpPost) {
		JSONArray returnJSONArray = null;
		long startTime = System.currentTimeMillis();
		// Check for internet connection
		if (isInternetAvailable()) {
			ELog.d(LOG_TAG, "Downloading json from : " + httpPost.getURI() + " ; Web service action : " + _webServiceAction);

			// A new client is created for each call and closed in the finally block, which also
			// runs on the early returns.
			AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Android");
			InputStream inputStream = null;
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;

			try {

				if (isCancelled()) {
					return null;
				}
				HttpResponse response = httpclient.execute(httpPost);
				int httpStatusCode = response.getStatusLine().getStatusCode();
				if (isCancelled()) {
					return null;
				}
				// A non-200 status returns null without logging.
				if (httpStatusCode == 200) {
					HttpEntity httpEntity = response.getEntity();
					if (httpEntity != null) {
						inputStream = httpEntity.getContent();
						// Process input stream here
						inputStreamReader = new InputStreamReader(inputStream, "utf-8");
						// The reader buffer is only 8 characters.
						bufferedReader = new BufferedReader(inputStreamReader, 8);
						StringBuilder stringBuilder = new StringBuilder();
						String line = "";
						while ((line = bufferedReader.readLine()) != null) {
							stringBuilder.append(line + "\n");
						}
						// trim removes the last appended newline. An empty body makes charAt(0)
						// throw StringIndexOutOfBoundsException, which the generic catch logs, so
						// the result is null.
						String json = stringBuilder.toString().trim();
						
					 	Character firstCharacter = json.charAt(0);
					 	 				
						if (!isAJSONArray(firstCharacter)) {
							json = "[" + json + "]";
						}
						
						// The entity is consumed before parsing, so the connection is released
						// even when the JSON fails to parse.
						httpEntity.consumeContent();

						long duration = System.currentTimeMillis() - startTime;
						// Integer division: 1500 ms is logged as 1 (s).
						ELog.i(LOG_TAG, "Duration : " + duration / 1000 + " (s) : " + _webServiceAction);

						if (isCancelled()) {
							return null;
						}
						returnJSONArray = new JSONArray(json);

					}
				} else {
					return null;
				}

			} catch (JSONException e) {
				ELog.e(LOG_TAG, "Error parsing JSON." + e.toString());

			} catch (IOException e) {
				// An aborted request is not logged, since abort is the expected way such a request
				// ends.
				if (!httpPost.isAborted()) {
					ELog.e(LOG_TAG, "I/O Error while downloading " + httpPost.getURI() + " ; Web service action : " + _webServiceAction);
				}

			} catch (Exception e) {
				ELog.e(LOG_TAG, e.toString());
			} finally {
				try {
					if (inputStream != null) {
						inputStream.close();
					}
					if (inputStreamReader != null) {
						inputStreamReader.close();
					}
					if (bufferedReader != null) {
						bufferedReader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				httpclient.close();
			}
		}
		return returnJSONArray;
	}

	private Boolean isAJSONArray(Character inChar) {
		String firstCharString = inChar.toString();
		if (firstCharString.equals("[")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only checks that an active network exists; isConnected is not consulted and no request is
	 * made.
	 */
	private Boolean isInternetAvailable() {
		Boolean isAvailable = false;
		if (_context != null) {
			ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if (networkInfo != null) {
				isAvailable = true;
			} else {
				ELog.w(LOG_TAG, "Internet is not available");
			}
		}
		return isAvailable;
	}
}
