/*
 * Tests the phone verification screen reached by signing up: a wrong code, a resent code, giving
 * up, and the limit on wrong attempts. The expected code is read back with Host.lastCode, and a
 * wrong code is chosen so that it cannot match it. enter types a code, taps verify and runs the
 * host, so each check sees the server's reply.
 */
package au.com.belvifen.emotit.activities;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Verify the phone by its code, resend the code, give up verifying. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest
{
	@Test
	public void wrongCodeIsRefusedAndTheSentCodeVerifies() throws Exception
	{
		Host host = new Host();
		host.signUp("verify@example.com", "+61412345611", "secret1");
		VerificationActivity v = host.front(VerificationActivity.class);
		String code = Host.lastCode("+61412345611");
		// The wrong code is 0000, or 1111 when the sent code happens to be 0000.
		enter(host, v, code.equals("0000") ? "1111" : "0000");
		assertEquals("Invalid verification code.", Host.toast());
		assertEquals(v, host.front());
		enter(host, v, code);
		// The right code moves on to the display picture screen and marks the user verified.
		host.until(() -> host.front() instanceof DisplayPictureActivity);
		assertTrue(Helper.isVerified(host.app));
	}

	@Test
	public void resendGivesANewCodeThatWorks() throws Exception
	{
		Host host = new Host();
		host.signUp("resend@example.com", "+61412345612", "secret1");
		VerificationActivity v = host.front(VerificationActivity.class);
		String first = Host.lastCode("+61412345612");
		Host.tap(v.findViewById(R.id.buttonReSend));
		host.run();
		assertEquals("Resent verification code.", Host.toast());
		String second = Host.lastCode("+61412345612");
		// A resend must issue a different code, and only that second code is then entered.
		assertNotEquals(first, second);
		enter(host, v, second);
		host.until(() -> host.front() instanceof DisplayPictureActivity);
	}

	@Test
	public void giveUpReturnsToLoginAndLoggingInAgainLeadsBackToVerification() throws Exception
	{
		Host host = new Host();
		host.signUp("giveup@example.com", "+61412345613", "secret1");
		// On the verification screen this button gives up verifying and returns to login, where
		// the stored token has been cleared.
		Host.tap(host.front().findViewById(R.id.buttonSignUp));
		host.until(() -> host.front() instanceof LoginActivity);
		host.run();
		LoginActivity login = host.front(LoginActivity.class);
		assertEquals("", Helper.getAccessToken(host.app));
		((EditText) login.findViewById(R.id.editTextEmail)).setText("giveup@example.com");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("secret1");
		Host.tap(login.findViewById(R.id.buttonLogin));
		// The same account logging in again is sent back to verification because it is still
		// unverified.
		host.until(() -> host.front() instanceof VerificationActivity);
	}

	@Test
	public void badCodesShowErrorsAndSendNothingAndTooManyWrongCodesAreRefused() throws Exception
	{
		Host host = new Host();
		host.signUp("attempts@example.com", "+61412345614", "secret1");
		VerificationActivity v = host.front(VerificationActivity.class);
		EditText field = v.findViewById(R.id.editTextVerificationCode);
		// Empty and non-numeric codes are refused on the device; the verifyCode count shows that
		// no request was sent.
		String[][] cases = { { "", "Please enter the verification code." }, { "12a4", "Invalid verification code." } };
		int before = Host.requests("verifyCode");
		for (String[] c : cases)
		{
			field.setError(null);
			field.setText(c[0]);
			Host.tap(v.findViewById(R.id.buttonVerify));
			// String.valueOf turns a missing error into the text null, so the comparison fails.
			assertEquals(c[1], String.valueOf(field.getError()));
		}
		host.run();
		assertEquals(before, Host.requests("verifyCode"));
		String code = Host.lastCode("+61412345614"), wrong = code.equals("0000") ? "1111" : "0000";
		// Five wrong codes use up the allowance, so the right code entered next is refused and the
		// screen stays.
		for (int i = 0; i < 5; i++)
			enter(host, v, wrong);
		enter(host, v, code);
		assertEquals("Verification attempts exceeded.", Host.toast());
		assertEquals(v, host.front());
	}

	private static void enter(Host host, VerificationActivity v, String code)
	{
		((EditText) v.findViewById(R.id.editTextVerificationCode)).setText(code);
		Host.tap(v.findViewById(R.id.buttonVerify));
		host.run();
	}
}
