/*
 * Runs one POST per task through the AsyncTask steps: onPreExecute shows the bar, doInBackground
 * probes connectivity and then downloads and parses, and onPostExecute hides the bar and picks one
 * callback. The background step passes on why it failed only through _isInternetAvailable,
 * _isIOError and _unparsedText, which onPostExecute reads afterwards. They start false and null,
 * so a failure that sets none of them ends as onGetJSONDataNull. A cancelled task calls no
 * listener method.
 */
package au.com.evrevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.view.View;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.OnGetJSONListener;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Executes a prepared HttpPost and hands the outcome to the listener on the UI thread: the parsed
 * array, or which of no internet, I/O error, parse error or no data happened. The progress bar, if
 * any, shows while the request runs.
 */
public class GetJSON extends AsyncTask<HttpPost, Void, JSONArray> {

	/**
	 * A null context skips every callback and also makes the connectivity probe fail, so no
	 * request is sent.
	 */
	private final Context _context;
	private final OnGetJSONListener _callback;
	private final String _webServiceAction;
	private final int _requestID;
	/**
	 * May be null; onPreExecute and hideProgressBar then leave it alone.
	 */
	private final SmoothProgressBar _progressBar;
	/**
	 * No request depends on it.
	 */
	private final int _force;
	private static final String LOG_TAG = "GetJSON";
	/**
	 * Written on the background thread and read in onPostExecute to pick the callback.
	 */
	private boolean _isInternetAvailable;
	/**
	 * Set only for an IOException on a request that was not aborted.
	 */
	private boolean _isIOError;
	/**
	 * The body text, after any bracket wrapping, that JSONArray could not parse; it is handed to
	 * onGetJSONParseError.
	 */
	private String _unparsedText;

	public GetJSON(Context context, OnGetJSONListener callback, String webServiceAction, int requestID, SmoothProgressBar progressBar, int force) {
		_context = context;
		_callback = callback;
		_webServiceAction = webServiceAction;
		_requestID = requestID;
		_progressBar = progressBar;
		_force = force;
	}

	@Override
	protected void onPreExecute() {
		if (_progressBar != null) {
			_progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected JSONArray doInBackground(HttpPost... params) {
		// Only the first HttpPost is used.
		return downloadAndParseJSON(params[0]);
	}

	@Override
	protected void onPostExecute(JSONArray jsonArray) {
		// Hidden before the context check, so the bar also goes away when no callback is made.
		hideProgressBar();
		if (_context != null) {
			if (jsonArray != null) {
				_callback.onGetJSONComplete(_context, jsonArray, _webServiceAction, _requestID);
			} else if (!_isInternetAvailable) {
				_callback.onGetJSONNoInternet(_context, _webServiceAction, _requestID);
			} else if (_isIOError) {
				_callback.onGetJSONIOError(_context, _webServiceAction, _requestID);
			} else if (_unparsedText != null) {
				_callback.onGetJSONParseError(_context, _webServiceAction, _unparsedText, _requestID);
			} else {
				_callback.onGetJSONDataNull(_context, _webServiceAction, _requestID);
			}
		} else {
			ELog.w(LOG_TAG, "The supplied context was null.");
		}
	}

	/**
	 * AsyncTask runs this instead of onPostExecute after a cancel, so only the bar is hidden and
	 * the listener hears nothing.
	 */
	@Override
	protected void onCancelled() {
		hideProgressBar();
	}

	private void hideProgressBar() {
		if (_progressBar != null) {
			_progressBar.setVisibility(View.INVISIBLE);
		}
	}

	private JSONArray downloadAndParseJSON(HttpPost httpPost) {
		JSONArray returnJSONArray = null;
		// Taken before the connectivity probe, so the logged duration includes the probe's round
		// trip.
		long startTime = System.currentTimeMillis();

		if (isInternetAvailable()) {
			ELog.d(LOG_TAG, "Downloading json from : " + httpPost.getURI() + " ; Web service action : " + _webServiceAction);

			AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
			BufferedReader bufferedReader = null;
			String json = null;

			try {
				// Cancel is checked before the request, after it and before parsing, so a cancel
				// stops at the next of these points.
				if (isCancelled()) {
					return null;
				}
				HttpResponse response = httpClient.execute(httpPost);
				int httpStatusCode = response.getStatusLine().getStatusCode();
				if (isCancelled()) {
					return null;
				}
				// Any status other than 200 yields null, reported as no data.
				if (httpStatusCode == 200) {
					HttpEntity httpEntity = response.getEntity();
					if (httpEntity != null) {
						InputStream inputStream = httpEntity.getContent();
						// The body is decoded as UTF-8 whatever charset the response declares; 8
						// is the reader's buffer size in chars.
						bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
						StringBuilder stringBuilder = new StringBuilder();
						String line;
						while ((line = bufferedReader.readLine()) != null) {
							// Lines are rejoined with newlines; trim then strips the last one and
							// any leading blanks, so a body of "  [1]" still starts with '['.
							stringBuilder.append(line + "\n");
						}
						json = stringBuilder.toString().trim();

						// An empty body makes charAt throw; the catch-all below turns that into
						// null.
						if (!isAJSONArray(json.charAt(0))) {
							// {"a":1} becomes [{"a":1}]
							json = "[" + json + "]";
						}

						httpEntity.consumeContent();

						long duration = System.currentTimeMillis() - startTime;
						ELog.i(LOG_TAG, "Duration : " + duration + " (ms) : " + _webServiceAction);

						if (isCancelled()) {
							return null;
						}
						// A JSONException here takes the parse-error path with json as the
						// unparsed text.
						returnJSONArray = new JSONArray(json);
					}
				}
			} catch (JSONException e) {
				ELog.e(LOG_TAG, "Error while parsing JSON " + json + " ; Web service action : " + _webServiceAction);
				_unparsedText = json;
			} catch (IOException e) {
				// An aborted request is not an error.
				if (!httpPost.isAborted()) {
					ELog.e(LOG_TAG, "I/O Error while downloading " + httpPost.getURI() + " ; Web service action : " + _webServiceAction);
					_isIOError = true;
				}
			} catch (Exception e) {
				// Any other failure, such as the empty body noted above, sets no flag and ends as
				// onGetJSONDataNull.
				ELog.e(LOG_TAG, e.toString());
			} finally {
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				httpClient.close();
			}
		}
		return returnJSONArray;
	}

	/**
	 * Only an opening square bracket counts; any other first character gets wrapped, so a bare 5
	 * becomes [5].
	 */
	private Boolean isAJSONArray(Character inChar) {
		return inChar.toString().equals("[");
	}

	/**
	 * Checks for a connected network and then requests google.com to check that there is actually
	 * an internet connection available.
	 */
	private Boolean isInternetAvailable() {
		// Reset on each call, so the flag reflects only this probe.
		_isInternetAvailable = false;
		if (_context != null) {
			ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			if ((networkInfo != null) && networkInfo.isConnected()) {
				try {
					// The result comes from one GET to this address; only status 200 counts, so a
					// redirect or any other code is treated as no internet. Only the connect step
					// has the one-second timeout.
					URL url = new URL("http://www.google.com/");
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestProperty("User-Agent", "test");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(1000);
					urlc.connect();
					_isInternetAvailable = (urlc.getResponseCode() == 200);
				} catch (IOException e) {
					// Any I/O failure of the probe leaves the flag false.
					e.printStackTrace();
				}
			}
		}
		if (!_isInternetAvailable) {
			ELog.w(LOG_TAG, "Internet is not available");
		}
		return _isInternetAvailable;
	}
}
