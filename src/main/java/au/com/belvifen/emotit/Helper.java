/*
 * Static helpers for the chat app, which work with shared state in the private "preferences"
 * SharedPreferences file. That file holds the user's access token, id, profile and settings, which
 * login checks, uploads and logout read or clear. A message's emot colors are kept as a
 * comma-separated string of "start,length,emotIndex" triples. parseEmots builds that string from
 * the ForegroundColorSpans in the edit box, getColorFormat parses it back, and applyEmots turns it
 * into spans for display. All three depend on getEmots giving each entry of R.array.emots an index
 * equal to its array position. Other helpers normalize phone numbers, read contacts, start uploads
 * and services, and show the app's custom toast.
 */
package au.com.belvifen.emotit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.LoginActivity;
import au.com.belvifen.emotit.constants.EmotType;
import au.com.belvifen.emotit.constants.MessageType;
import au.com.belvifen.emotit.dialogs.AddDisplayPictureOptionsDialog;
import au.com.belvifen.emotit.dialogs.BarEmotItDialog;
import au.com.belvifen.emotit.dialogs.ChartEmotItDialog;
import au.com.belvifen.emotit.dialogs.SwipeEmotItDialog;
import au.com.belvifen.emotit.exceptions.EmotItException;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.ColorFormat;
import au.com.belvifen.emotit.objects.Contact;
import au.com.belvifen.emotit.objects.Conversation;
import au.com.belvifen.emotit.objects.Emot;
import au.com.belvifen.emotit.objects.ErrorMessage;
import au.com.belvifen.emotit.services.ContactsSyncService;
import au.com.belvifen.validationslib.Validations;
import au.com.belvifen.validationslib.exception.VLException;
import au.com.evrevex.exceptions.EMLException;
import au.com.evrevex.extensions.ELog;
import au.com.evrevex.media.MediaScannerPhoto;
import au.com.evrevex.utils.ActivityHelper;
import au.com.evrevex.utils.ApplicationHelper;
import au.com.evrevex.utils.BitmapHelper;
import au.com.evrevex.utils.ConverterHelper;
import au.com.evrevex.utils.DeviceHelper;
import au.com.evrevex.utils.FileHelper;
import au.com.evrevex.utils.GetJSONHelper;

