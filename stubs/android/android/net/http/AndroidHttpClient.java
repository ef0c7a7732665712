// Stand-in for android.net.http.AndroidHttpClient (not in the SDK 35 android.jar): hands on to an
// httpclient 4.5 client with the given user agent and AndroidHttpClient's own settings (60 s
// connect and socket timeouts, redirects not followed).
package android.net.http;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class AndroidHttpClient {

	private static final String LOG_TAG = "AndroidHttpClient";
	private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

	private final CloseableHttpClient _client;

	private AndroidHttpClient(CloseableHttpClient client) {
		_client = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		RequestConfig config = RequestConfig.custom().setConnectTimeout(SOCKET_OPERATION_TIMEOUT)
				.setSocketTimeout(SOCKET_OPERATION_TIMEOUT).setRedirectsEnabled(false).build();
		return new AndroidHttpClient(HttpClients.custom().setUserAgent(userAgent).setDefaultRequestConfig(config).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return _client.execute(request);
	}

	public void close() {
		try {
			_client.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, "close failed", e);
		}
	}
}
