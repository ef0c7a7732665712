// Stand-in for android-upload-service 1.x (alexbbb): startUpload posts the request as
// multipart/form-data (text parameters, then files) with httpclient on a background thread. Its
// progress, error and completion (response code and body) go out as broadcasts with the action
// NAMESPACE + ".uploadservice.broadcast.status", sent from the main thread, and as the request's
// notification when it has one.
package com.alexbbb.uploadservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class UploadService {

	public static String NAMESPACE = "com.alexbbb";

	static final String UPLOAD_ID = "id";
	static final String STATUS = "status";
	static final int STATUS_IN_PROGRESS = 1;
	static final int STATUS_COMPLETED = 2;
	static final int STATUS_ERROR = 3;
	static final String PROGRESS = "progress";
	static final String ERROR_EXCEPTION = "errorException";
	static final String SERVER_RESPONSE_CODE = "serverResponseCode";
	static final String SERVER_RESPONSE_MESSAGE = "serverResponseMessage";

	static String getActionBroadcast() {
		return NAMESPACE + ".uploadservice.broadcast.status";
	}

	/**
	 * Starts a new plain thread for each upload, so several uploads can run at once. The library
	 * instead starts its UploadService, an IntentService, with an Intent, and that service handles
	 * one request at a time.
	 */
	public static void startUpload(final UploadRequest request) throws IllegalArgumentException, MalformedURLException {
		final HttpPost post = new HttpPost(new URL(request._serverUrl).toString());
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				upload(request, post, mainHandler);
			}
		}, "UploadService " + request._uploadId).start();
	}

	private static void upload(final UploadRequest request, HttpPost post, final Handler mainHandler) {
		try {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create()
					.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
			ContentType text = ContentType.create("text/plain", Consts.UTF_8);
			for (String[] parameter : request._parameters) {
				builder.addTextBody(parameter[0], parameter[1], text);
			}
			for (String[] file : request._files) {
				builder.addBinaryBody(file[1], new File(file[0]),
						file[3] == null ? ContentType.DEFAULT_BINARY : ContentType.create(file[3]), file[2]);
			}
			final HttpEntity entity = builder.build();
			final long total = entity.getContentLength();
			post.setEntity(new HttpEntityWrapper(entity) {
				@Override
				public void writeTo(OutputStream outStream) throws IOException {
					super.writeTo(new FilterOutputStream(outStream) {
						private long _written;
						private int _progress = -1;

						@Override
						public void write(int b) throws IOException {
							out.write(b);
							count(1);
						}

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							out.write(b, off, len);
							count(len);
						}

						private void count(int length) {
							_written += length;
							int progress = (int) (_written * 100 / total);
							if (progress != _progress) {
								_progress = progress;
								send(request, mainHandler, new Intent().putExtra(STATUS, STATUS_IN_PROGRESS)
										.putExtra(PROGRESS, progress));
							}
						}
					});
				}
			});
			CloseableHttpClient client = HttpClients.createDefault();
			try {
				CloseableHttpResponse response = client.execute(post);
				HttpEntity body = response.getEntity();
				String message = body == null ? "" : EntityUtils.toString(body, Consts.UTF_8);
				send(request, mainHandler, new Intent().putExtra(STATUS, STATUS_COMPLETED)
						.putExtra(SERVER_RESPONSE_CODE, response.getStatusLine().getStatusCode())
						.putExtra(SERVER_RESPONSE_MESSAGE, message));
			} finally {
				client.close();
			}
		} catch (Exception e) {
			send(request, mainHandler, new Intent().putExtra(STATUS, STATUS_ERROR).putExtra(ERROR_EXCEPTION, e));
		}
	}

	private static void send(final UploadRequest request, Handler mainHandler, final Intent intent) {
		intent.setAction(getActionBroadcast()).putExtra(UPLOAD_ID, request._uploadId);
		final Context context = request._context.getApplicationContext();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
				if (request._notificationTitle != null) {
					showNotification(context, request, intent.getIntExtra(STATUS, 0), intent.getIntExtra(PROGRESS, 0));
				}
			}
		});
	}

	private static void showNotification(Context context, UploadRequest request, int status, int progress) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		int id = request._uploadId.hashCode();
		if (status == STATUS_COMPLETED && request._notificationAutoClearOnSuccess) {
			manager.cancel(id);
			return;
		}
		Notification.Builder builder = new Notification.Builder(context).setSmallIcon(request._notificationIconResId)
				.setContentTitle(request._notificationTitle);
		if (status == STATUS_IN_PROGRESS) {
			builder.setContentText(request._notificationMessage).setProgress(100, progress, false).setOngoing(true);
		} else {
			builder.setContentText(status == STATUS_COMPLETED ? request._notificationCompleted : request._notificationError);
		}
		manager.notify(id, builder.build());
	}
}
