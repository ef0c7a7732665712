/*
 * Crash reports take two routes. KeepingHandler writes each one as a Properties file, and the
 * thread started by register sends those files, deleting each that got a 200. submitException
 * posts one report at once without writing it. Both routes build reports from static values that
 * register stores, so register must run first; a value never set goes out as the text null through
 * String.valueOf.
 */
package com.lorvivan.bugsreport;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import au.com.evrevex.extensions.ELog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Properties;

/**
 * Bug reports. register fills G, sends the reports kept from earlier crashes and keeps the report
 * of each uncaught exception in a file under G.FILES_PATH before the previous handler runs.
 * A report is sent to G.URL as a form POST with the fields package_name, package_version,
 * android_version, phone_model, phone_manufacturer, trace_version and stacktrace.
 */
public class ExceptionHandler {

	private static final String LOG_TAG = "ExceptionHandler";
	private static final String REPORT_EXTENSION = ".stacktrace";

	/**
	 * url becomes the address of every later send, including the files kept from earlier runs.
	 */
	public static void register(Context context, String url) {
		G.URL = url;
		G.FILES_PATH = context.getFilesDir().getAbsolutePath();
		G.APP_PACKAGE = context.getPackageName();
		try {
			G.APP_VERSION = context.getPackageManager().getPackageInfo(G.APP_PACKAGE, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ELog.e(LOG_TAG, e.toString());
		}
		G.ANDROID_VERSION = Build.VERSION.RELEASE;
		G.PHONE_MODEL = Build.MODEL;
		G.PHONE_MANUFACTURER = Build.MANUFACTURER;

		// Sent off the calling thread, since Android refuses network use on the main thread.
		new Thread() {
			@Override
			public void run() {
				submitKeptReports();
			}
		}.start();

		// The old default handler is kept inside KeepingHandler so it still runs after the report
		// is written.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second register keeps the handler already in place
		if (!(previous instanceof KeepingHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new KeepingHandler(previous));
		}
	}

	/**
	 * Sends one report on a background thread and returns at once.
	 */
	public static void submitException(Context context, String stackTrace) {
		// The report is built on the caller's thread; the result of send is not used, and nothing
		// is written to a file.
		final Properties report = createReport(stackTrace);
		new Thread() {
			@Override
			public void run() {
				send(report);
			}
		}.start();
	}

	private static Properties createReport(String stackTrace) {
		Properties report = new Properties();
		report.setProperty("package_name", String.valueOf(G.APP_PACKAGE));
		report.setProperty("package_version", String.valueOf(G.APP_VERSION));
		report.setProperty("android_version", String.valueOf(G.ANDROID_VERSION));
		report.setProperty("phone_model", String.valueOf(G.PHONE_MODEL));
		report.setProperty("phone_manufacturer", String.valueOf(G.PHONE_MANUFACTURER));
		report.setProperty("trace_version", G.TraceVersion);
		report.setProperty("stacktrace", stackTrace);
		return report;
	}

	/**
	 * @return true when the server answered 200
	 */
	private static boolean send(Properties report) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			// Fields come in the order of stringPropertyNames, which is unordered; values are
			// form-encoded, e.g. "Error: x" becomes "Error%3A+x".
			for (String name : report.stringPropertyNames()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(report.getProperty(name), "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(G.URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The length is counted in encoded bytes, not chars, so the body goes out as one
			// fixed-size stream.
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream os = connection.getOutputStream();
			os.write(bytes);
			os.close();
			// Any status other than 200, a redirect included, counts as not sent, so a kept file
			// stays for the next register.
			return connection.getResponseCode() == 200;
		} catch (IOException e) {
			ELog.e(LOG_TAG, "report not sent : " + e.toString());
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void submitKeptReports() {
		// listFiles gives null when the directory is missing or cannot be read.
		File[] files = new File(G.FILES_PATH).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.getName().endsWith(REPORT_EXTENSION)) {
				Properties report = new Properties();
				try {
					InputStream is = new FileInputStream(file);
					try {
						report.load(is);
					} finally {
						is.close();
					}
				} catch (IOException e) {
					ELog.e(LOG_TAG, e.toString());
					// An unreadable file is skipped and left in place.
					continue;
				}
				if (send(report)) {
					// Deleted only after a 200; if the delete fails, the file is sent again next
					// time.
					file.delete();
				}
			}
		}
	}

	/**
	 * Keeps the report of an uncaught exception in a file, then hands the exception on.
	 */
	private static class KeepingHandler implements Thread.UncaughtExceptionHandler {

		private final Thread.UncaughtExceptionHandler _previous;

		KeepingHandler(Thread.UncaughtExceptionHandler previous) {
			_previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable throwable) {
			StringWriter stackTrace = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stackTrace);
			throwable.printStackTrace(printWriter);
			printWriter.close();
			try {
				// createTempFile picks a new name each time, so reports of several crashes never
				// overwrite each other; the extension marks them for submitKeptReports.
				File file = File.createTempFile("report", REPORT_EXTENSION, new File(G.FILES_PATH));
				OutputStream os = new FileOutputStream(file);
				try {
					// The Properties text format written here is what report.load reads back in
					// submitKeptReports.
					createReport(stackTrace.toString()).store(os, null);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				ELog.e(LOG_TAG, e.toString());
			}
			// With no earlier handler, nothing further runs after the file is written.
			if (_previous != null) {
				_previous.uncaughtException(thread, throwable);
			}
		}
	}
}
