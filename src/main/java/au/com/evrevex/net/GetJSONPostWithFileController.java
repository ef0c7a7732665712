package au.com.evrevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.GetJSONListener;
import au.com.evrevex.utils.FileHelper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts text fields and files as one multipart/form-data request to the URL passed to execute(),
 * then hands the response, parsed as a JSONArray, to the listener.
 */
public class GetJSONPostWithFileController extends
		AsyncTask<String, Void, JSONArray> {

	private static final String LOG_TAG = "GetJSONPOSTWithFileController";
	private static final String LINE_BREAK = "\r\n";
	private static final String TWO_HYPHENS = "--";
	private static final String BOUNDRY = "*****";

	/**
	 * On a malformed URL or an I/O failure the listener gets a one-element array holding an object
	 * keyed PARAM_APP_ERROR with one of these values, e.g. [{"app_error":"IOException"}].
	 */
	public static final String PARAM_APP_ERROR = "app_error";
	public static final String APP_ERROR_NO_INTERNET = "NoInternet";
	public static final String APP_ERROR_MALFORMED_URL = "MalformedURLException";
	public static final String APP_ERROR_IO_EXCEPTION = "IOException";

	private final Context _context;
	private final String _webServiceAction;
	private final GetJSONListener _callbackListener;
	private final ArrayList<NameValuePair> _postData;
	private final ArrayList<String> _filePaths;
	private final String _filePostName;
	private final String[] _fileName;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param webServiceAction
	 * @param callbackListener
	 * @param postData
	 * @param filePath
	 */
	public GetJSONPostWithFileController(Context context,
			String webServiceAction, GetJSONListener callbackListener,
			ArrayList<NameValuePair> postData, ArrayList<String> filePath,
			String filePostName, String[] fileName) {
		_context = context;
		_webServiceAction = webServiceAction;
		_callbackListener = callbackListener;
		_postData = postData;
		_filePaths = filePath;
		_filePostName = filePostName;
		_fileName = fileName;
	}

	/**
	 * Checks the internet connection
	 * 
	 * @return
	 */
	private Boolean checkInternet() {
		// Only checks that a default network is reported; getActiveNetworkInfo returns null when
		// there is none.
		ConnectivityManager cm = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		Boolean isConnected = false;
		if (activeNetwork != null) {
			isConnected = true;
		} else {
			ELog.w(LOG_TAG, "Internet is not available");
		}
		return isConnected;
	}

	/**
	 * Downloads the HTTP response and returns it as a JSONArray
	 * 
	 * @param url
	 * @return
	 */
	private JSONArray downloadAndParseJSON(String url) {
		// Stays null when there is no active network or the collected text is not valid JSON, so
		// the listener must accept null.
		JSONArray result = null;

		StringBuffer buffer;
		String jsonString = "";
		DataOutputStream dos = null;

		// Try download only if we have internet
		if (checkInternet()) {
			BufferedReader in = null;
			HttpURLConnection urlConnection = null;

			try {

				// Make connection
				URL fileUrl = new URL(url);
				urlConnection = (HttpURLConnection) fileUrl.openConnection();

				urlConnection.setDoInput(true);
				// Output must be enabled before getOutputStream, and all request properties are
				// set before it because opening the stream sends the headers.
				urlConnection.setDoOutput(true);
				urlConnection.setUseCaches(false);

				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Connection", "Keep-Alive");
				urlConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + BOUNDRY);

				dos = new DataOutputStream(urlConnection.getOutputStream());

				// Send POST data
				for (int i = 0; i < _postData.size(); i++) {
					NameValuePair pair = _postData.get(i);
					String textPostData = formatToPostText(pair.getName(),
							pair.getValue());
					dos.write(textPostData.getBytes(StandardCharsets.UTF_8));
				}

				// Send files
				for (int i = 0; i < _filePaths.size(); i++) {
					dos.writeBytes(TWO_HYPHENS + BOUNDRY + LINE_BREAK);
					// Every file part carries _fileName[0], so the array needs at least one
					// element whenever _filePaths is not empty.
					dos.writeBytes("Content-Disposition: form-data; name=\"" + _filePostName + "\";filename=\"" + _fileName[0] + "\"" + LINE_BREAK);
					dos.writeBytes(LINE_BREAK);
					
					// get a byte array from a file path and write to output stream
					byte[] fileBytes = FileHelper.getByteArrayFromFile(new File(_filePaths.get(i)));
					dos.write(fileBytes);
					
					dos.writeBytes(LINE_BREAK);
				}
				dos.writeBytes(TWO_HYPHENS + BOUNDRY + TWO_HYPHENS + LINE_BREAK);

				// Create the buffer and stream
				in = new BufferedReader(new InputStreamReader(
						urlConnection.getInputStream()));
				buffer = new StringBuffer();
				String line = "";

				// Read the data into the buffer
				while ((line = in.readLine()) != null) {
					buffer.append(line);
				}

				// Traverse through the buffer and assign it to the String
				jsonString = buffer.toString();

			} catch (MalformedURLException e) {
				JSONObject error;
				try {
					error = new JSONObject().put(PARAM_APP_ERROR,
							APP_ERROR_MALFORMED_URL);
					jsonString += error;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} catch (IOException e) {
				JSONObject error;
				try {
					error = new JSONObject().put(PARAM_APP_ERROR,
							APP_ERROR_IO_EXCEPTION);
					jsonString += error;
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {

				// Close the stream
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Close the data output stream
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}

			try {
				// Cast the result to a JSONArray
				jsonString = "[" + jsonString + "]";
				result = new JSONArray(jsonString);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Implaying there is no internet
		else {
			JSONObject error;
			try {
				error = new JSONObject().put(PARAM_APP_ERROR,
						APP_ERROR_NO_INTERNET);

				jsonString += error;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Takes the name and value and puts it into a post format
	 * 
	 * @param name
	 * @param data
	 * @return
	 */
	private String formatToPostText(String name, String data) {
		// The caller writes this as UTF-8 bytes. Content-Length here is the UTF-8 byte count.
		String postData = "";

		postData += TWO_HYPHENS + BOUNDRY + LINE_BREAK;
		postData += "Content-Disposition: form-data; name=\"" + name + "\""
				+ LINE_BREAK;
		postData += "Content-Type: " + "text/plain;charset=UTF-8" + LINE_BREAK;
		postData += "Content-Length: " + data.getBytes(StandardCharsets.UTF_8).length + LINE_BREAK;
		postData += LINE_BREAK;
		postData += data + LINE_BREAK;

		return postData;
	}

	@Override
	protected JSONArray doInBackground(String... params) {

		// Only the first execute() argument is used, as the URL.
		return downloadAndParseJSON(params[0]);
	}

	@Override
	protected void onPostExecute(JSONArray result) {

		// Post execute, send throug to the callback
		_callbackListener.onGetJSONComplete(_context, result, _webServiceAction);
	}
}
