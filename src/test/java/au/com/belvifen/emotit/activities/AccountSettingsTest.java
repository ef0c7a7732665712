/*
 * Drives the account settings screens end to end through a Host harness. Each test registers a
 * user on the server, logs in, opens AccountActivity from MainActivity's side menu, and then works
 * the email, password and display-picture flows by filling fields and clicking views. Results are
 * checked in three ways: on-screen text and field errors, the latest toast read from its custom
 * view, and direct loginUser calls that show which credentials the server now accepts. openAccount
 * sets the host field that every later helper reads the front activity from, so each test must
 * call it first.
 */
package au.com.belvifen.emotit.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.fragments.ConversationsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Account settings, reached from the side menu's Settings row: the account screen, email, password and display picture. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest
{
	/**
	 * Replaced on each openAccount call; changeEmail, changePassword and newPicture read the front
	 * activity through it.
	 */
	private Host host;

	/** Logs in, opens Settings from the side menu and taps its account row. */
	private AccountActivity openAccount(String email, String password) throws Exception
	{
		host = new Host();
		// Logs in on this new harness, so the helpers below act on the session that was just
		// opened.
		host.logIn(email, password);
		MainActivity main = host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 5, 5);
		// Runs the work queued by the row click so the settings content holding linearLayout1 is
		// in place before that view is clicked.
		host.run();
		main.findViewById(R.id.linearLayout1).performClick();
		// The click only starts AccountActivity, so this waits until it is in front before
		// fetching it as that type.
		host.until(() -> host.front() instanceof AccountActivity);
		return host.front(AccountActivity.class);
	}

	private static String text(Activity a, int id)
	{
		// The cast accepts any TextView, including EditText, so the same helper reads both labels
		// and input fields.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void fill(Activity a, int id, String value)
	{
		((EditText) a.findViewById(id)).setText(value);
	}

	private static String toast()
	{
		Toast t = ShadowToast.getLatestToast();
		// Returns null when no toast has been shown yet, which is why the wait predicates call
		// "expected".equals(toast()) and not the other way round. The toast uses its own layout,
		// so the text is read from R.id.textViewToast inside that view.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.textViewToast)).getText().toString();
	}

	private static void assertLogsIn(String email, String password, boolean yes) throws Exception
	{
		try
		{
			Host.call("loginUser", null, "email", email, "password", password, "push_token", "t");
			if (!yes)
				fail("logged in as " + email + " / " + password);
		}
		catch (IllegalStateException e)
		{
			if (yes)
				throw e;
		}
	}

	@Test
	public void accountScreenShowsTheUser() throws Exception
	{
		Host.newUser("account@example.com", "secret1", "+61412345801");
		AccountActivity account = openAccount("account@example.com", "secret1");
		assertEquals("account@example.com", text(account, R.id.textViewEmail));
		assertEquals("+61412345801", text(account, R.id.textViewPhone));
		// back in Settings, the side menu's Conversations row shows the conversations again
		account.onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		MainActivity main = host.front(MainActivity.class);
		((ListView) main.findViewById(R.id.listViewSideNavigation)).performItemClick(null, 0, 0);
		host.run();
		// Checks which fragment fills the content frame, which proves the row switched screens and
		// not only the highlighted item.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frameLayoutContent) instanceof ConversationsFragment);
	}

	/** From the account screen, fills in the email screen and taps Update. */
	private UpdateEmailActivity changeEmail(String password, String email, String confirm)
	{
		host.front(AccountActivity.class).findViewById(R.id.buttonUpdateEmailAddress).performClick();
		host.until(() -> host.front() instanceof UpdateEmailActivity);
		UpdateEmailActivity screen = host.front(UpdateEmailActivity.class);
		fill(screen, R.id.editTextPassword, password);
		fill(screen, R.id.editTextNewEmail, email);
		fill(screen, R.id.editTextConfirmNewEmail, confirm);
		// Returns without waiting for any response, so each caller waits for its own toast or
		// reads field errors straight away.
		screen.findViewById(R.id.buttonUpdate).performClick();
		return screen;
	}

	@Test
	public void changeEmail() throws Exception
	{
		Host.newUser("oldmail@example.com", "secret1", "+61412345802");
		openAccount("oldmail@example.com", "secret1");
		UpdateEmailActivity screen = changeEmail("secret1", "newmail@example.com", "newmail@example.com");
		host.until(() -> "Email updated successfully.".equals(toast()));
		// Going back must land on an AccountActivity that shows the new address, so the account
		// screen has to pick up the change and not keep the text from its first load.
		screen.onBackPressed();
		host.until(() -> host.front() instanceof AccountActivity);
		assertEquals("newmail@example.com", text(host.front(), R.id.textViewEmail));
		// Both logins are checked so the test proves the change reached the server: the new
		// address works and the old one is refused.
		assertLogsIn("newmail@example.com", "secret1", true);
		assertLogsIn("oldmail@example.com", "secret1", false);
	}

	@Test
	public void changeEmailErrors() throws Exception
	{
		Host.newUser("taken@example.com", "secret1", "+61412345803");
		Host.newUser("mine@example.com", "secret1", "+61412345804");
		openAccount("mine@example.com", "secret1");
		// The wrong current password is refused by the server, which reports it in a toast and not
		// as a field error.
		UpdateEmailActivity screen = changeEmail("wrong1", "other@example.com", "other@example.com");
		host.until(() -> "The current password is incorrect.".equals(toast()));
		fill(screen, R.id.editTextPassword, "secret1");
		// The address belongs to the other user registered above, so only the server can refuse
		// it.
		fill(screen, R.id.editTextNewEmail, "taken@example.com");
		fill(screen, R.id.editTextConfirmNewEmail, "taken@example.com");
		screen.findViewById(R.id.buttonUpdate).performClick();
		host.until(() -> "The email address you entered is already registered in the system.".equals(toast()));
		// mismatched and invalid emails are refused on the screen: no request
		fill(screen, R.id.editTextNewEmail, "other@example.com");
		// Only the new-address field changed, so it now differs from the confirmation, which still
		// holds the taken address, and the error is set on the confirmation field.
		screen.findViewById(R.id.buttonUpdate).performClick();
		assertEquals("Email addresses do not match.", ((EditText) screen.findViewById(R.id.editTextConfirmNewEmail)).getError().toString());
		fill(screen, R.id.editTextNewEmail, "not-an-email");
		screen.findViewById(R.id.buttonUpdate).performClick();
		assertEquals("Invalid email address.", ((EditText) screen.findViewById(R.id.editTextNewEmail)).getError().toString());
		assertNull(shadowOf(host.app).peekNextStartedService());
		// After every refused attempt the original credentials still work, so none of them changed
		// the account.
		assertLogsIn("mine@example.com", "secret1", true);
	}

	/** From the account screen, fills in the password screen and taps Update. */
	private UpdatePasswordActivity changePassword(String current, String password, String confirm)
	{
		host.front(AccountActivity.class).findViewById(R.id.buttonUpdatePassword).performClick();
		host.until(() -> host.front() instanceof UpdatePasswordActivity);
		UpdatePasswordActivity screen = host.front(UpdatePasswordActivity.class);
		fill(screen, R.id.editTextCurrentPasssword, current);
		fill(screen, R.id.editTextNewPassword, password);
		fill(screen, R.id.editTextConfirmNewPassword, confirm);
		screen.findViewById(R.id.buttonUpdate).performClick();
		return screen;
	}

	@Test
	public void changePassword() throws Exception
	{
		Host.newUser("password@example.com", "secret1", "+61412345805");
		openAccount("password@example.com", "secret1");
		// The new password is sent twice because the screen compares the two fields before any
		// request is made.
		changePassword("secret1", "secret2", "secret2");
		host.until(() -> "Password updated successfully.".equals(toast()));
		assertLogsIn("password@example.com", "secret2", true);
		// The old password must now be refused, which shows the server replaced it and did not
		// accept both.
		assertLogsIn("password@example.com", "secret1", false);
	}

	@Test
	public void changePasswordErrors() throws Exception
	{
		Host.newUser("passworderr@example.com", "secret1", "+61412345806");
		openAccount("passworderr@example.com", "secret1");
		UpdatePasswordActivity screen = changePassword("wrong1", "secret2", "secret2");
		host.until(() -> "The current password is incorrect.".equals(toast()));
		fill(screen, R.id.editTextCurrentPasssword, "secret1");
		fill(screen, R.id.editTextNewPassword, "short");
		// "short" has 5 characters, one below the 6-character minimum, so the error goes on the
		// new-password field.
		screen.findViewById(R.id.buttonUpdate).performClick();
		assertEquals("The password should be 6 characters or more.", ((EditText) screen.findViewById(R.id.editTextNewPassword)).getError().toString());
		fill(screen, R.id.editTextNewPassword, "secret3");
		// "secret3" has 7 characters and passes the length check, but the confirmation still holds
		// "secret2", so the mismatch error goes on the confirmation field.
		screen.findViewById(R.id.buttonUpdate).performClick();
		assertEquals("The passwords do not match.", ((EditText) screen.findViewById(R.id.editTextConfirmNewPassword)).getError().toString());
		assertNull(shadowOf(host.app).peekNextStartedService());
		// The failed attempts left the original password working.
		assertLogsIn("passworderr@example.com", "secret1", true);
	}

	/** Whether the account screen shows a picture of its own, not the stand-in drawable. */
	private static boolean showsPicture(Activity account)
	{
		Drawable d = ((ImageView) account.findViewById(R.id.imageViewDisplayPicture)).getDrawable();
		// Drawables loaded from the same resource share one ConstantState, so a BitmapDrawable
		// whose state differs from the conversations-list stub's state holds some other image.
		return d instanceof BitmapDrawable && d.getConstantState() != account.getDrawable(R.drawable.ic_display_picture_conversations_list_stub).getConstantState();
	}

	@Test
	public void newPictureFromGalleryIsCroppedUploadedAndShown() throws Exception
	{
		Host.newUser("picture@example.com", "secret1", "+61412345807");
		AccountActivity account = openAccount("picture@example.com", "secret1");
		newPicture(account, R.id.buttonChooseExisting);
		assertTrue(showsPicture(account));
		// The server's loginUser reply carries the stored picture URL, which must equal the one
		// the app keeps through Helper.
		String url = Host.call("loginUser", null, "email", "picture@example.com", "password", "secret1", "push_token", "t")
				.getJSONObject("user").getString("profile_picture");
		assertEquals(url, Helper.getProfilePicture(account));
		// Downloads the uploaded file itself. Both sides must be below 640×480, which the test
		// takes as proof that the crop was applied before upload.
		BufferedImage uploaded = ImageIO.read(new URL(url));
		assertTrue("cropped: " + uploaded.getWidth() + "x" + uploaded.getHeight(), uploaded.getWidth() < 640 && uploaded.getHeight() < 480);
		// back in Settings and in again: the account screen shows the stored picture
		account.onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);
		host.front().findViewById(R.id.linearLayout1).performClick();
		// Requires a new AccountActivity instance, not the one from before, so the picture shown
		// must come from stored state rather than from the old screen's views.
		host.until(() -> host.front() instanceof AccountActivity && host.front() != account && showsPicture(host.front()));
	}

	/** Android takes the account screen down while the camera is in front: the new one takes the photo on. */
	@Test
	public void cameraPictureIsUploadedWhenTheScreenIsRecreatedBehindTheCamera() throws Exception
	{
		Host.newUser("recreatedaccount@example.com", "secret1", "+61412345808");
		AccountActivity account = openAccount("recreatedaccount@example.com", "secret1");
		// Set before newPicture so the flag is in effect when the camera opens. The test passes
		// when newPicture sees the success toast, which here must come from the recreated screen.
		host.recreateBehindPicker = true;
		newPicture(account, R.id.buttonTakePhoto);
	}

	/** From the account screen, takes a picture from the given source, crops it and waits for its upload. */
	private void newPicture(AccountActivity account, int source)
	{
		account.findViewById(R.id.frameLayout1).performClick();
		// Fragment transactions commit later, so the options dialog is only found by its tag after
		// this runs the pending work.
		host.run();
		DialogFragment options = (DialogFragment) account.getFragmentManager().findFragmentByTag("AddDisplayPictureOptionsDialog");
		options.getDialog().findViewById(source).performClick();
		// The crop screen comes up for both the gallery and the camera sources.
		host.until(() -> host.front() instanceof CropImageActivity);
		host.front().findViewById(R.id.buttonCrop).performClick();
		// This is the helper's only wait, so callers can assert on the picture as soon as it
		// returns.
		host.until(() -> "Your profile picture has been updated".equals(toast()));
	}
}
