/*
 * Tests the sign-up screen: a successful sign-up, server refusals shown as toasts, client-side
 * field errors, and formatting of the phone field. signUpScreen reaches the form from the login
 * screen, and fill writes all four fields while clearing their old errors. The validation test
 * counts registerUser requests before and after so that any request that slipped out is caught.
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
import static org.junit.Assert.assertTrue;

/** Sign up. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest
{
	@Test
	public void newUserReachesVerification() throws Exception
	{
		Host host = new Host();
		host.signUp("signup@example.com", "0412345601", "secret1");
		// The local number 0412345601 is stored with its leading 0 replaced by +61, giving
		// +61412345601.
		assertEquals("+61412345601", Helper.getUserPhoneNumber(host.app));
		// The default of -1 tells a missing flag apart from the stored 0 that means not yet
		// verified.
		assertEquals(0, Helper.getPreferences(host.app).getInt("is_verify", -1));
		assertTrue(Host.lastCode("+61412345601").matches("\\d{4}"));
	}

	@Test
	public void takenEmailOrPhoneIsRefusedWithItsMessage() throws Exception
	{
		Host.newUser("signup-taken@example.com", "secret1", "+61412345602");
		Host host = new Host();
		SignUpActivity s = signUpScreen(host);
		// The email is taken but the phone is new, so only the email message may appear; the next
		// fill swaps that around.
		fill(s, "signup-taken@example.com", "+61412345603", "secret1", "secret1");
		Host.tap(s.findViewById(R.id.buttonNext));
		host.run();
		assertEquals("The email address you entered is already registered in the system.", Host.toast());
		fill(s, "signup-other@example.com", "+61412345602", "secret1", "secret1");
		Host.tap(s.findViewById(R.id.buttonNext));
		host.run();
		assertEquals("Phone number already exist.", Host.toast());
		assertEquals(s, host.front());
		// Both refusals leave the form in front with no access token stored.
		assertEquals("", Helper.getAccessToken(host.app));
	}

	@Test
	public void emptyOrInvalidFieldsShowErrorsAndSendNothing() throws Exception
	{
		Host host = new Host();
		SignUpActivity s = signUpScreen(host);
		// Each case holds email, phone, password, confirm and the expected error; null accepts any
		// error text, as for the short phone number.
		String[][] cases = {
				{ "", "+61412345604", "secret1", "secret1", "Email address cannot be empty." },
				{ "bad@", "+61412345604", "secret1", "secret1", "Invalid email address." },
				{ "ok@example.com", "12345", "secret1", "secret1", null },
				{ "ok@example.com", "+61412345604", "", "", "Password cannot be empty." },
				{ "ok@example.com", "+61412345604", "abc", "abc", "The password should be 6 characters or more." },
				{ "ok@example.com", "+61412345604", "secret1", "secret2", "The passwords do not match." } };
		// fields[i] is the field expected to carry the error for cases[i], so the two arrays must
		// keep the same order.
		int[] fields = { R.id.editTextEmail, R.id.editTextEmail, R.id.editTextPhoneNumber, R.id.editTextPassword,
				R.id.editTextPassword, R.id.editTextConfirmPassword };
		int before = Host.requests("registerUser");
		for (int i = 0; i < cases.length; i++)
		{
			fill(s, cases[i][0], cases[i][1], cases[i][2], cases[i][3]);
			Host.tap(s.findViewById(R.id.buttonNext));
			CharSequence error = ((EditText) s.findViewById(fields[i])).getError();
			// The failing case is named by its email and phone in the assertion message.
			assertTrue(cases[i][0] + " " + cases[i][1], error != null && (cases[i][4] == null || cases[i][4].equals(error.toString())));
		}
		host.run();
		// No case may reach the server: the registerUser count is unchanged after the queued work
		// has run.
		assertEquals(before, Host.requests("registerUser"));
		assertEquals(s, host.front());
	}

	@Test
	public void numberWithAnotherCountryCodeKeepsItOnLeavingTheField() throws Exception
	{
		Host host = new Host();
		SignUpActivity s = signUpScreen(host);
		EditText phone = s.findViewById(R.id.editTextPhoneNumber);
		phone.requestFocus();
		phone.setText("+44 20 7946 0958");
		// Moving focus away from the phone field makes it rewrite its text: spaces are dropped and
		// the +44 code is kept.
		s.findViewById(R.id.editTextPassword).requestFocus();
		assertEquals("+442079460958", phone.getText().toString());
	}

	private static SignUpActivity signUpScreen(Host host) throws Exception
	{
		host.launch();
		host.until(() -> host.front() instanceof LoginActivity);
		// The sign-up form is reached only through the login screen's sign-up button.
		Host.tap(host.front().findViewById(R.id.buttonSignUp));
		host.until(() -> host.front() instanceof SignUpActivity);
		return host.front(SignUpActivity.class);
	}

	private static void fill(SignUpActivity s, String email, String phone, String password, String confirm)
	{
		int[] ids = { R.id.editTextEmail, R.id.editTextPhoneNumber, R.id.editTextPassword, R.id.editTextConfirmPassword };
		String[] values = { email, phone, password, confirm };
		for (int i = 0; i < ids.length; i++)
		{
			EditText field = s.findViewById(ids[i]);
			// Clearing the old error first stops an error left by the previous case from passing
			// the next check.
			field.setError(null);
			field.setText(values[i]);
		}
	}
}