import com.alexbbb.uploadservice.UploadRequest;
import com.alexbbb.uploadservice.UploadService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lorvivan.bugsreport.ExceptionHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class Helper {

	private static final String LOG_TAG = "Helper";

	/**
	 * Request codes passed to startActivityForResult by onTakePhotoClick and
	 * onChooseExistingClick; the activity's onActivityResult has to compare against these to tell
	 * camera results from gallery results.
	 */
	public static final int REQUEST_CAMERA_PHOTO = 501;
	public static final int REQUEST_GALLERY_PHOTO = 502;
	/**
	 * These three values are passed unchanged to Toast.setDuration by showToast; LENGTH_LONG and
	 * LENGTH_SHORT equal the platform's Toast.LENGTH_LONG (1) and Toast.LENGTH_SHORT (0).
	 */
	public static int LENGTH_LONG = 1;
	public static int LENGTH_QUICK = 100;
	public static int LENGTH_SHORT = 0;
	/**
	 * Request code given to the Play Services error dialog, so a resolution result can be
	 * recognized in onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 4000;

	/**
	 * Each parsed ColorFormat colors the half-open range [start, start + length) with its emot's
	 * color; for example "0,5,2" colors characters 0 to 4 with emot 2's color. An unknown emot
	 * index, a bad color or a range past the end of the message is caught for that entry alone, so
	 * the remaining ranges are still applied before the text is set.
	 */
	public static void applyEmots(Context context, TextView messageTextView, String message, String colorFormat) {
		ArrayList<ColorFormat> cfs = Helper.getColorFormat(colorFormat);
		Spannable sm = new SpannableString(message);
		for (ColorFormat cf : cfs) {
			int startIndex = cf.getStartIndex();
			int length = cf.getLength();
			int endIndex = startIndex + length;
			try {
				sm.setSpan(Helper.getForegrouColorSpan(context, cf), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (EmotItException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		messageTextView.setText(sm);
	}

	/**
	 * Returns true only when Play Services reports SUCCESS. On a user-recoverable error it shows
	 * the resolution dialog and returns false; on any other error it logs, finishes the activity
	 * and also returns false, so callers should stop their setup on false.
	 */
	public static boolean checkPlayServices(Activity activity) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		boolean ret = true;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				ELog.e(LOG_TAG, "This device is not supported.");
				activity.finish();
			}
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Instance method, unlike the rest of the class; it only delegates to
	 * ErrorMessage.showErrorMessage.
	 */
	public String errorMessageHandler(String errorMessage)
	{
		return new ErrorMessage().showErrorMessage(errorMessage);
	}

	/**
	 * The photo is passed through ChatActivity.chopAndCompress with the settings' maximum
	 * resolution and compression first, and only then handed to the media scanner, so the scan
	 * sees the processed file.
	 */
	public static void chopCompressAndScan(Context context, File photo) {
		ChatActivity.chopAndCompress(photo, EmotItSettings.MAX_IMAGE_RESOLUTION, EmotItSettings.IMAGE_COMPRESSION, null);
		new MediaScannerPhoto(context, Uri.fromFile(photo));
	}

	/**
	 * Builds the JSON body by concatenation, e.g. numbers "04 12-345" and "abc" give
	 * {"mobile_numbers":["0412345"]}. Numbers that strip to empty are skipped, and a comma is
	 * written only once the output no longer ends with "[", i.e. before every kept number after
	 * the first. No quoting is needed because stripped numbers hold only digits and '+'. An empty
	 * list yields {"mobile_numbers":[]}.
	 */
	public static String composeContactsJSONString(ArrayList<Contact> contacts) {
		String output = "{\"mobile_numbers\":[";
		Contact c;
		int cs = contacts.size();
		String n;
		for (int i = 0; i < cs; i++) {
			c = contacts.get(i);
			n = Helper.stripPhoneNumber(c.phoneNumber);
			if (!n.isEmpty()) {
				if (!output.endsWith("[")) {
					output += ",";
				}
				output += "\"" + n + "\"";
			}
		}
		output += "]}";
		return output;
	}

	/**
	 * The file goes in the public Pictures/EmotIt folder, with a name generated from the prefix
	 * "emotit" and the given format.
	 */
	public static File createNewFile(String fileFormat) {
		return FileHelper.createFileInExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES, "EmotIt",
				FileHelper.generateFileName("emotit", fileFormat));
	}

	/**
	 * Produces a transparent diameter-by-diameter ARGB_8888 bitmap with an anti-aliased filled
	 * circle of bgColor; for diameter 48 the circle is centred at (24, 24) with radius 24.
	 */
	public static Bitmap drawCircle(int diameter, int bgColor) {
		Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setColor(bgColor);
		paint.setAntiAlias(true);

		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawCircle(diameter / 2.0F, diameter / 2.0F, diameter / 2.0F, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

		return output;
	}

	/**
	 * Sends a multipart request to the web service carrying the access token, API key, action,
	 * user id, Android id and the photo file, with parameter names read from string resources. The
	 * notification texts are shown for the upload's progress, success and failure. A failure to
	 * start the upload is only printed, and nothing is returned to the caller.
	 */
	public static void editProfilePicture(Context context, File photo) {
		final UploadRequest request = new UploadRequest(context, "editProfilePicture", EmotItSettings.WEB_SERVICE_URL);
		request.addParameter(context.getString(R.string.wsp_access_token), Helper.getAccessToken(context));
		request.addParameter(context.getString(R.string.wsp_api_key), EmotItSettings.WEB_API_KEY);
		request.addParameter(context.getString(R.string.wsp_action), "editProfilePicture");
		request.addFileToUpload(photo.getPath(), context.getString(R.string.wsp_profile_picture), photo.getName(), null);
		request.addParameter(context.getString(R.string.wsp_user_id), Long.toString(Helper.getUserID(context)));
		request.addParameter(context.getString(R.string.wsp_device_id),
				DeviceHelper.getAndroidID(context, Build.VERSION.SDK_INT));
		request.setNotificationConfig(android.R.drawable.ic_menu_upload, "Profile picture is being uploaded",
				"Once the upload is done your profile picture will be available.",
				"Profile picture updated successfully", "Profile picture could not be uploaded. Please try again.", true);
		try {
			UploadService.startUpload(request);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void exportDatabase(Context context) {
		// createNewFile does nothing when the copy already exists; copyFile then writes the
		// database into it. Any IOException is only printed, so callers get no signal of failure.
		File dbFile = context.getDatabasePath("emotit.db");
		// The copy stays in the app's private files folder, not in external storage.
		File exportFile = new File(context.getFilesDir(), dbFile.getName());
		try {
			exportFile.createNewFile();
			FileHelper.copyFile(dbFile, exportFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void exportPreferences(Context context) {
		// Resolves from the files folder to its sibling shared_prefs/preferences.xml, the XML file
		// that backs the "preferences" SharedPreferences used by getPreferences.
		File preferencesFile = new File(context.getFilesDir(), "../shared_prefs/preferences.xml");
		// The preferences hold the access token: the copy stays in the app's private files folder.
		File exportFile = new File(context.getFilesDir(), preferencesFile.getName());
		try {
			exportFile.createNewFile();
			FileHelper.copyFile(preferencesFile, exportFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when no token is stored; isLoggedIn treats that as logged out.
	 */
	public static String getAccessToken(Context context) {
		return Helper.getPreferences(context).getString("access_token", "");
	}

	/**
	 * Reads the string three fields at a time: "3,4,1,10,2,5" gives (start 3, length 4, emot 1)
	 * and (start 10, length 2, emot 5). A non-numeric triple is logged and skipped. An incomplete
	 * final triple runs past the array and is caught and skipped too. An empty string splits to
	 * one empty field, so the result is an empty list.
	 */
	public static ArrayList<ColorFormat> getColorFormat(String colorFormat) {
		String[] explode = colorFormat.split(",");
		ColorFormat cf;
		ArrayList<ColorFormat> cfs = new ArrayList<ColorFormat>();
		for (int i = 0; i < explode.length; i += 3) {
			try {
				cf = new ColorFormat();
				cf.setStartIndex(Integer.parseInt(explode[i]));
				cf.setLength(Integer.parseInt(explode[i + 1]));
				cf.setEmotIndex(Integer.parseInt(explode[i + 2]));
				cfs.add(cf);
			} catch (NumberFormatException e) {
				ELog.w(LOG_TAG, e.getMessage());
			} catch (Exception e) {
				ELog.w(LOG_TAG, e.getMessage());
			}
		}
		return cfs;
	}

	public static String getEmail(Context context) {
		return Helper.getPreferences(context).getString("email", "");
	}

	/**
	 * Picks one of the first eight emots by 45-degree sector, so the emots array needs at least
	 * eight entries. SWIPE sectors are centred on multiples of 45 from -90: -90 gives emot 0, 0
	 * gives 2, 100 gives 4, and 180 or -170 give 6. Only [-157.5, -112.5) falls through to 7.
	 * CHART sectors start on the boundaries instead: -60 gives 0, 10 gives 2, 150 gives 5 and -140
	 * gives 6, leaving [-135, -90) for 7. Any other emotType returns null.
	 */
	public static Emot getEmotFromDegrees(Context context, double degree, int emotType) {
		ArrayList<Emot> emots = Helper.getEmots(context);
		if (emotType == EmotType.SWIPE) {
			if (degree >= -112.5 && degree < -67.5) {
				return emots.get(0);
			} else if (degree >= -67.5 && degree < -22.5) {
				return emots.get(1);
			} else if (degree >= -22.5 && degree < 22.5) {
				return emots.get(2);
			} else if (degree >= 22.5 && degree < 67.5) {
				return emots.get(3);
			} else if (degree >= 67.5 && degree < 112.5) {
				return emots.get(4);
			} else if (degree >= 112.5 && degree < 157.5) {
				return emots.get(5);
			} else if (degree >= 157.5 || degree < -157.5) {
				return emots.get(6);
			} else {
				return emots.get(7);
			}
		} else if (emotType == EmotType.CHART) {
			if (degree >= -90.0 && degree < -45.0) {
				return emots.get(0);
			} else if (degree >= -45.0 && degree < 0.0) {
				return emots.get(1);
			} else if (degree >= 0.0 && degree < 45.0) {
				return emots.get(2);
			} else if (degree >= 45.0 && degree < 90.0) {
				return emots.get(3);
			} else if (degree >= 90.0 && degree < 135.0) {
				return emots.get(4);
			} else if (degree >= 135.0 && degree < 180.0) {
				return emots.get(5);
			} else if (degree >= 180.0 || degree < -135.0) {
				return emots.get(6);
			} else {
				return emots.get(7);
			}
		} else {
			return null;
		}
	}

	/**
	 * Compares the hex string with each emot color, ignoring case, and returns the first match.
	 * parseEmots relies on this to turn span colors back into emots, so a color can be recognized
	 * only if it equals an emot color apart from case. Both an empty input and no match throw
	 * EmotItException.
	 */
	public static Emot getEmotFromHexColor(Context context, String hexColor) throws EmotItException {
		if (hexColor.isEmpty()) {
			throw new EmotItException("hexColor cannot be empty");
		}
		ArrayList<Emot> emots = Helper.getEmots(context);
		for (Emot emot : emots) {
			if (emot.getColor().toLowerCase(Locale.getDefault()).equals(hexColor.toLowerCase(Locale.getDefault()))) {
				return emot;
			}
		}
		throw new EmotItException("failed to identify the hexColor " + hexColor + "as a valid Emot.");
	}

	/**
	 * Because getEmots sets each index to its array position, this finds the entry at that
	 * position. An index outside the array throws EmotItException rather than an
	 * IndexOutOfBoundsException.
	 */
	public static Emot getEmotFromIndex(Context context, int emotIndex) throws EmotItException {
		ArrayList<Emot> emots = Helper.getEmots(context);
		for (Emot emot : emots) {
			if (emotIndex == emot.getIndex()) {
				return emot;
			}
		}
		throw new EmotItException("failed to identify emoty by emot index");
	}

	/**
	 * Builds a fresh list from resources on every call. Each "emotion,color" entry becomes an Emot
	 * whose index is its position, and callers that look up emots repeatedly reread the array each
	 * time.
	 */
	public static ArrayList<Emot> getEmots(Context context) {
		String[] sa = context.getResources().getStringArray(R.array.emots);
		Emot emot;
		ArrayList<Emot> emots = new ArrayList<Emot>();
		for (int i = 0; i < sa.length; i++) {
			emot = Helper.generateEmot(i, sa[i]);
			emots.add(emot);
		}
		return emots;
	}

	public static int getEmotType(Context context) {
		// Defaults to 0 when unset; onEmotItClicked switches on this value to choose a dialog.
		return Helper.getPreferences(context).getInt("emot_type", 0);
	}

	/**
	 * Returns the last nine digits of the stripped number, used for matching contacts.
	 */
	public static String getLikePhoneNumber(String number) throws EmotItException {
		// Example: "+61 412 345 678" strips to "+61412345678", and its last nine characters are
		// "412345678". A number shorter than nine characters after stripping makes substring fail,
		// and that failure is rethrown as EmotItException.
		String phoneNumber = Helper.stripPhoneNumber(number);
		try {
			phoneNumber = phoneNumber.substring(phoneNumber.length() - 9, phoneNumber.length());
			return phoneNumber;
		} catch (IndexOutOfBoundsException e) {
			throw new EmotItException(e);
		}

	}

	/**
	 * Returns "TEXT", "IMAGE" or "SYSTEM", upper-cased with the default locale. Any other type
	 * throws IllegalStateException instead of returning an empty string.
	 */
	public static String getMessageType(int type) {
		String s = "";
		switch (type) {
		case MessageType.TEXT:
			s = "text".toUpperCase(Locale.getDefault());
			break;
		case MessageType.IMAGE:
			s = "image".toUpperCase(Locale.getDefault());
			break;
		case MessageType.SYSTEM:
			s = "system".toUpperCase(Locale.getDefault());
			break;
		default:
			throw new IllegalStateException("failed to identify the type as a valid MessageType");
		}
		return s;
	}

	/**
	 * Every stored user value in this class is kept in this one private file, "preferences";
	 * logoutUser removes the account keys from it.
	 */
	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public static String getProfilePicture(Context context) {
		return Helper.getPreferences(context).getString("profile_picture", "");
	}

	public static String getProfilePictureThumb(Context context) {
		return Helper.getPreferences(context).getString("profile_picture_thumb", "");
	}

	/**
	 * Returns the same event name whatever conversation is given.
	 */
	public static String getPusherEvent(Conversation conversation) {
		return "client-message";
	}

	/**
	 * For a conversation of type T and id 42 this gives "private-T_42".
	 */
	public static String getPushserChannel(Conversation conversation) {
		return "private-" + conversation.getType() + "_" + conversation.getId();
	}

	public static String getPushToken(Context context) {
		return getPreferences(context).getString("gcm_registration_id", "");
	}

	public static long getUserID(Context context) {
		// Returns 0 when no user id is stored, and editProfilePicture sends that value as is.
		return Helper.getPreferences(context).getLong("user_id", 0L);
	}

	public static String getUserPhoneNumber(Context context) {
		return Helper.getPreferences(context).getString("user_phone_number", "");
	}

	/**
	 * A null array is rejected explicitly with NullPointerException. A NullPointerException or
	 * JSONException while reading the error is only printed and yields false. True only for the
	 * exact code "GROUP_NOT_FOUND".
	 */
	public static boolean isGroupNotFound(JSONArray data) {
		boolean b = false;
		if (data == null) {
			throw new NullPointerException("data cannot be null");
		}
		try {
			b = GetJSONHelper.getError(data).equals("GROUP_NOT_FOUND");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b;
	}

	public static boolean isLoggedIn(Context context) {
		SharedPreferences prefs = Helper.getPreferences(context);
		if (prefs.contains("access_token") && !prefs.getString("access_token", "").isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same pattern as isGroupNotFound but without the up-front null check. Any
	 * NullPointerException or JSONException while reading the error prints and gives false.
	 */
	public static boolean isReceiverHasBlockedYou(JSONArray data) {
		boolean b = false;
		try {
			b = GetJSONHelper.getError(data).equals("RECEIVER_HAS_BLOCKED_YOU");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return b;
	}

	public static boolean isVerified(Context context) {
		// Only a stored 1 counts as verified; a missing key reads as 0 and gives false.
		int isVerify = Helper.getPreferences(context).getInt("is_verify", 0);
		return (isVerify == 1) ? true : false;
	}

	/**
	 * Decodes the file, rounds it to the given size and sets it on the view. Any failure leaves
	 * the view's current image in place and shows the same generic toast.
	 */
	public static void loadDisplayPicture(Context context, ImageView imageView, File photo, int size) {
		try {
			imageView.setImageBitmap(BitmapHelper.roundBitmap(BitmapHelper.imageFileToBitmap(photo), size));
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			showToast(context, "An unexpected error occurred.");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			showToast(context, "An unexpected error occurred.");
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			showToast(context, "An unexpected error occurred.");
		} catch (Exception e) {
			e.printStackTrace();
			showToast(context, "An unexpected error occurred.");
		}
	}

	/**
	 * Only whole space-separated words of the form "+digits" are considered. A word whose last
	 * nine characters match a stored contact is replaced by that contact's name. A word equal to
	 * the stored user number becomes "You", and every "has" in the string becomes "have", so
	 * "+61412345678 has joined" from the user reads "You have joined". String.replace changes
	 * every occurrence. Words shorter than nine characters fail in getLikePhoneNumber, are printed
	 * and left unchanged. The data source stays open for the whole loop and is closed after it.
	 */
	public static String localizePhoneNumbers(Context context, String string) throws EmotItException {
		if (string == null) {
			throw new EmotItException("string cannot be null");
		}
		String likePhoneNumber;
		Contact c;
		String[] explode = string.split(" ");
		ContactsDataSource cds = new ContactsDataSource(context);
		cds.open();
		for (String s : explode) {
			if (s.matches("^\\+(\\d+)")) {
				try {
					likePhoneNumber = Helper.getLikePhoneNumber(s);
					c = cds.readContact(likePhoneNumber);
					if (c != null) {
						string = string.replace(s, c.displayName);
					} else if (Helper.getUserPhoneNumber(context).equals(s)) {
						string = string.replace(s, "You");
						string = string.replace("has", "have");
					}
				} catch (EmotItException e) {
					e.printStackTrace();
				}
			}
		}
		cds.close();
		return string;
	}

	/**
	 * Removes all account keys through one editor, and apply() writes them asynchronously. The
	 * push token and the unseen notifications count are not among the removed keys.
	 */
	public static void logoutUser(Context context) {
		SharedPreferences prefs = Helper.getPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove("access_token");
		edit.remove("user_id");
		edit.remove("email");
		edit.remove("user_phone_number");
		edit.remove("is_verify");
		edit.remove("emot_type");
		edit.remove("profile_picture");
		edit.remove("profile_picture_thumb");
		edit.apply();
	}

	/**
	 * Shows the dialog that lets the user pick between a camera photo and a gallery image.
	 */
	public static void onAddNewDisplayPictureClick(Activity activity) {
		AddDisplayPictureOptionsDialog adpod = new AddDisplayPictureOptionsDialog();
		adpod.show(activity.getFragmentManager(), "AddDisplayPictureOptionsDialog");
	}

	public static void onChooseExistingClick(Activity activity) {
		// The picked image comes back in onActivityResult under REQUEST_GALLERY_PHOTO.
		Intent pickPictureIntent = new Intent(Intent.ACTION_PICK);
		pickPictureIntent.setType("image/*");
		activity.startActivityForResult(pickPictureIntent, REQUEST_GALLERY_PHOTO);
	}

	/**
	 * Shows the dialog matching the stored emot type; any other stored value shows nothing.
	 */
	public static void onEmotItClicked(Activity activity) {
		int emotType = Helper.getEmotType(activity);
		BarEmotItDialog bed;
		SwipeEmotItDialog sed;
		ChartEmotItDialog ced;
		switch (emotType) {
		case EmotType.BAR:
			bed = new BarEmotItDialog();
			bed.show(activity.getFragmentManager(), "BarEmotitDialog");
			break;
		case EmotType.SWIPE:
			sed = new SwipeEmotItDialog();
			sed.show(activity.getFragmentManager(), "SwipeEmotitDialog");
			break;
		case EmotType.CHART:
			ced = new ChartEmotItDialog();
			ced.show(activity.getFragmentManager(), "ChartEmotItDialog");
			break;
		}
	}

	/**
	 * The context is cast to Activity, so this must be called with an Activity. The order is
	 * toast, then clearing the stored session, then clearing the back stack and opening
	 * LoginActivity.
	 */
	public static void onInvalidAccessToken(Context context) throws EMLException {
		ELog.w(LOG_TAG, "invalid access token! - Logging out the current user...");
		Helper.showToast(context, "Session expired. Please log in again.");
		Helper.logoutUser(context);
		ActivityHelper.clearStackAndStart(((Activity) context), LoginActivity.class);
	}

	/**
	 * Each existing span is re-set on its current range with EXCLUSIVE_EXCLUSIVE flags, so text
	 * typed at a span's edge does not take its color. A new span in the emot's color then covers
	 * the selection. The text is set back and the cursor is moved to selectionEnd.
	 */
	public static void onOKClick(EditText messageEditText, Emot emot, int selectionStart, int selectionEnd) {
		Editable message = messageEditText.getText();
		ForegroundColorSpan fcs[] = message.getSpans(0, message.length(), ForegroundColorSpan.class);
		for (ForegroundColorSpan foregroundColorSpan : fcs) {
			message.setSpan(foregroundColorSpan, message.getSpanStart(foregroundColorSpan),
					message.getSpanEnd(foregroundColorSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		message.setSpan(new ForegroundColorSpan(Color.parseColor(emot.getColor())), selectionStart, selectionEnd,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		messageEditText.setText(message);
		messageEditText.setSelection(selectionEnd);
	}

	/**
	 * The camera app writes the full image to photoFile through EXTRA_OUTPUT, and the result comes
	 * back under REQUEST_CAMERA_PHOTO; createNewFile is one way to get such a file.
	 */
	public static void onTakePhotoClick(Activity activity, File photoFile) {
		Intent captureImage = new Intent("android.media.action.IMAGE_CAPTURE");
		captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
		activity.startActivityForResult(captureImage, REQUEST_CAMERA_PHOTO);
	}

	/**
	 * Removes only the first span found that fully contains the selection, then stops. Spans that
	 * only partly overlap the selection keep their color.
	 */
	public static void onUseDefaultClick(EditText messageEditText, int selectionStart, int selectionEnd) {
		Editable message = messageEditText.getText();
		ForegroundColorSpan fcs[] = message.getSpans(0, message.length(), ForegroundColorSpan.class);
		int foregroundStart, foregroundEnd;
		for (ForegroundColorSpan foregroundColorSpan : fcs) {
			foregroundStart = message.getSpanStart(foregroundColorSpan);
			foregroundEnd = message.getSpanEnd(foregroundColorSpan);
			if (selectionStart >= foregroundStart && selectionEnd <= foregroundEnd) {
				message.removeSpan(foregroundColorSpan);
				break;
			}
		}
	}

	/**
	 * Trims the caller's editable in place and returns its "start,length,emotIndex" triples.
	 * Example: for "  hi there" with "there" in emot 3's color, the text becomes "hi there", the
	 * span sits at 3 to 8, and the output is "3,5,3". A span whose color matches no emot is
	 * reported through ExceptionHandler and left out of the output.
	 */
	public static String parseEmots(Context context, Editable editable) {
		String hexColor = "";
		String output = "";
		Emot emot;
		ForegroundColorSpan foregroundColorSpan;
		ForegroundColorSpan fcs[];
		String message = editable.toString().trim();
		// Spans are collected before trimming, over the first trimmed-length characters of the
		// untrimmed text; their positions are read later, after the deletions, so the numbers
		// refer to the trimmed text.
		fcs = editable.getSpans(0, message.length(), ForegroundColorSpan.class);
		if (message.length() != editable.length()) {
			int lead = editable.toString().indexOf(message);
			// The trailing whitespace is deleted before the leading part, so lead still marks the
			// start of the message when the end is computed.
			editable.delete(lead + message.length(), editable.length());
			editable.delete(0, lead);
		}
		int spanStart, spanEnd;
		for (int i = 0; i < fcs.length; i++) {
			foregroundColorSpan = fcs[i];
			spanStart = editable.getSpanStart(foregroundColorSpan);
			spanEnd = editable.getSpanEnd(foregroundColorSpan);
			hexColor = ConverterHelper.convertColorIntToHex(foregroundColorSpan.getForegroundColor());
			try {
				emot = Helper.getEmotFromHexColor(context, hexColor);
				ELog.v(LOG_TAG,
						"emot; start : " + spanStart + ", end : " + spanEnd + ", color : " + hexColor + ", emot : "
								+ emot.getEmotion() + ", index : " + emot.getIndex());
				output += spanStart;
				output += ",";
				output += (spanEnd - spanStart);
				output += ",";
				output += (emot.getIndex());
				if (i < fcs.length - 1) {
					output += ",";
				}
			} catch (EmotItException e) {
				e.printStackTrace();
				ExceptionHandler.submitException(context, ApplicationHelper.exceptionToString(e));
			}
		}
		ELog.v(LOG_TAG, "color format : " + output);
		return output;
	}

	/**
	 * Reads phone rows sorted by display name and removes '-' and ' ', so "0412-345 678" becomes
	 * "0412345678". Each number is validated for the network's country, and only the first row per
	 * cleaned number is kept, which is the alphabetically earliest name. Returns null both when
	 * the query has no rows and when no row is valid.
	 */
	public static ArrayList<Contact> readDeviceContacts(Context context) {
		ELog.v(LOG_TAG, "reading device contacts");
		ArrayList<Contact> contacts = null;
		Uri uri = Phone.CONTENT_URI;
		String cols[] = new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone.PHOTO_THUMBNAIL_URI, Phone._ID };
		String sortOrder = Phone.DISPLAY_NAME + " ASC";
		Cursor cursor = context.getApplicationContext().getContentResolver().query(uri, cols, null, null, sortOrder);
		int count = cursor.getCount();
		if (count > 0 && cursor.moveToFirst()) {
			contacts = new ArrayList<Contact>();
			String phone, name;
			Set<String> numbers = new HashSet<String>();
			while (!cursor.isAfterLast()) {
				phone = cursor.getString(cursor.getColumnIndex(Phone.NUMBER)).trim();
				name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				if (phone.contains("-")) {
					phone = phone.replace("-", "");
				}
				if (phone.contains(" ")) {
					phone = phone.replace(" ", "");
				}
				Contact contact = new Contact();
				contact.displayName = name;
				contact.phoneNumber = phone;

				Validations.ValidationResult vr = Validations.isValidPhoneNumber(phone,
						Helper.getCountryIso(context));
				if (vr.isValid()) {
					if (numbers.add(phone)) {
						contacts.add(contact);
					}
				}

				cursor.moveToNext();
			}
			// No valid contacts is reported as null
			if (contacts.size() == 0) {
				contacts = null;
			}
		}
		cursor.close();
		return contacts;
	}

	/**
	 * Return the current country ISO from the phone.
	 */
	public static String getCountryIso(Context context) {
		String countryCodeValue = null;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The ISO code comes from the registered network and is upper-cased, e.g. "au" becomes
		// "AU", the form passed to phone number validation.
		countryCodeValue = tm.getNetworkCountryIso();
		return countryCodeValue.toUpperCase();
	}

	/**
	 * Convert local or any phone number into International format.
	 */
	public static String formatPhoneNumber(String phoneNumber, String countryCode) throws NumberParseException,
			VLException {
		// Empty input throws VLException before parsing; otherwise the result is E.164, e.g. "0412
		// 345 678" with "AU" gives "+61412345678".
		if (phoneNumber.isEmpty() || countryCode.isEmpty()) {
			throw new VLException("phoneNumber or countryCode is null or empty");
		}

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber pn = phoneUtil.parse(phoneNumber, countryCode);
		String formattedPhoneNumber = phoneUtil.format(pn, PhoneNumberUtil.PhoneNumberFormat.E164);
		return formattedPhoneNumber;
	}

	/**
	 * Reads ContactList/contactlist.txt from external storage, one number per line, and gives each
	 * a fixed display name. Only numbers valid for the network country are kept, and duplicates
	 * are not removed. A missing file or read error returns whatever was collected, which is empty
	 * for a missing file.
	 */
	public static ArrayList<Contact> readFile(Context context) {

		File sdcard = Environment.getExternalStorageDirectory();

		File file = new File(sdcard, "ContactList/contactlist.txt");

		// Read text from file
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null) {

				Contact contact = new Contact();
				contact.displayName = "Test Name";
				contact.phoneNumber = line.trim();

				Validations.ValidationResult vr = Validations.isValidPhoneNumber(line.trim(), Helper.getCountryIso(context));
				Log.e("Not Valid Number : ", "" + line);
				if (vr.isValid()) {
					Log.e("Valid Number : ", "" + line);
					contacts.add(contact);
				}
			}

			br.close();
		} catch (IOException e) {
		}

		return contacts;
	}


	/**
	 * Creates the ContactList folder and file as needed, then appends each number followed by
	 * CRLF. Because the writer appends, repeated calls accumulate lines. The name "contactlist"
	 * produces the file that readFile reads.
	 */
	public static void writeToFile(String fileName, ArrayList<Contact> contacts) {
		try {
			String extr = Environment.getExternalStorageDirectory().getAbsolutePath();
			String mFolder = "/ContactList/";
			File f = new File(extr + mFolder);
			if (!f.exists()) {
				f.mkdirs();
			}

			File myFile = new File(f, fileName + ".txt");
			if (!myFile.exists()) {
				myFile.createNewFile();
			}

			Writer out = new BufferedWriter(new FileWriter(myFile, true), 1024);

			for (Contact contact : contacts) {
				Log.e("contactNumber : ", contact.phoneNumber);
				out.write(contact.phoneNumber + "\r\n");
			}
			out.close();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * "logcat -d" dumps the current log buffer and exits, so the read loop ends. The whole dump is
	 * then written to Pictures/emot-it-debug/logcat-dump.txt, replacing any earlier content
	 * because the stream is not opened for appending.
	 */
	public static void saveLogToFile() {

		try {
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder log = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line).append('\n');
			}
			bufferedReader.close();
			process.destroy();

			// write the log content into a file
			File sf = FileHelper.createFileInExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES, "emot-it-debug", "logcat-dump.txt");
			Environment.getExternalStorageDirectory();

			FileOutputStream fOut = new FileOutputStream(sf);
			OutputStreamWriter osw = new OutputStreamWriter(fOut);
			osw.write(log.toString());
			osw.flush();
			osw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses LENGTH_LONG as the duration.
	 */
	public static void showToast(Context context, String text) {
		showToast(context, text, Helper.LENGTH_LONG);
	}

	@SuppressLint("InflateParams")
	public static void showToast(Context context, String text, int duration) {
		if (context != null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.toast, null);

			TextView tv = (TextView) layout.findViewById(R.id.textViewToast);
			tv.setText(text);

			Toast toast = new Toast(context);
			toast.setDuration(duration);
			toast.setView(layout);
			toast.show();
		}
	}

	public static String stripPhoneNumber(String phoneNumber) {
		// Keeps only digits and '+', so "+61 (412) 345-678" becomes "+61412345678".
		return phoneNumber.replaceAll("[^\\d+]", "");
	}

	/**
	 * Each resource entry is "emotion,color", e.g. "joy,#ff0000". An entry without a comma throws
	 * ArrayIndexOutOfBoundsException, which would break every getEmots call.
	 */
	private static Emot generateEmot(int index, String string) {
		String[] s = string.split(",");
		Emot emot = new Emot();
		emot.setColor(s[1]);
		emot.setEmotion(s[0]);
		emot.setIndex(index);
		return emot;
	}

	/**
	 * Throws EmotItException for an unknown emot index; an unparseable color would fail in
	 * Color.parseColor instead. applyEmots catches both for each entry.
	 */
	private static ForegroundColorSpan getForegrouColorSpan(Context context, ColorFormat colorFormat)
			throws EmotItException {
		return new ForegroundColorSpan(Color.parseColor(Helper.getEmotFromIndex(context, colorFormat.getEmotIndex())
				.getColor()));
	}

	/**
	 * Only the length is checked: six or more characters passes.
	 */
	public static boolean isValidPassword(String password) {
		if (password.length() >= 6) {
			return true;
		} else {
			return false;
		}

	}
	
	/**
	 * Sets the counter to 0 rather than removing the key.
	 */
	public static void clearUnseenNotificationsCount(Context context){
		SharedPreferences prefs = Helper.getPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt("unseen_notifications", 0);
		edit.apply();
	}
	
	/**
	 * Starts ContactsSyncService with the stored access token, the action "compareContacts", the
	 * authorized-only flag set to true and a force value of 0.
	 */
	public static void syncContacts(Context context){
		Intent syncContacts = new Intent(context,ContactsSyncService.class);
		syncContacts.putExtra("extraAccessToken", getAccessToken(context));
		syncContacts.putExtra("extraAction", "compareContacts");
		syncContacts.putExtra("extraAuthorizedOnly", true);
		syncContacts.putExtra("extraForce", 0);
		context.startService(syncContacts);
	}
}
