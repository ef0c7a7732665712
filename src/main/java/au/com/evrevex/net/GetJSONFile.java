/*
 * Sends a multipart/form-data POST on an AsyncTask worker thread and reads the reply as a
 * JSONArray. The POST holds the name-value text fields first, then one part per file.
 * downloadAndParseJSON first calls isInternetAvailable, which stores its answer in
 * _isInternetAvailable; onPostExecute reads that field later to choose between the complete,
 * data-null and no-internet callbacks. A reply that does not start with '[' is wrapped in brackets
 * before parsing. I/O and parse failures also raise their own callbacks, and those run on the
 * worker thread.
 */
package au.com.evrevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.OnGetJSONFileListener;
import au.com.evrevex.utils.FileHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class GetJSONFile extends AsyncTask<String, Void, JSONArray> {

	private final OnGetJSONFileListener _callback;
	private final String _webServiceAction;
	private final Context _context;
	private final ArrayList<String> _filePaths;
	private final String _filePostName;
	private final String[] _fileNames;
	/**
	 * Stays -999 when the seven-argument constructor is used, so listeners get -999 when the
	 * caller gave no request ID.
	 */
	private int _requestID = -999;
	private static final String LINE_BREAK = "\r\n";
	private static final String TWO_HYPHENS = "--";
	private static final String BOUNDRY = "*****";
	private final ArrayList<NameValuePair> _postData;
	private static final String LOG_TAG = "GetJSONPOST";
	/**
	 * Written on the worker thread by isInternetAvailable and read in onPostExecute; it stays
	 * false if the check never ran.
	 */
	private boolean _isInternetAvailable;

	/**
	 * filePaths and fileNames are parallel: fileNames[i] is sent as the filename of the i-th path,
	 * so fileNames needs at least as many entries as filePaths. postData and filePaths are
	 * iterated and must not be null.
	 */
	public GetJSONFile(Context context, OnGetJSONFileListener callback, String webServiceAction, ArrayList<NameValuePair> postData, ArrayList<String> filePaths, String filePostName, String[] fileNames, int requestID) {
		_context = context;
		_callback = callback;
		_webServiceAction = webServiceAction;
		_filePaths = filePaths;
		_filePostName = filePostName;
		_fileNames = fileNames;
		_requestID = requestID;
		_postData = postData;
	}

	public GetJSONFile(Context context, OnGetJSONFileListener callback, String webServiceAction, ArrayList<NameValuePair> postData, ArrayList<String> filePaths, String filePostName, String[] fileNames) {
		this(context, callback, webServiceAction, postData, filePaths, filePostName, fileNames, -999);
	}

	@Override
	protected JSONArray doInBackground(String... params) {
		// Only the first URL passed to execute is used, so execute needs at least one.
		return downloadAndParseJSON(params[0]);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(JSONArray jsonArray) {
		// With a null context no callback fires at all, not even the no-internet one; only a
		// warning is logged.
		if (_context != null) {
			if (jsonArray != null) {
				_callback.onGetJSONComplete(_context, jsonArray, _webServiceAction, _requestID);
			} else if (_isInternetAvailable) {
				// I/O and parse failures also return null while the internet check passed, so they
				// land here after their own error callback.
				_callback.onGetJSONDataNull(_context, _webServiceAction, _requestID);
			} else {
				_callback.onGetJSONNoInternet(_context, _webServiceAction, _requestID);
			}
		} else {
			ELog.w(LOG_TAG, "The supplied context was null.");
		}
	}

	@Override
	protected void onCancelled() {

	}

	private JSONArray downloadAndParseJSON(String webServiceURL) {
		long duration = 0;
		String result = "";

		HttpURLConnection httpUrlConnection = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		JSONArray returnJSONArray = null;
		long startTime = System.currentTimeMillis();
		// When this is false nothing is sent and null is returned, which onPostExecute turns into
		// onGetJSONNoInternet.
		if (isInternetAvailable()) {
			try {
				URL url = new URL(webServiceURL);
				httpUrlConnection = (HttpURLConnection) url.openConnection();
				httpUrlConnection.setDoInput(true);
				httpUrlConnection.setDoOutput(true);
				httpUrlConnection.setUseCaches(false);
				httpUrlConnection.setRequestMethod("POST");
				httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
				// The boundary here must match the delimiter lines written by formatToPostText, by
				// the file loop below and by the closing delimiter after it.
				httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);

				DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

				for (NameValuePair content : _postData) {

					// Each field becomes its own text part, written as UTF-8 bytes.
					request.write(formatToPostText(content.getName(), content.getValue()).getBytes(StandardCharsets.UTF_8));
				}

				int i = 0;
				for (String filePath : _filePaths) {
					// The whole file is read into memory before its part is written.
					byte[] data = FileHelper.getByteArrayFromFile(new File(filePath));
					request.writeBytes(TWO_HYPHENS + BOUNDRY + LINE_BREAK);
					// For example, _filePostName "photo" and _fileNames {"a.jpg"} give
					// name="photo";filename="a.jpg"; file parts carry no Content-Type header.
					request.writeBytes("Content-Disposition: form-data; name=\"" + _filePostName + "\";filename=\"" + _fileNames[i++] + "\"" + LINE_BREAK);
					// The blank line ends the part headers; the raw file bytes follow.
					request.writeBytes(LINE_BREAK);
					request.write(data);
					// The CRLF after the bytes lets the next delimiter start on its own line.
					request.writeBytes(LINE_BREAK);
				}
				// The closing delimiter has trailing hyphens and marks the end of the whole form.
				request.writeBytes(TWO_HYPHENS + BOUNDRY + TWO_HYPHENS + LINE_BREAK);

				// Reading the input stream completes the request; an HTTP error status surfaces as
				// an IOException in the catch below.
				inputStream = httpUrlConnection.getInputStream();
				bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				StringBuffer buffer = new StringBuffer();
				String line = "";
				// readLine drops line terminators, so a multi-line reply is joined without them.
				while ((line = bufferedReader.readLine()) != null) {
					buffer.append(line);
				}
				result = buffer.toString();
			} catch (MalformedURLException e) {
				handleException(e);
				return null;
			} catch (ProtocolException e) {
				handleException(e);
				return null;
			} catch (IOException e) {
				handleException(e);
				return null;
			} finally {
				// Runs on the early returns from the catch blocks as well.
				if (httpUrlConnection != null) {
					httpUrlConnection.disconnect();
				}
			}
			// An empty reply gives null, which onPostExecute reports as data null.
			if (result.isEmpty()) {
				return null;
			}
			// Fix unparseable JSON
			Character firstCharacter = result.charAt(0);
			if (!isAJSONArray(firstCharacter)) {
				// For example, a reply of {"ok":1} becomes [{"ok":1}] at this point.
				result = "[" + result + "]";
			}
			// Measured in milliseconds from before the connectivity check, so the probe request is
			// included.
			duration = System.currentTimeMillis() - startTime;
			ELog.i(LOG_TAG, "Duration : " + duration + " (ms) : " + _webServiceAction);
			try {
				returnJSONArray = new JSONArray("[" + result + "]");
			} catch (JSONException e) {
				// returnJSONArray stays null here, so onPostExecute also reports data null.
				handleJSONParseException(e, result);
			}
		}
		return returnJSONArray;
	}

	/**
	 * Builds one text part with its delimiter and headers. Content-Length counts UTF-8 bytes, not
	 * characters: "abc" gives 3 and "é" gives 2.
	 */
	private String formatToPostText(String name, String value) {
		String str = "";
		str += (TWO_HYPHENS + BOUNDRY + LINE_BREAK);
		str += ("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_BREAK);
		str += ("Content-Type: text/plain;charset=UTF-8" + LINE_BREAK);
		str += ("Content-Length: " + value.getBytes(StandardCharsets.UTF_8).length + LINE_BREAK);
		str += (LINE_BREAK);
		str += (value + LINE_BREAK);

		return str;
	}

	private void handleException(Exception e) {
		ELog.e(LOG_TAG, e.getMessage());
		e.printStackTrace();
		// Called from downloadAndParseJSON, so it runs on the worker thread before onPostExecute.
		_callback.onGetJSONFileError(e);
	}

	private void handleJSONParseException(JSONException e, String str) {
		ELog.e(LOG_TAG, "Error while parsing JSON " + str + " ; Web service action : " + _webServiceAction);
		e.printStackTrace();
		_callback.onGetJSONParseError(_context, _webServiceAction, str, _requestID);
	}

	/**
	 * Only '[' returns true; '{' or any other first character returns false.
	 */
	private Boolean isAJSONArray(Character inChar) {
		String firstCharString = inChar.toString();
		if (firstCharString.equals("[")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks for an active network and then requests google.com to check that there is actually an internet connection available.
	 * 
	 * @return true if there is an internet connection false otherwise
	 */
	private Boolean isInternetAvailable() {
		if (_context != null) {
			ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			// A network that exists but is not connected counts as no internet without making the
			// probe request.
			if ((networkInfo != null) && networkInfo.isConnected()) {
				try {
					URL url = new URL("http://www.google.com/");
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestProperty("User-Agent", "test");
					urlc.setRequestProperty("Connection", "close");
					// Only the connect step has a one-second limit; no read timeout is set.
					urlc.setConnectTimeout(1000);
					urlc.connect();
					// Any status other than 200, a redirect included, counts as no internet.
					if (urlc.getResponseCode() == 200) {
						_isInternetAvailable = true;
					} else {
						_isInternetAvailable = false;
					}
					urlc.disconnect();
				} catch (IOException e) {
					e.printStackTrace();
					_isInternetAvailable = false;
				}
			} else {
				_isInternetAvailable = false;
			}
		} else {
			_isInternetAvailable = false;
		}
		return _isInternetAvailable;
	}
}
