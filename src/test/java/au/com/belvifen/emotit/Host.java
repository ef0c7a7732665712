package au.com.belvifen.emotit;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import au.com.belvifen.emotit.activities.LoginActivity;
import au.com.belvifen.emotit.activities.MainActivity;
import au.com.belvifen.emotit.activities.SignUpActivity;
import au.com.belvifen.emotit.activities.VerificationActivity;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part under Robolectric, for the start command and the tests: grants the manifest's
 * permissions, runs started services, brings started activities to the front (honouring
 * FLAG_ACTIVITY_CLEAR_TASK and results), lets the main looper and background work run, answers the
 * camera and gallery pickers with a picture, holds the device's contacts and network country and
 * delivers GCM messages (those the server sent to the app's registration id, while it runs the app).
 * It also starts the server stand-in from stubs/.
 */
public class Host
{
	public final Application app = RuntimeEnvironment.getApplication();
	/** the activity stack, the front last */
	public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** intents that left the app (share, browser, ...) */
	public final List<Intent> outside = new ArrayList<>();
	private final List<String[]> _contacts = new ArrayList<>();
	private final List<Requested> _requests = new ArrayList<>();
	/** the pictures' files behind the media store's content Uris */
	private final Map<Uri, File> _media = new HashMap<>();
	private int _pictures;
	private boolean _home;
	/** the user backs out of the next camera or gallery picker */
	public boolean cancelPicker;
	/** Android takes down the activity behind the next picker, and makes it again (from its saved state) for the answer */
	public boolean recreateBehindPicker;
	private String _registrationId;

	private static class Requested
	{
		Activity from; Intent intent; ActivityController<? extends Activity> started;
	}

	public Host() throws Exception
	{
		StubServer.start();
		PackageManager pm = app.getPackageManager();
		String[] permissions = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("au");
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new DeviceContacts());
		MediaScanner scanner = new MediaScanner();
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		scanner.attachInfo(app, media);
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, scanner);
		// this device has no advertising-id service (Facebook's SDK asks for it)
		shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		// a new process: the previous test's local broadcast receivers are gone
		org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
	}

	/** Starts the app as the launcher does and runs it until it is quiet. */
	public Activity launch() throws Exception
	{
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		startActivity(null, launcher);
		return front();
	}

	public Activity front()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T front(Class<T> type)
	{
		Activity a = front();
		if (!type.isInstance(a))
			throw new AssertionError("in front: " + (a == null ? "nothing" : a.getClass().getSimpleName()) + ", not " + type.getSimpleName());
		return (T) a;
	}

	/** The user goes to the home screen: the app's front activity is paused and stopped until one is started again. */
	public void home()
	{
		stack.get(stack.size() - 1).pause().stop();
		_home = true;
	}

	/** A device contact (name, phone number), as the phone book holds it. */
	public void addDeviceContact(String name, String number)
	{
		_contacts.add(new String[] { name, number });
	}

	/** Delivers a GCM message to the app's receiver, as Google's service would. */
	public void deliverGcm(Bundle extras)
	{
		receiveGcm(extras);
		run();
	}

	private void receiveGcm(Bundle extras)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(extras);
		app.sendOrderedBroadcast(intent, null);
		// a receiver takes its broadcasts one at a time: this one is run before the next is sent
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's registration id, as the GCM stand-in's register gives it to the app. */
	private String registrationId()
	{
		if (_registrationId == null)
			try { _registrationId = GoogleCloudMessaging.getInstance(app).register(EmotItSettings.SENDER_ID); }
			catch (IOException e) { throw new AssertionError(e); }
		return _registrationId;
	}

	/** Runs the app until nothing is left to do for a while. */
	public void run()
	{
		waitFor(() -> false, 400);
	}

	/** Runs the app until the condition holds; fails after ten seconds. */
	public void until(BooleanSupplier condition)
	{
		if (!waitFor(condition, 10000))
			throw new AssertionError("timed out; in front: " + front());
	}

	private boolean waitFor(BooleanSupplier condition, long quietMillis)
	{
		long quietSince = System.currentTimeMillis(), end = quietSince + Math.max(quietMillis, 10000);
		while (true)
		{
			boolean busy = step();
			if (condition.getAsBoolean())
				return true;
			long now = System.currentTimeMillis();
			if (busy)
				quietSince = now;
			else if (now - quietSince >= quietMillis || now > end)
				return false;
			else
				sleep(10);
		}
	}

	private boolean step()
	{
		boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
		// Google's part: what the server sent to this app's registration id reaches its receiver
		for (Map<String, String> message : StubServer.gcm(registrationId()))
		{
			busy = true;
			Bundle extras = new Bundle();
			message.forEach(extras::putString);
			receiveGcm(extras);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent service;
		while ((service = shadowOf(app).getNextStartedService()) != null)
		{
			busy = true;
			runService(service);
		}
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app).getNextStartedActivityForResult()) != null)
			started.add(next);
		Collections.reverse(started);
		for (ShadowActivity.IntentForResult s : started)
		{
			busy = true;
			startActivity(s.requestCode >= 0 ? front() : null, s.intent);
		}
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).get().isFinishing())
			{
				busy = true;
				finished(stack.remove(i), i == stack.size());
				if (i == stack.size() && !stack.isEmpty())
					show(stack.get(stack.size() - 1));
			}
		return busy;
	}

	@SuppressWarnings("unchecked")
	private void runService(Intent intent)
	{
		try
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
			else
				Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Activity from, Intent intent)
	{
		String action = intent.getAction();
		if (from != null && (Intent.ACTION_PICK.equals(action) || MediaStore.ACTION_IMAGE_CAPTURE.equals(action)))
		{
			answerPicker(from, intent);
			return;
		}
		if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())
				|| !intent.getComponent().getClassName().startsWith(app.getPackageName()))
		{
			outside.add(intent);
			return;
		}
		Class<? extends Activity> type;
		try
		{
			type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			for (boolean front = !_home; !stack.isEmpty(); front = false)
				finished(stack.remove(stack.size() - 1), front);
		else if (!stack.isEmpty() && !_home)
			stack.get(stack.size() - 1).pause().stop();
		_home = false;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		stack.add(controller);
		if (from != null)
		{
			Requested r = new Requested();
			r.from = from; r.intent = intent; r.started = controller;
			_requests.add(r);
		}
		System.out.println("screen: " + type.getSimpleName());
		// Android draws a new screen's first frame (which builds its options menu) before it handles
		// the answer to any request the screen starts: those wait until it is shown.
		List<Runnable> requests = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
		try { controller.setup(); } finally { ShadowPausedAsyncTask.overrideExecutor(null); }
		requests.forEach(AsyncTask.SERIAL_EXECUTOR::execute);
	}

	private void show(ActivityController<? extends Activity> controller)
	{
		System.out.println("screen: " + controller.get().getClass().getSimpleName());
		controller.restart().resume();
	}

	/** Ends an activity; only the front one is still resumed (those behind it were paused and stopped). */
	private void finished(ActivityController<? extends Activity> controller, boolean front)
	{
		Activity a = controller.get();
		if (front)
			controller.pause().stop();
		controller.destroy();
		for (Requested r : new ArrayList<>(_requests))
			if (r.started == controller)
			{
				_requests.remove(r);
				ShadowActivity from = shadowOf(a);
				shadowOf(r.from).receiveResult(r.intent, from.getResultCode(), from.getResultIntent());
			}
	}

	/** The camera writes its picture to EXTRA_OUTPUT; the gallery hands back a content Uri. */
	private void answerPicker(Activity from, Intent intent)
	{
		for (int i = 0; recreateBehindPicker && i < stack.size(); i++)
			if (stack.get(i).get() == from)
			{
				recreateBehindPicker = false;
				from = stack.get(i).recreate().get();
			}
		if (cancelPicker)
		{
			cancelPicker = false;
			shadowOf(from).receiveResult(intent, Activity.RESULT_CANCELED, null);
			return;
		}
		try
		{
			File picture = new File(app.getCacheDir(), "picture" + (++_pictures) + ".jpg");
			Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			if (output != null)
				picture = "content".equals(output.getScheme()) ? _media.get(output) : new File(output.getPath());
			BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 480; y++)
				for (int x = 0; x < 640; x++)
					image.setRGB(x, y, x < 320 ? 0x3366cc : 0xcc6633);
			ImageIO.write(image, "jpg", picture);
			Intent data = null;
			if (output == null)
			{
				Uri uri = Uri.parse("content://media/external/images/media/" + _pictures);
				final File file = picture;
				_media.put(uri, file);
				shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
					try { return new FileInputStream(file); } catch (FileNotFoundException e) { throw new RuntimeException(e); }
				});
				data = new Intent().setData(uri);
			}
			shadowOf(from).receiveResult(intent, Activity.RESULT_OK, data);
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** Logs in through the login screen from the launcher, and returns when the main screen is in front. */
	public void logIn(String email, String password) throws Exception
	{
		launch();
		until(() -> front() instanceof LoginActivity);
		LoginActivity login = front(LoginActivity.class);
		((EditText) login.findViewById(R.id.editTextEmail)).setText(email);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		login.findViewById(R.id.buttonLogin).performClick();
		until(() -> front() instanceof MainActivity);
	}

	/** Signs up through the sign-up screen from the launcher, and returns when the verification screen is in front. */
	public void signUp(String email, String phone, String password) throws Exception
	{
		launch();
		until(() -> front() instanceof LoginActivity);
		tap(front().findViewById(R.id.buttonSignUp));
		until(() -> front() instanceof SignUpActivity);
		SignUpActivity signUp = front(SignUpActivity.class);
		int[] fields = { R.id.editTextEmail, R.id.editTextPhoneNumber, R.id.editTextPassword, R.id.editTextConfirmPassword };
		String[] values = { email, phone, password, password };
		for (int i = 0; i < fields.length; i++)
		{
			EditText field = signUp.findViewById(fields[i]);
			field.requestFocus();
			field.setText(values[i]);
		}
		tap(signUp.findViewById(R.id.buttonNext));
		until(() -> front() instanceof VerificationActivity);
	}

	/** A user's tap: only a shown, enabled view takes it. */
	public static void tap(View view)
	{
		if (!view.isShown() || !view.isEnabled())
			throw new AssertionError("cannot tap " + view.getResources().getResourceEntryName(view.getId()) + ": hidden or disabled");
		view.performClick();
	}

	/** The text of the last toast shown (the app's toasts carry their own view). */
	public static String toast()
	{
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.textViewToast)).getText().toString();
	}

	/** How many requests for the action the server has answered (its log). */
	public static int requests(String action) throws Exception
	{
		int n = 0;
		for (String line : Files.readAllLines(new File("target/server.log").toPath()))
			if (line.startsWith("HTTP " + action + " -> "))
				n++;
		return n;
	}

	/** A request to the web service as another device of the user sends it; returns its result, or throws its error code. */
	public static JSONObject call(String action, String accessToken, String... namesAndValues) throws Exception
	{
		StubServer.start();
		List<NameValuePair> form = new ArrayList<>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			form.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		form.add(new BasicNameValuePair("action", action));
		form.add(new BasicNameValuePair("api_key", EmotItSettings.WEB_API_KEY));
		form.add(new BasicNameValuePair("device_type", EmotItSettings.DEVICE_TYPE));
		form.add(new BasicNameValuePair("device_id", "other-device"));
		if (accessToken != null)
			form.add(new BasicNameValuePair("access_token", accessToken));
		HttpPost post = new HttpPost(EmotItSettings.WEB_SERVICE_URL);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			JSONObject answer = new JSONArray(EntityUtils.toString(client.execute(post).getEntity(), "UTF-8")).getJSONObject(0);
			if (!"successful".equals(answer.getString("status")))
				throw new IllegalStateException(answer.getString("error"));
			return answer.optJSONObject("result");
		}
	}

	/** Posts a file to the web service as a multipart upload, as another device would; returns its result. */
	public static JSONObject upload(String action, String accessToken, String fileField, File file) throws Exception
	{
		StubServer.start();
		HttpPost post = new HttpPost(EmotItSettings.WEB_SERVICE_URL);
		post.setEntity(MultipartEntityBuilder.create().addTextBody("action", action).addTextBody("api_key", EmotItSettings.WEB_API_KEY)
				.addTextBody("device_type", EmotItSettings.DEVICE_TYPE).addTextBody("device_id", "other-device").addTextBody("access_token", accessToken)
				.addBinaryBody(fileField, file).build());
		try (CloseableHttpClient client = HttpClients.createDefault())
		{
			return new JSONArray(EntityUtils.toString(client.execute(post).getEntity())).getJSONObject(0).getJSONObject("result");
		}
	}

	/** Signs a user up and verifies the phone through the web service; returns the access token. */
	public static String newUser(String email, String password, String phone) throws Exception
	{
		String token = call("registerUser", null, "email", email, "password", password, "user_phone_number", phone,
				"push_token", "token-" + phone).getString("access_token");
		call("verifyCode", token, "verification_code", lastCode(phone));
		return token;
	}

	/** The last verification code that the server sent to the phone by SMS (its log). */
	public static String lastCode(String phone) throws Exception
	{
		String code = null;
		for (String line : Files.readAllLines(new File("target/server.log").toPath()))
			if (line.contains("SMS to " + phone + ": verification code "))
				code = line.substring(line.lastIndexOf(' ') + 1);
		return code;
	}

	/** Saves what the front screen shows as a PNG (needs @GraphicsMode(NATIVE)). */
	public void screenshot(File file) throws Exception
	{
		View decor = front().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void sleep(long millis)
	{
		try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
	}

	/**
	 * The media store's scanner: Android hands a camera intent's file Uri of an app that targets an old
	 * SDK to it (MediaStore.scanFile), and the camera gets the content Uri it answers.
	 */
	private class MediaScanner extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }

		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			if (!method.equals("scan_file"))
				return null;
			Uri uri = Uri.parse("content://" + MediaStore.AUTHORITY + "/external/images/media/" + (++_pictures));
			_media.put(uri, new File(arg));
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, uri);
			return out;
		}

		/** A picture's file (DATA), as the gallery's content Uri stands for it. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length && _media.containsKey(uri); i++)
				row[i] = projection[i].equals(MediaStore.MediaColumns.DATA) ? _media.get(uri).getPath() : null;
			if (_media.containsKey(uri))
				cursor.addRow(row);
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Android starts each test's app in a new process, but Robolectric keeps the app's classes (and their
	 * statics) from test to test: before each application is made, the app's statics that refuse a second
	 * start are emptied. Listed in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
	 */
	public static class NewProcess implements TestEnvironmentLifecyclePlugin
	{
		@Override
		public void onSetupApplicationState()
		{
			ReflectionHelpers.setStaticField(AnalyticsTrackers.class, "sInstance", null);
			ReflectionHelpers.setStaticField(au.com.belvifen.emotit.webapi.WebApi.class, "_instance", null);
			// nor has a group's info screen handed a group name to the chats yet
			au.com.belvifen.emotit.objects.Singleton.getInstance().setGroupName(null);
		}
	}

	/** The phone book: the columns that the app asks for, from the contacts added. */
	private class DeviceContacts extends ContentProvider
	{
		@Override public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			MatrixCursor cursor = new MatrixCursor(projection);
			List<String> columns = Arrays.asList(projection);
			for (String[] contact : _contacts)
			{
				Object[] row = new Object[projection.length];
				for (int i = 0; i < row.length; i++)
					row[i] = columns.get(i).equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? contact[1]
							: columns.get(i).equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? contact[0] : null;
				cursor.addRow(row);
			}
			return cursor;
		}

		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
