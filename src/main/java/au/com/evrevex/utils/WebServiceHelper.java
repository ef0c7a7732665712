/*
 * Starts background HTTP POST calls to a web service and passes the JSON outcome to a listener.
 * Each method creates a task object with the context, action string, listener and any extra data,
 * then starts it. On Honeycomb and later it uses executeOnExecutor with the thread pool, and on
 * older versions it uses plain execute. The first three methods build the HttpPost here and pass
 * it as the task argument, while the three file methods pass only the URL string. Every method
 * returns at once, before the request runs.
 */
package au.com.evrevex.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import au.com.evrevex.interfaces.GetJSONListener;
import au.com.evrevex.interfaces.GetJSONListenerWithRequestId;
import au.com.evrevex.net.GetJSONPOST;
import au.com.evrevex.net.GetJSONPOSTMessageFile;
import au.com.evrevex.net.GetJSONPOSTWithRequestId;
import au.com.evrevex.net.GetJSONPostWithFileController;
import au.com.evrevex.net.GetJSONPostWithVideoFileController;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

public class WebServiceHelper {
	
	/**
	 * Sends a POST with no body. The NewApi suppression lets executeOnExecutor compile for older
	 * minimum SDKs; the SDK_INT check below guards it at run time.
	 */
	@SuppressLint("NewApi")
	public static void callDummyJSON(Context context, GetJSONListener callback, String serviceURL, String webServiceAction){
		
			HttpPost postMethod = new HttpPost(serviceURL);
			
			// executeOnExecutor only exists from API 11, so calling it on an older device would
			// fail with NoSuchMethodError.
			if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
				// Execute async-task parallel with honeycomb and higher version
				new GetJSONPOST(context, callback, webServiceAction).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						postMethod);
			} else {
				new GetJSONPOST(context, callback, webServiceAction).execute(postMethod);
			}
	}
	
	/**
	 * UnsupportedEncodingException comes from building the form entity, so it is thrown before any
	 * task is created and no request is sent.
	 */
	@SuppressLint("NewApi")
	public static void postData(Context context, GetJSONListener callback, String serviceURL, List<NameValuePair> parameters, String webServiceAction) throws UnsupportedEncodingException{
		
		HttpPost postMethod = new HttpPost(serviceURL);
		// Form-encodes the pairs as the request body, for example pairs a=1 and b="x y" become
		// a=1&b=x+y.
		postMethod.setEntity(new UrlEncodedFormEntity(parameters));
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
			// Execute async-task parallel with honeycomb and higher version
			new GetJSONPOST(context, callback, webServiceAction).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					postMethod);
		} else {
			new GetJSONPOST(context, callback, webServiceAction).execute(postMethod);
		}
	}
	
	/**
	 * Same flow as the overload above, but the task also receives requestCode alongside a listener
	 * of the request-id kind.
	 */
	@SuppressLint("NewApi")
	public static void postData(Context context, GetJSONListenerWithRequestId getJSONListener, String serviceURL, List<NameValuePair> parameters, String webServiceAction, int requestCode) throws UnsupportedEncodingException{
		HttpPost postMethod = new HttpPost(serviceURL);
		postMethod.setEntity(new UrlEncodedFormEntity(parameters));
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
			// Execute async-task parallel with honeycomb and higher version
			new GetJSONPOSTWithRequestId(context, getJSONListener, webServiceAction, requestCode).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					postMethod);
		} else {
			new GetJSONPOSTWithRequestId(context, getJSONListener, webServiceAction, requestCode).execute(postMethod);
		}
	}
	
	/**
	 * The task receives the raw URL plus the parameters, file path, post field name and file name,
	 * and builds the request itself.
	 */
	public static void postDataMessageFile(Context context, GetJSONListenerWithRequestId getJSONListner, String serviceURL, ArrayList<NameValuePair> parameters, String webServiceAction, String filePath, String filePostName, String fileName, int requestCode){
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
			// Execute async-task parallel with honeycomb and higher version
			new GetJSONPOSTMessageFile(context, webServiceAction, getJSONListner, parameters, filePath, filePostName, fileName, requestCode).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					serviceURL);
		} else {
			new GetJSONPOSTMessageFile(context, webServiceAction, getJSONListner, parameters, filePath, filePostName, fileName, requestCode).execute(serviceURL);
		}
	}
	
	/**
	 * Takes several file paths and a fileName array with a single filePostName; the task gets all
	 * of them unchanged.
	 */
	@SuppressLint("NewApi")
	public static void postDataWithFile(Context context, GetJSONListener getJSONListener, String serviceURL, ArrayList<NameValuePair> parameters, String webServiceAction, ArrayList<String> filePath, String filePostName, String[] fileName){
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
			// Execute async-task parallel with honeycomb and higher version
			new GetJSONPostWithFileController(context, webServiceAction, getJSONListener, parameters, filePath, filePostName, fileName).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					serviceURL);
			
		} else {
			new GetJSONPostWithFileController(context, webServiceAction, getJSONListener, parameters, filePath, filePostName, fileName).execute(serviceURL);
		}
		
	}
	
	/**
	 * Adds a video preview File with its own post field name and file name to the multi-file
	 * upload; all values go straight to the task constructor.
	 */
	@SuppressLint("NewApi")
	public static void postDataWithVideoFile(Context context, GetJSONListener getJSONListener, String serviceURL, ArrayList<NameValuePair> parameters, String webServiceAction, ArrayList<String> filePath, String filePostName, String[] fileName, String previewPostName, File videoPreview, String previewName){
		if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB) {
			// Execute async-task parallel with honeycomb and higher version
			new GetJSONPostWithVideoFileController(context, webServiceAction, getJSONListener, parameters, filePath, filePostName, fileName, previewPostName, videoPreview, previewName).executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					serviceURL);
			
		} else {
			new GetJSONPostWithVideoFileController(context, webServiceAction, getJSONListener, parameters, filePath, filePostName, fileName, previewPostName, videoPreview, previewName).execute(serviceURL);
		}
		
	}

}
