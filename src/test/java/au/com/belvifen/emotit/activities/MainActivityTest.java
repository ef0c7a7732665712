/*
 * Exercises the main screen's side menu on a logged-in user: each menu row is tapped and the test
 * checks what comes to front. That is either the fragment in the content frame with the action bar
 * set to match, another screen, or an activity outside the app. tap opens the menu only when it is
 * closed, so taps can follow one another, and shows then checks that choosing a row closed the
 * menu again. The second test leaves Settings before its profile picture has loaded and checks
 * that the late picture does not disturb the screen that replaced it.
 */
package au.com.belvifen.emotit.activities;

import android.app.Fragment;
import android.content.Intent;
import android.os.Environment;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.fragments.AboutFragment;
import au.com.belvifen.emotit.fragments.ConversationsFragment;
import au.com.belvifen.emotit.fragments.PresetMessagesFragment;
import au.com.belvifen.emotit.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's side menu: each row opens what it names. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Created inside each test before any helper runs; tap and back both read it.
	 */
	private Host _host;

	/** Opens the side menu with the action bar's menu button and taps a row. */
	private MainActivity tap(int row)
	{
		MainActivity main = _host.front(MainActivity.class);
		// The menu button is pressed only while the menu is closed, so the menu is open whatever
		// state the previous tap left it in.
		if (!main.getSlidingMenu().isMenuShowing())
			main.findViewById(R.id.imageButtonMenu).performClick();
		ListView menu = main.findViewById(R.id.listViewSideNavigation);
		assertTrue(menu.isShown());
		// The view is null and the id equals the position; rows are addressed only by index, in
		// the order the first test relies on.
		menu.performItemClick(null, row, row);
		_host.run();
		return main;
	}

	/** The content fragment, and the action bar as it set it: title, logo and compose shown. */
	private static void shows(MainActivity main, Class<? extends Fragment> fragment, String title, int logoAndCompose)
	{
		assertTrue(fragment.isInstance(main.getFragmentManager().findFragmentById(R.id.frameLayoutContent)));
		assertFalse(main.getSlidingMenu().isMenuShowing());
		assertEquals(title, ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString());
		// One visibility value covers both logo and compose: VISIBLE for Conversations, GONE for
		// Preset Messages and About, INVISIBLE for Settings.
		assertEquals(logoAndCompose, main.findViewById(R.id.imageViewLogo).getVisibility());
		assertEquals(logoAndCompose, main.findViewById(R.id.imageButtonCompose).getVisibility());
	}

	private void back(Class<?> from)
	{
		// Checks which screen is in front before pressing back, then waits until the main screen
		// has returned.
		assertTrue(from.isInstance(_host.front()));
		_host.front().onBackPressed();
		_host.until(() -> _host.front() instanceof MainActivity);
	}

	@Test
	public void eachRowOpensWhatItNames() throws Exception
	{
		Host.newUser("menu-a@example.com", "secret1", "+61412340411");
		_host = new Host();
		_host.logIn("menu-a@example.com", "secret1");
		_host.run();
		// Reading position 8 also proves the menu has at least nine rows before any of them is
		// tapped.
		assertEquals("Display Picture", ((ListView) _host.front().findViewById(R.id.listViewSideNavigation)).getItemAtPosition(8));

		shows(tap(1), PresetMessagesFragment.class, "Preset Messages", View.GONE);
		shows(tap(3), AboutFragment.class, "About", View.GONE);
		// Conversations leaves the title empty and shows both logo and compose.
		shows(tap(0), ConversationsFragment.class, "", View.VISIBLE);
		tap(2);
		// The extra's default is true, so this fails both when the intro screen is told it is a
		// first visit and when the extra is missing.
		assertFalse(_host.front().getIntent().getBooleanExtra(IntroActivity.EXTRA_FIRST_VISIT, true));
		back(IntroActivity.class);
		tap(4);
		// The Facebook row starts an activity outside the app; the last intent recorded in outside
		// is the one checked.
		assertEquals("com.facebook.FacebookActivity", _host.outside.get(_host.outside.size() - 1).getComponent().getClassName());
		shows(tap(5), SettingsFragment.class, "Settings", View.INVISIBLE);
		// The export must not exist before row 7 and must land in internal files afterwards, not
		// in external files or the public Pictures folder.
		File export = new File(_host.app.getFilesDir(), "emotit.db");
		assertFalse(export.exists());
		tap(7);
		assertTrue(export.length() > 0);
		assertFalse(new File(_host.app.getExternalFilesDir(null), "emotit.db").exists());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "EmotIt/emotit.db").exists());
		tap(8);
		// Row 8 leaves the main screen, so the app is relaunched before the log-out row can be
		// reached.
		_host.until(() -> _host.front() instanceof DisplayPictureActivity);

		_host.launch();
		_host.until(() -> _host.front() instanceof MainActivity);
		tap(6);
		_host.until(() -> _host.front() instanceof LoginActivity);
		// Row 6 logs out: the login screen comes to front and the local session is gone.
		assertFalse(Helper.isLoggedIn(_host.app));
	}

	@Test
	public void leavingSettingsBeforeThePictureLoads() throws Exception
	{
		String token = Host.newUser("menu-p@example.com", "secret1", "+61412340412");
		File jpg = File.createTempFile("profile", ".jpg");
		// A plain 64 by 64 JPEG is uploaded as the profile picture so Settings has a picture to
		// fetch.
		ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		Host.upload("editProfilePicture", token, "profile_picture", jpg);
		_host = new Host();
		_host.logIn("menu-p@example.com", "secret1");
		_host.run();
		ListView menu = _host.front().findViewById(R.id.listViewSideNavigation);
		// The row is clicked directly with the menu closed, and the main looper is idled so the
		// Settings view exists before its image view is read.
		menu.performItemClick(null, 5, 5);
		shadowOf(Looper.getMainLooper()).idle();
		ImageView picture = _host.front().getFragmentManager().findFragmentById(R.id.frameLayoutContent).getView().findViewById(R.id.imageViewDisplayPicture);
		// The drawable shown before the download ends; the wait below ends only once it has been
		// replaced.
		Drawable stub = picture.getDrawable();
		menu.performItemClick(null, 1, 1);
		// the picture arrives after the settings screen has gone
		_host.until(() -> picture.getDrawable() != stub);
		// The late picture must not bring Settings back: Preset Messages is still in front with
		// its own title.
		shows(_host.front(MainActivity.class), PresetMessagesFragment.class, "Preset Messages", View.GONE);
	}
}
