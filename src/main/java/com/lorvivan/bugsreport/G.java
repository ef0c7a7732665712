package com.lorvivan.bugsreport;

public class G {
	
	/**
	 * These defaults stay until overwritten. FILES_PATH starts null, so readers must handle that
	 * case.
	 */
	public static String FILES_PATH 			= null;			// memory  repository
	public static String ANDROID_VERSION 		= "unknown";
	public static String APP_VERSION 			= "unknown";	// version of the app calling the library
	public static String APP_PACKAGE	 		= "unknown";	// package of the app calling the library
	public static String PHONE_MODEL 			= "unknown";
	public static String PHONE_MANUFACTURER 	= "unknown";
	
	public static String TraceVersion = "0.3.0";  // the library version
	
	public static String URL = "http://debug.example/server.php";

}
