/*
 * Checks which device contacts the sync keeps after Alice logs in. It keeps a contact only when
 * its number belongs to a registered account other than hers, stores it under the name on the
 * device, and stores the number with its spaces and hyphens removed.
 */
package au.com.belvifen.emotit.services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.models.ContactsDataSource;
import au.com.belvifen.emotit.objects.Contact;

import static org.junit.Assert.assertEquals;

/** Contacts sync: the device's contacts that have an account are cached under their device names. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncServiceTest
{
	@Test
	public void cachesRegisteredContactsUnderTheirDeviceNames() throws Exception
	{
		// The three accounts must exist on the server before the device syncs, or no contact could
		// match.
		Host.newUser("sync-a@example.com", "secret1", "+61412340421");
		Host.newUser("sync-b@example.com", "secret1", "+61412340422");
		Host.newUser("sync-c@example.com", "secret1", "+61412340423");
		Host host = new Host();
		host.addDeviceContact("Bob", "0412 340 422");
		host.addDeviceContact("Cat", "+61 412-340-423");
		// This is Alice's own number, so it must be left out even though it is registered.
		host.addDeviceContact("Me", "0412 340 421");
		host.addDeviceContact("Stranger", "0412 340 429");
		// These digits are the last six of Bob's number, so a match on the ending alone must not
		// be enough.
		host.addDeviceContact("Short", "340 422");
		host.logIn("sync-a@example.com", "secret1");
		host.run();

		ContactsDataSource cds = new ContactsDataSource(host.app);
		cds.open();
		Map<String, String> cached = new TreeMap<>();
		for (Contact c : cds.readContacts())
			cached.put(c.displayName, c.phoneNumber);
		cds.close();
		// The TreeMap sorts by name, which fixes the order of this string; the 0 or +61 prefix
		// stays as written on the device.
		assertEquals("{Bob=0412340422, Cat=+61412340423}", cached.toString());
	}
}
