/*
 * Tests the log in, log out and forgot-password screens against the server. loginScreen launches
 * the app and waits for the login screen, and forgotScreen goes on from there through its link, so
 * both start from a fresh launch. fill clears both fields' errors before typing, and the
 * validation tests count requests with Host.requests before and after to prove that nothing was
 * sent.
 */
package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Log in, log out, forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void wrongPasswordIsRefusedAndTheRightOneReachesMainScreen() throws Exception
	{
		// The account exists on the server before the app launches.
		Host.newUser("login@example.com", "secret1", "+61412345631");
		Host host = new Host();
		LoginActivity login = loginScreen(host);
		fill(login, "login@example.com", "wrong12");
		Host.tap(login.findViewById(R.id.buttonLogin));
		host.run();
		assertEquals("Invalid login credentials", Host.toast());
		// A refused login leaves the same screen in front.
		assertEquals(login, host.front());
		fill(login, "login@example.com", "secret1");
		Host.tap(login.findViewById(R.id.buttonLogin));
		host.until(() -> host.front() instanceof MainActivity);
		// The stored phone number shows the reply's user was saved.
		assertEquals("+61412345631", Helper.getUserPhoneNumber(host.app));
	}

	@Test
	public void emptyOrInvalidFieldsShowErrorsAndSendNothing() throws Exception
	{
		Host host = new Host();
		LoginActivity login = loginScreen(host);
		// Each case holds email, password and expected error, and fields[i] names the field that
		// must show it; a single-space password counts as empty.
		String[][] cases = { { "", "secret1", "Email address cannot be empty." }, { "login@", "secret1", "Invalid email address." },
				{ "a@example.com", " ", "Password cannot be empty." } };
		int[] fields = { R.id.editTextEmail, R.id.editTextEmail, R.id.editTextPassword };
		// The same count after running pending work proves none of the three taps sent a login
		// request.
		int before = Host.requests("loginUser");
		for (int i = 0; i < cases.length; i++)
		{
			fill(login, cases[i][0], cases[i][1]);
			Host.tap(login.findViewById(R.id.buttonLogin));
			// String.valueOf turns a missing error into "null" instead of throwing, so the failure
			// shows what was there.
			assertEquals(cases[i][2], String.valueOf(((EditText) login.findViewById(fields[i])).getError()));
		}
		host.run();
		assertEquals(before, Host.requests("loginUser"));
	}

	/** The login reply can't be read: the button and the links come back, so the user can try again. */
	@Test
	public void unreadableLoginReplyLetsTheUserTryAgain() throws Exception
	{
		Host host = new Host();
		LoginActivity login = loginScreen(host);
		fill(login, "unreadable@example.com", "secret1");
		Host.tap(login.findViewById(R.id.buttonLogin));
		// Sends the login reply broadcast by hand, with a JSON array as data instead of a reply
		// object, and synchronously, so its effect is visible to the assertions right after.
		LocalBroadcastManager.getInstance(host.app).sendBroadcastSync(new Intent("actionLoginUser").putExtra("data", "[]"));
		assertTrue(login.findViewById(R.id.buttonLogin).isEnabled());
		assertEquals(View.VISIBLE, login.findViewById(R.id.buttonSignUp).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.textViewForgotPassword).getVisibility());
	}

	@Test
	public void logOutReturnsToLoginAndTheOldTokenIsRefused() throws Exception
	{
		Host.newUser("logout@example.com", "secret1", "+61412345632");
		Host host = new Host();
		host.logIn("logout@example.com", "secret1");
		String token = Helper.getAccessToken(host.app);
		MainActivity main = host.front(MainActivity.class);
		Host.tap(main.findViewById(R.id.imageButtonMenu));
		ListView menu = main.findViewById(R.id.listViewSideNavigation);
		// Row 6 of the side menu is the log out entry; a real row view is passed as the clicked
		// view.
		menu.performItemClick(menu.getAdapter().getView(6, null, menu), 6, 6);
		host.until(() -> host.front() instanceof LoginActivity);
		// Logging out clears the stored access token.
		assertEquals("", Helper.getAccessToken(host.app));
		host.run();
		// The email of the account just logged out stays filled in on the login screen.
		assertEquals("logout@example.com", ((EditText) host.front().findViewById(R.id.editTextEmail)).getText().toString());
		try
		{
			// Host.call throws IllegalStateException carrying the server's error code, which the
			// catch checks.
			Host.call("getConversations", token);
			fail("the old token still works");
		}
		catch (IllegalStateException e)
		{
			assertEquals("INVALID_ACCESS_TOKEN", e.getMessage());
		}
	}

	@Test
	public void forgotPasswordMailsTheKnownAddress() throws Exception
	{
		Host.newUser("forgot@example.com", "secret1", "+61412345633");
		Host host = new Host();
		ForgotPasswordActivity forgot = forgotScreen(host);
		EditText email = forgot.findViewById(R.id.editTextEmail);
		email.setText("forgot@example.com");
		Host.tap(forgot.findViewById(R.id.buttonSend));
		host.run();
		assertEquals("Password reset instructions have been emailed to you.", Host.toast());
		// The field is emptied on success; for an unknown address it keeps the text.
		assertEquals("", email.getText().toString());
		// The test server's log must record a reset mail to this address.
		assertTrue(new String(Files.readAllBytes(new File("target/server.log").toPath())).contains("MAIL to forgot@example.com: password reset"));
	}

	@Test
	public void forgotPasswordShowsErrorsForBadOrUnknownAddresses() throws Exception
	{
		Host host = new Host();
		ForgotPasswordActivity forgot = forgotScreen(host);
		EditText email = forgot.findViewById(R.id.editTextEmail);
		int before = Host.requests("forgotPassword");
		for (String[] c : new String[][] { { "", "Email address cannot be empty." }, { "nobody@", "Invalid email address." } })
		{
			// Cleared so each assertion sees the error from its own tap.
			email.setError(null);
			email.setText(c[0]);
			Host.tap(forgot.findViewById(R.id.buttonSend));
			assertEquals(c[1], String.valueOf(email.getError()));
		}
		host.run();
		// The same count shows neither invalid address was sent.
		assertEquals(before, Host.requests("forgotPassword"));
		email.setText("nobody@example.com");
		Host.tap(forgot.findViewById(R.id.buttonSend));
		host.run();
		assertEquals("The email address does not exist.", Host.toast());
		assertEquals("nobody@example.com", email.getText().toString());
	}

	private static LoginActivity loginScreen(Host host) throws Exception
	{
		host.launch();
		host.until(() -> host.front() instanceof LoginActivity);
		return host.front(LoginActivity.class);
	}

	private static ForgotPasswordActivity forgotScreen(Host host) throws Exception
	{
		Host.tap(loginScreen(host).findViewById(R.id.textViewForgotPassword));
		host.until(() -> host.front() instanceof ForgotPasswordActivity);
		return host.front(ForgotPasswordActivity.class);
	}

	private static void fill(LoginActivity login, String email, String password)
	{
		// Errors are cleared first so one left by an earlier case cannot satisfy the next
		// assertion.
		EditText e = login.findViewById(R.id.editTextEmail), p = login.findViewById(R.id.editTextPassword);
		e.setError(null);
		p.setError(null);
		e.setText(email);
		p.setText(password);
	}
}
