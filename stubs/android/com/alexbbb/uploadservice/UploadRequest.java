// Stand-in for android-upload-service 1.x (alexbbb): what UploadService.startUpload posts, as
// multipart/form-data, to the server URL (the text parameters, then the files), and the
// notification to show while it does.
package com.alexbbb.uploadservice;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UploadRequest {

	final Context _context;
	final String _uploadId;
	final String _serverUrl;
	/** name, value */
	final List<String[]> _parameters = new ArrayList<String[]>();
	/** path, parameter name, file name, content type (may be null) */
	final List<String[]> _files = new ArrayList<String[]>();
	int _notificationIconResId;
	String _notificationTitle;
	String _notificationMessage;
	String _notificationCompleted;
	String _notificationError;
	boolean _notificationAutoClearOnSuccess;

	public UploadRequest(Context context, String uploadId, String serverUrl) {
		_context = context;
		_uploadId = uploadId;
		_serverUrl = serverUrl;
	}

	public void addParameter(String name, String value) {
		_parameters.add(new String[] { name, value });
	}

	public void addFileToUpload(String path, String parameterName, String fileName, String contentType) {
		_files.add(new String[] { path, parameterName, fileName, contentType });
	}

	public void setNotificationConfig(int iconResId, String title, String message, String completed, String error,
			boolean autoClearOnSuccess) {
		_notificationIconResId = iconResId;
		_notificationTitle = title;
		_notificationMessage = message;
		_notificationCompleted = completed;
		_notificationError = error;
		_notificationAutoClearOnSuccess = autoClearOnSuccess;
	}
}
