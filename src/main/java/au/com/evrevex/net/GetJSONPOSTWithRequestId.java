/*
 * Runs an HTTP POST off the main thread with AndroidHttpClient and hands the parsed JSON array,
 * with the action name and request id given at construction, to the listener. The background step
 * checks connectivity, executes the first HttpPost passed in, reads the body as UTF-8 and wraps a
 * body that does not start with '[' in brackets before parsing. Offline, a non-200 status, a
 * missing entity, cancellation or any exception all give the listener null.
 */
package au.com.evrevex.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import au.com.evrevex.extensions.ELog;
import au.com.evrevex.interfaces.GetJSONListenerWithRequestId;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONException;

public class GetJSONPOSTWithRequestId extends AsyncTask<HttpPost, Void, JSONArray> {

	private final int _requestId;
	private final String _webServiceAction;
	private final Context _context;
	private final GetJSONListenerWithRequestId _callbackListener;
	private static final String LOG_TAG = "GetJSONPOST";
	
	
	public GetJSONPOSTWithRequestId(Context context, GetJSONListenerWithRequestId getJSONListener, String webServiceAction, int requestId){
		_context = context;
		_webServiceAction = webServiceAction;
		_callbackListener = getJSONListener;
		_requestId = requestId;
	}
	
	
	@Override
	protected void onCancelled(){
		 
	}
	
	
	@Override
	protected void onPreExecute(){
		
	}
	
	
	@Override
	protected JSONArray doInBackground(HttpPost... parameters) {
		 // Only the first HttpPost is used; any further arguments are ignored.
		 return downloadAndParseJSON(parameters[0]);
	}
	
	
	@Override
	protected void onPostExecute(JSONArray results){
		// AsyncTask skips this when the task was cancelled, so the listener is not called in that
		// case.
		_callbackListener.onGetJSONComplete(_context, results, _webServiceAction, _requestId); // return results to the listener
	}
	
	
	/**
	 * Counts any active network as online; it does not check that the server can be reached.
	 */
	private Boolean checkInternet(){
		ConnectivityManager connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		if(networkInfo != null){
			return true;
		}
		else {
			ELog.w(LOG_TAG, "Internet is not available");
			return false;
		}
	}
	
	
	private JSONArray downloadAndParseJSON(HttpPost httpPostInput){

		long start = System.currentTimeMillis();
		
		JSONArray jArray = null;
		
		String result = "";
		Boolean isOnline = checkInternet();
		
		if(isOnline){
			ELog.d(LOG_TAG, "Downloading json from : " + httpPostInput.getURI());
			final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");
			InputStream stream = null;
			BufferedReader reader = null;
						
			try {
				
				// Cancellation is checked before the request, after it, and before parsing, so a
				// cancelled task stops early and returns null.
				if (isCancelled()){
		    		 return null;
		    	}

				final HttpResponse response = httpClient.execute(httpPostInput);
				final int statusCode = response.getStatusLine().getStatusCode();
				
				if (isCancelled()){
		    		 return null;
		    	}

				if (statusCode == 200) {
					final HttpEntity entity = response.getEntity();
					if (entity == null) {
						return null;
					}
					
					stream = entity.getContent();
					
					reader = new BufferedReader(new InputStreamReader(stream, "utf-8"), 8);
					final StringBuilder sb = new StringBuilder();
					String line = null;

					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					
					// Trimming removes leading whitespace, so the first-character test below sees
					// the real first character.
					result = sb.toString().trim();
					
					// An empty body makes charAt(0) throw StringIndexOutOfBoundsException, which
					// the general Exception handler turns into null.
					final Character firstCharacter = result.charAt(0);
					
					if(!isAJSONArray(firstCharacter)){
						// A body such as {"a":1} becomes [{"a":1}], a one-element array.
						result = "[" + result + "]"; // All responses should be sent back in a list normally, but doesn't handle all edge cases. 
					}

					stream.close();
					stream = null;
					entity.consumeContent();
					
					// Measured from the start of the method, so it includes the connectivity check
					// and the network time.
					final long duration = System.currentTimeMillis() - start;
					ELog.i(LOG_TAG, "Duration : " + duration + "ms");
					
					if (isCancelled()){
						return null;
					}
					
					jArray = new JSONArray(result);
				}
				else{
					return null;
				}
			
			}
			catch (final JSONException e) {
				ELog.e(LOG_TAG, "Error parsing JSON." + e.toString());
				return null;
			}
			catch (final IOException e) {
				
				// an aborted request is not reported as an error
				if(!httpPostInput.isAborted()){
					ELog.e(LOG_TAG, "I/O Error while downloading " + httpPostInput.getURI());
				}
				
				return null;
			}
			catch (final Exception e) {
				ELog.e(LOG_TAG, "Error -> " + e.toString());
				return null;
			}
			finally {
				// Runs on every path, including the early returns inside the try, so the client is
				// always closed.
				httpClient.close();
				if (reader != null) {
					try {
						reader.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return jArray;
	}
	
	
	/**
	 * Returns true only for '['.
	 */
	private Boolean isAJSONArray(Character character){
		return (character.toString().equals("[")) ? true : false;
	}

}
