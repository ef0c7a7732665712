package au.com.belvifen.emotit.activities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belvifen.emotit.Host;

/** Log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void rightPasswordReachesMainScreen() throws Exception
	{
		Host.newUser("login@example.com", "secret1", "+61400000101");
		Host host = new Host();
		host.logIn("login@example.com", "secret1");
	}
}
