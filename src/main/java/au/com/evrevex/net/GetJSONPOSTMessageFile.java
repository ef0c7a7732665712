package au.com.evrevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.GetJSONListenerWithRequestId;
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
 * AsyncTask that posts the text fields and one file as multipart/form-data, then hands the
 * response, parsed as a JSON array, to the listener on the UI thread.
 */
public class GetJSONPOSTMessageFile extends AsyncTask<String, Void, JSONArray> {

	private static final String LOG_TAG = "GetJSONPOSTWithFileController"; 
	
	private static final String LINE_BREAK = "\r\n";
	/**
	 * Every part starts with "--" + BOUNDRY + CRLF, and the body ends with "--" + BOUNDRY + "--" +
	 * CRLF. This must match the boundary in the Content-Type header.
	 */
	private static final String BOUNDRY = "*****";
	private static final String TWO_HYPHENS = "--";
	
	/**
	 * Key of the object added when a request fails. For example, an IOException gives
	 * [{"app_error":"IOException"}].
	 */
	public final static String PARAM_APP_ERROR = "app_error";
	public final static String APP_ERROR_IO_EXCEPTION = "IOException";
	public final static String APP_ERROR_MALFORMED_URL = "MalformedURLException";
	public final static String APP_ERROR_NO_INTERNET = "NoInternet";
	
	private final int _requestId;
	private final String _webServiceAction;
	private final Context _context;
	private final GetJSONListenerWithRequestId _callbackListener;
	private final ArrayList<NameValuePair>_postData;
	private final String _filePath;
	private final String _filePostName;
	private final String _fileName;
	
	/**
	 * Class constructor used to download remote JSON files asynchronously
	 * @param context - Application context.
	 * @param webServiceAction - A name representing the action of the request. The callback listener will need this, this will be passed back.
	 * @param getJSONListener - The callback listener class.
	 * @param postData - An array of names and values to post to the server.
	 * @param filePath - The absolute path to the file you wish to upload.
	 * @param filePostName - This is a term like 'media' which your web endpoint will be expecting.
	 * @param fileName - The file name of the file you are sending to the server (not the absolute file name, just the name like 'hello.png')
	 * @param requestId - And ID associated with the request.
	 */
	public GetJSONPOSTMessageFile(Context context, String webServiceAction, GetJSONListenerWithRequestId getJSONListener, ArrayList<NameValuePair> postData, String filePath, String filePostName, String fileName, int requestId){
		_context = context;
		_webServiceAction = webServiceAction;
		_callbackListener = getJSONListener;
		_postData = postData;
		_requestId = requestId;
		_filePath = filePath;
		_filePostName = filePostName;
		_fileName = fileName;
	}
	
	
	/**
	 * Background tasks.
	 */
	@Override
	protected JSONArray doInBackground(String... params) {
		 // Only the first URL is used, so execute() needs at least one argument or this throws.
		 return downloadAndParseJSON(params[0]);
	}
	
	/**
	 * The result will be returned to the specified listener.
	 */
	@Override
	protected void onPostExecute(JSONArray results){
		// Runs on the UI thread. results is null when the text could not be parsed as a JSON
		// array.
		_callbackListener.onGetJSONComplete(_context, results, _webServiceAction, _requestId); // return results to the listener
	}
	
	
	/**
	 * Checks if internet is available.
	 * @return - True if internet is available, returns false otherwise.
	 */
	private Boolean checkInternet(){
		ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// Only checks that an active network exists, not that it can reach the server.
		if(networkInfo != null){
			return true;
		}
		else {
			ELog.w(LOG_TAG, "Internet is not available");
			return false;
		}
	}
	
