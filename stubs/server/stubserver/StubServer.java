package stubserver;

/*
 * Stand-in for the app's outside servers, which cannot be had here: the web service (form and
 * multipart POSTs dispatched on "action", answered in the envelope GetJSONHelper reads), the
 * connectivity probe (GET / answers 200), the pictures it stores (/media/<file>), the bug-report
 * endpoint (/server.php) and the Pusher-protocol relay (Relay, TLS). One in-memory Store is behind
 * both. What the real service sends by SMS or email is written to the log file; the GCM messages it
 * sends wait for Google's part (gcm) to deliver them.
 */

import com.pusher.java_websocket.server.WebSocketServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

	/** Where the app's host names point (the JVM's hosts file), or 127.0.0.1 when they point nowhere. */
	static final String HOST = bindAddress();
	private static final Store STORE = new Store();
	private static boolean _started;
	private static PrintWriter _log;
	private static File _bugReports;
	private static int _bugReportCount;

	private StubServer() {
	}

	private static String bindAddress() {
		try {
			return InetAddress.getByName("api.service.example").getHostAddress();
		} catch (UnknownHostException e) {
			return "127.0.0.1";
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/** Starts the HTTP server and the relay once per JVM and returns when both listen. */
	public static synchronized void start() {
		if (_started)
			return;
		int httpPort = Integer.getInteger("stubserver.httpPort", 80);
		int relayPort = Integer.getInteger("stubserver.relayPort", 443);
		String keystore = System.getProperty("stubserver.keystore", "target/relay.jks");
		File logFile = new File(System.getProperty("stubserver.log", "target/server.log")).getAbsoluteFile();
		try {
			logFile.getParentFile().mkdirs();
			_log = new PrintWriter(new FileWriter(logFile, false), true);
			_bugReports = new File(logFile.getParentFile(), "bugreports");

			HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 50);
			http.createContext("/", StubServer::handle);
			http.setExecutor(Executors.newCachedThreadPool());
			http.start();
			Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "preset-timer");
				t.setDaemon(true);
				return t;
			}).scheduleWithFixedDelay(STORE::sendPresets, 100, 100, TimeUnit.MILLISECONDS);

			char[] password = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);

			// The relay speaks plain WebSocket on a loopback port of its own; TLS on the relay port is
			// the JDK's, handed on to it byte for byte.
			Relay relay = new Relay(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), STORE);
			relay.start();
			int plainPort = awaitListening(relay);
			ServerSocket tls = ssl.getServerSocketFactory().createServerSocket(relayPort, 50, InetAddress.getByName(HOST));
			daemon(() -> {
				while (true) {
					Socket outer = tls.accept();
					Socket inner = new Socket(InetAddress.getLoopbackAddress(), plainPort);
					daemon(() -> pipe(outer, inner));
					daemon(() -> pipe(inner, outer));
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException("stub server did not start", e);
		}
		log("START http " + HOST + ":" + httpPort + ", relay " + HOST + ":" + relayPort);
		_started = true;
	}

	/**
	 * The relay has no started callback: waits until its server socket is bound, and answers its port.
	 */
	private static int awaitListening(Relay relay) throws Exception {
		Field server = WebSocketServer.class.getDeclaredField("server");
		server.setAccessible(true);
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			if (relay.failure != null)
				throw relay.failure;
			ServerSocketChannel channel = (ServerSocketChannel) server.get(relay);
			if (channel != null && channel.socket().isBound())
				return channel.socket().getLocalPort();
			if (System.currentTimeMillis() > deadline)
				throw new IOException("relay did not start");
			Thread.sleep(20);
		}
	}

	private interface Work {
		void run() throws Exception;
	}

	private static void daemon(Work work) {
		Thread t = new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				// the connection has ended
			}
		}, "relay-tls");
		t.setDaemon(true);
		t.start();
	}

	/** Copies one side of a connection to the other until it ends, then closes both. */
	private static void pipe(Socket from, Socket to) throws IOException {
		try (Socket f = from; Socket t = to) {
			from.getInputStream().transferTo(to.getOutputStream());
		}
	}

	/** The GCM messages that the service has sent to that registration id and that are not yet delivered. */
	public static List<Map<String, String>> gcm(String registrationId) {
		return STORE.gcm(registrationId);
	}

	static synchronized void log(String line) {
		if (_log != null)
			_log.println(line);
	}

	/** Builds an object from name, value pairs. */
	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < kv.length; i += 2)
				o.put((String) kv[i], kv[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.equals("/server.php")) {
				bugReport(ex, body);
			} else if (path.startsWith("/media/")) {
				byte[] picture = STORE.media(path.substring(7));
				if (picture == null)
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(ex, 200, URLConnection.guessContentTypeFromName(path), picture);
			} else if (ex.getRequestMethod().equals("GET")) {
				send(ex, path.equals("/") ? 200 : 404, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
			} else {
				service(ex, body);
			}
		} catch (Exception e) {
			log("ERROR " + ex.getRequestURI() + ": " + e);
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void service(HttpExchange ex, byte[] body) throws IOException {
		Store.Req r = parse(ex.getRequestHeaders().getFirst("Content-Type"), body);
		String action = r.p("action");
		if (action.equals("authenticationUsers")) {
			try {
				String auth = STORE.authorize(r);
				log("HTTP authenticationUsers " + r.p("channel_name") + " -> auth");
				send(ex, 200, "application/json", obj("auth", auth).toString().getBytes(StandardCharsets.UTF_8));
			} catch (Store.Fail f) {
				log("HTTP authenticationUsers " + r.p("channel_name") + " -> " + f.code);
				send(ex, 403, "application/json", obj("error", f.code).toString().getBytes(StandardCharsets.UTF_8));
			}
			return;
		}
		JSONObject answer;
		try {
			answer = obj("status", "successful", "result", STORE.handle(action, r));
		} catch (Store.Fail f) {
			answer = obj("status", "unsuccessful", "error", f.code, "error_description", f.getMessage());
		}
		log("HTTP " + action + " -> " + answer.optString("error", "successful"));
		send(ex, 200, "application/json; charset=utf-8", new JSONArray().put(answer).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Keeps each report as a file in a folder beside the log, and notes it in the log. */
	private static void bugReport(HttpExchange ex, byte[] body) throws IOException {
		File file;
		synchronized (StubServer.class) {
			_bugReports.mkdirs();
			file = new File(_bugReports, "report-" + (++_bugReportCount) + ".txt");
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
		log("BUGREPORT " + file.getPath() + " (" + body.length + " bytes, " + ex.getRequestHeaders().getFirst("Content-Type") + ")");
		send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null)
			ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}

	/** Reads a form-urlencoded or multipart/form-data body. A repeated name keeps its first value. */
	static Store.Req parse(String contentType, byte[] body) {
		Store.Req r = new Store.Req();
		String type = contentType == null ? "" : contentType;
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
			multipart(body, boundary.group(1).trim(), r);
			return r;
		}
		Matcher cs = Pattern.compile("(?i)charset=\"?([\\w-]+)").matcher(type);
		Charset charset = cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.ISO_8859_1;
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
			r.params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
		}
		return r;
	}

	private static void multipart(byte[] b, String boundary, Store.Req r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
				break;
			while (start < b.length && (b[start] == '\r' || b[start] == '\n'))
				start++;
			int next = indexOf(b, delimiter, start);
			if (next < 0)
				break;
			int end = next;
			if (end > start && b[end - 1] == '\n')
				end--;
			if (end > start && b[end - 1] == '\r')
				end--;
			int h = indexOf(b, headerEnd, start);
			if (h >= 0 && h < end) {
				String headers = new String(b, start, h - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(b, h + 4, end);
				String name = attribute(headers, "(?:^|[;\\s])name");
				String fileName = attribute(headers, "filename");
				if (name != null && fileName != null)
					r.files.putIfAbsent(name, new Store.Upload(fileName, content));
				else if (name != null)
					r.params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("(?i)" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] b, byte[] what, int from) {
		outer:
		for (int i = Math.max(0, from); i <= b.length - what.length; i++) {
			for (int j = 0; j < what.length; j++)
				if (b[i + j] != what[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
