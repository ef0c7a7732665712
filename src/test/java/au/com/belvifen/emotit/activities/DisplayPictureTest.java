package au.com.belvifen.emotit.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.validationslib.Validations;

import com.alexbbb.uploadservice.AbstractUploadServiceReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first display picture (gallery or camera, crop, upload) and the intro pages after it. */
@RunWith(RobolectricTestRunner.class)
public class DisplayPictureTest
{
	@Test
	public void galleryPictureIsUploadedThenIntroLeadsToMain() throws Exception
	{
		Host host = new Host();
		pictureFrom(host, "gallery@example.com", "+61412345621", R.id.buttonChooseExisting);
		IntroActivity intro = host.front(IntroActivity.class);
		ViewPager pager = intro.findViewById(R.id.viewPagerBanner);
		View done = intro.findViewById(R.id.imageButtonDone);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(View.INVISIBLE, done.getVisibility());
		pager.setCurrentItem(3);
		host.run();
		assertEquals(View.VISIBLE, done.getVisibility());
		Host.tap(done);
		host.until(() -> host.front() instanceof MainActivity);
	}

	@Test
	public void cameraPictureIsUploaded() throws Exception
	{
		pictureFrom(new Host(), "camera@example.com", "+61412345622", R.id.buttonTakePhoto);
	}

	/** Android recreates the screen while the camera is in front: the new one takes the photo on. */
	@Test
	public void cameraPictureIsUploadedWhenTheScreenIsRecreatedBehindTheCamera() throws Exception
	{
		Host host = new Host();
		host.recreateBehindPicker = true;
		pictureFrom(host, "recreated@example.com", "+61412345626", R.id.buttonTakePhoto);
	}

	@Test
	public void cancelledCameraLeavesNoPictureAndNextGoesOn() throws Exception
	{
		Host host = new Host();
		DisplayPictureActivity d = pictureScreen(host, "nocamera@example.com", "+61412345627");
		host.cancelPicker = true;
		choose(host, d, R.id.buttonTakePhoto);
		Host.tap(d.findViewById(R.id.buttonNext));
		host.until(() -> host.front() instanceof IntroActivity);
	}

	/** The upload's reply can't be read (a proxy's error page): the user is told, and Next can be tapped again. */
	@Test
	public void unreadableUploadReplyFreesNext() throws Exception
	{
		Host host = new Host();
		DisplayPictureActivity d = pictureScreen(host, "badreply@example.com", "+61412345628");
		choose(host, d, R.id.buttonChooseExisting);
		Host.tap(host.front().findViewById(R.id.buttonCrop));
		host.until(() -> host.front() == d);
		Host.tap(d.findViewById(R.id.buttonNext));
		Intent reply = new Intent().putExtra("status", 2).putExtra("serverResponseCode", 502).putExtra("serverResponseMessage", "<html>Bad Gateway</html>");
		for (ShadowApplication.Wrapper w : shadowOf(host.app).getRegisteredReceivers())
			if (w.broadcastReceiver instanceof AbstractUploadServiceReceiver)
				w.broadcastReceiver.onReceive(d, reply);
		assertEquals("An unexpected error occurred.", Host.toast());
		assertEquals(View.INVISIBLE, d.findViewById(R.id.smoothProgressBar1).getVisibility());
		assertTrue(d.findViewById(R.id.buttonNext).isEnabled());
	}

	/** Signs up and verifies; returns with the display picture screen in front. */
	private static DisplayPictureActivity pictureScreen(Host host, String email, String phone) throws Exception
	{
		host.signUp(email, phone, "secret1");
		VerificationActivity v = host.front(VerificationActivity.class);
		((EditText) v.findViewById(R.id.editTextVerificationCode)).setText(Host.lastCode(phone));
		Host.tap(v.findViewById(R.id.buttonVerify));
		host.until(() -> host.front() instanceof DisplayPictureActivity);
		return host.front(DisplayPictureActivity.class);
	}

	/** Taps the picture button, then the given source in its dialog. */
	private static void choose(Host host, DisplayPictureActivity d, int source)
	{
		Host.tap(d.findViewById(R.id.imageButtonAddNewDisplayPicture));
		host.run();
		Host.tap(((DialogFragment) d.getFragmentManager().findFragmentByTag("AddDisplayPictureOptionsDialog")).getView()
				.findViewById(source));
		host.run();
	}

	/** Signs up and verifies, then sets the picture from the given source; returns with the intro in front. */
	private static void pictureFrom(Host host, String email, String phone, int source) throws Exception
	{
		choose(host, pictureScreen(host, email, phone), source);
		host.until(() -> host.front() instanceof CropImageActivity);
		Host.tap(host.front().findViewById(R.id.buttonCrop));
		host.until(() -> host.front() instanceof DisplayPictureActivity);
		DisplayPictureActivity d = host.front(DisplayPictureActivity.class);
		Host.tap(d.findViewById(R.id.buttonNext));
		host.until(() -> host.front() instanceof IntroActivity);
		assertEquals("Your profile picture has been updated", Host.toast());
		String picture = Helper.getPreferences(host.app).getString("profile_picture", "");
		String thumb = Helper.getPreferences(host.app).getString("profile_picture_thumb", "");
		assertTrue(picture, Validations.isValidURL(picture) && Validations.isValidURL(thumb));
		JSONObject user = Host.call("loginUser", null, "email", email, "password", "secret1", "push_token", "t").getJSONObject("user");
		assertEquals(picture, user.getString("profile_picture"));
		BufferedImage stored = ImageIO.read(new URL(picture));
		// the picker's picture is blue on its left half and orange on its right: the crop keeps both
		int left = stored.getRGB(5, stored.getHeight() / 2), right = stored.getRGB(stored.getWidth() - 5, stored.getHeight() / 2);
		assertTrue((left & 0xff) > (left >> 16 & 0xff) && (right & 0xff) < (right >> 16 & 0xff));
		assertTrue(ImageIO.read(new URL(thumb)).getWidth() <= 200);
	}
}