	/**
	 * Handles downloading the file and parsing the JSON data. This may place some extra values in the JSON payload to indicate an error occurred, these will be
	 * prefixed with 'app_error'.
	 * @param url - The URL of the remote file to be downloaded.
	 * @return - The parsed JSON content.
	 */
	private JSONArray downloadAndParseJSON(final String url){

		JSONArray jArray = null;
        DataOutputStream dataOutputStream = null; 
		BufferedReader rd = null;
		HttpURLConnection httpConnection = null;

		// Starts empty so an error object can be appended. results is only assigned at the end of
		// the try, so in the catch blocks it is still "".
		String results = "";
		
		Boolean isOnline = checkInternet();
		
		if(isOnline){
			
			try {
				
				URL serverURL = new URL(url);
				httpConnection = (HttpURLConnection)serverURL.openConnection();
				httpConnection.setDoInput(true);
				httpConnection.setDoOutput(true);
				httpConnection.setUseCaches(false);
				httpConnection.setRequestMethod("POST");
				httpConnection.setRequestProperty("Connection", "Keep-Alive");
				httpConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDRY);
				
				// Opening the output stream connects, so every request property must be set before
				// this.
				dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
				
                // Add simple text fields
                       for(int i=0;i<_postData.size();i++){ // loop through all fields
                               final NameValuePair pair = _postData.get(i); // each value pair is an object stored in this array
                               
                               // Write the text to a nicely formatted string
                               String textData = formatToPostText(pair.getName(), pair.getValue());
                               dataOutputStream.write(textData.getBytes(StandardCharsets.UTF_8));
                       }
                       
                       
                // Add file
                dataOutputStream.writeBytes(TWO_HYPHENS + BOUNDRY + LINE_BREAK);
                dataOutputStream.writeBytes("Content-Disposition: form-data; name=\""+_filePostName+"\";filename=\"" + _fileName + "\"" + LINE_BREAK);
                // The blank line ends the part headers; the bytes after it are the file content.
                dataOutputStream.writeBytes(LINE_BREAK);
                
                // The whole file is read into memory before writing.
                byte[] bytes = FileHelper.getByteArrayFromFile(new File(_filePath));
                dataOutputStream.write(bytes);
                
                // This CRLF belongs to the closing delimiter, not to the file content.
                dataOutputStream.writeBytes(LINE_BREAK);
                dataOutputStream.writeBytes(TWO_HYPHENS + BOUNDRY + TWO_HYPHENS + LINE_BREAK);
                
                // For error status codes getInputStream throws an IOException, which is handled
                // below.
                rd = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
                
    			StringBuffer response = new StringBuffer();
                String line;

                // readLine drops line terminators, so the lines are joined with no separator.
                while ((line = rd.readLine()) != null) {
                	response.append(line);
                }
                
                results = response.toString();

            }
            catch (MalformedURLException ex) {
    			try{
                	final JSONObject jObject = new JSONObject().put(PARAM_APP_ERROR, APP_ERROR_MALFORMED_URL);
                	results += jObject;
                }
                catch(JSONException exInner){
                	exInner.printStackTrace();
                }
    			ex.printStackTrace();
            }
            catch (IOException ioex){
            	// Add special JSON field to results indicating that a connection exception occurred
    			try{
                 	final JSONObject jObject = new JSONObject().put(PARAM_APP_ERROR, APP_ERROR_IO_EXCEPTION);
                 	results += jObject;
                 }
                 catch(JSONException exInner){
                 	exInner.printStackTrace();
                 }
    			
    			ioex.printStackTrace();
            }
	        finally {
	
				// The reader is closed first. A failure closing one stream is logged and does not
				// stop the other.
				if(rd != null){
					try {
						rd.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				if(dataOutputStream != null){
					try {
						dataOutputStream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
				if(httpConnection != null){
					httpConnection.disconnect();
				}
			}
	
			try {
				// Wrapping lets a single object or an error object parse as an array: {"a":1}
				// becomes [{"a":1}], but a body that is already an array ends up nested, so [1]
				// becomes [[1]].
				results = "[" + results + "]";
				// If parsing fails, jArray stays null and null is passed to the listener.
				jArray = new JSONArray(results);
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		}
		else{
			try{
				final JSONObject jObject = new JSONObject().put(PARAM_APP_ERROR, APP_ERROR_NO_INTERNET);
				results += jObject;
				jArray = new JSONArray().put(jObject);
			}
			catch(JSONException ex){
				ex.printStackTrace();
			}
			
		}
		
		return jArray;
	}
	
	/**
	 * Formats a group of POST name / value data in a correct format.
	 * @param fieldName - The title of the POST field.
	 * @param fieldValue - The value of the POST field.
	 * @return - The POST data in a formatted string.
	 */
	private String formatToPostText(String fieldName, String fieldValue){
		String result = "";
		result += TWO_HYPHENS + BOUNDRY + LINE_BREAK;
        result += "Content-Disposition: form-data; name=\""+ fieldName +"\"" + LINE_BREAK;
        result += "Content-Type: text/plain;charset=UTF-8" + LINE_BREAK;
        // fieldValue must not be null, because getBytes() is called on it.
        result += "Content-Length: " + fieldValue.getBytes(StandardCharsets.UTF_8).length + LINE_BREAK;
        result += LINE_BREAK;
        result += fieldValue + LINE_BREAK;
		
		return result;
	}

}
