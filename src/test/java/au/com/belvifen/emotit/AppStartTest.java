/*
 * Under Robolectric, launches through Host, asks host.until for a LoginActivity in front, checks
 * that the email, password, login and sign-up views are shown, then saves a picture of the screen.
 */
package au.com.belvifen.emotit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import au.com.belvifen.emotit.activities.LoginActivity;

import static org.junit.Assert.assertTrue;

/** The start: the launcher on a fresh install leads to the login screen (README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest
{
	@Test
	public void launcherLeadsToLogin() throws Exception
	{
		Host host = new Host();
		host.launch();
		host.until(() -> host.front() instanceof LoginActivity);
		LoginActivity login = host.front(LoginActivity.class);
		// isShown is true only when the view and every ancestor are visible and attached to a
		// window.
		for (int id : new int[] { R.id.editTextEmail, R.id.editTextPassword, R.id.buttonLogin, R.id.buttonSignUp })
			assertTrue(login.findViewById(id).isShown());
		host.screenshot(new File("target/screen.png"));
		System.out.println("picture of the last screen: target/screen.png");
	}
}
