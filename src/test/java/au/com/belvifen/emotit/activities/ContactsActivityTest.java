/*
 * Tests the contacts screen with server accounts and phone-book entries added through Host,
 * logging in as one user and opening contacts from the conversations screen. The first test checks
 * that rows are sectioned by initial, that a number without an account is styled as unregistered
 * and tapping it sends an SMS invite out of the app, and that a registered contact opens a chat
 * titled with its phone-book name. The second test sets up a block on the server before login and
 * checks that the chat attempt is closed with a toast.
 */
package au.com.belvifen.emotit.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.adapters.ContactsAdapter;
import au.com.belvifen.emotit.constants.UserMessage;

import static org.junit.Assert.assertEquals;

/** The contacts screen, starting a chat with a contact and inviting one without an account. */
@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest
{
	private static ListView openContacts(Host host)
	{
		// Waits until the start button is visible before clicking it.
		host.until(() -> host.front().findViewById(R.id.buttonStartAConversation).isShown());
		host.front().findViewById(R.id.buttonStartAConversation).performClick();
		host.until(() -> host.front() instanceof ContactsActivity);
		return host.front().findViewById(R.id.listViewContacts);
	}

	@Test
	public void listsRegisteredAndUnregisteredPhoneContactsChatsWithOneAndInvitesTheOther() throws Exception
	{
		Host.newUser("contacts-a@example.com", "secret1", "+61412340431");
		Host.newUser("contacts-b@example.com", "secret1", "+61412340432");
		Host.newUser("contacts-z@example.com", "secret1", "+61412340433");
		Host host = new Host();
		// The phone-book numbers use other formats than the accounts, yet Zed and Bob match
		// accounts ...433 and ...432, while Uma's ...439 has none.
		host.addDeviceContact("Zed Zane", "+61 412 340 433");
		host.addDeviceContact("Uma Unknown", "0412 340 439");
		host.addDeviceContact("Bob Brown", "0412 340 432");
		host.logIn("contacts-a@example.com", "secret1");
		ListView contacts = openContacts(host);

		List<String> rows = new ArrayList<>();
		for (int i = 0; i < contacts.getCount(); i++)
		{
			Object row = contacts.getItemAtPosition(i);
			rows.add(row instanceof ContactsAdapter.Section ? ((ContactsAdapter.Section) row).text : ((ContactsAdapter.Item) row).displayName);
		}
		// Each letter's header row comes before its contacts, so Uma is at position 3 and Zed at
		// position 5.
		assertEquals("[B, Bob Brown, U, Uma Unknown, Z, Zed Zane]", rows.toString());
		View uma = contacts.getAdapter().getView(3, null, contacts);
		assertEquals(host.app.getColor(R.color.emotit_text_unregistered_contact), ((TextView) uma.findViewById(R.id.textViewContactName)).getCurrentTextColor());
		assertEquals(View.VISIBLE, uma.findViewById(R.id.imageView1).getVisibility());

		contacts.performItemClick(null, 3, 3);
		// host.outside collects intents that leave the app; the invite is expected there.
		host.until(() -> !host.outside.isEmpty());
		Intent sms = host.outside.get(0);
		// The smsto URI carries the number with its spaces removed.
		assertEquals(Intent.ACTION_SENDTO + " smsto:0412340439 " + UserMessage.DEF_INVITE_MESSAGE, sms.getAction() + " " + sms.getData() + " " + sms.getStringExtra("sms_body"));

		contacts.performItemClick(null, 5, 5);
		host.until(() -> host.front() instanceof ChatActivity);
		assertEquals("Zed Zane", host.front().getActionBar().getTitle().toString());

		host.front().onBackPressed();
		host.until(() -> host.front() instanceof ContactsActivity);
		host.front().findViewById(R.id.buttonNewGroup).performClick();
		host.until(() -> host.front() instanceof CreateGroupChatActivity);
	}

	@Test
	public void aContactWhoBlockedYouClosesTheChat() throws Exception
	{
		Host.newUser("contacts-c@example.com", "secret1", "+61412340434");
		// newUser returns the access token that Host.call uses for that user.
		String blocker = Host.newUser("contacts-d@example.com", "secret1", "+61412340435");
		long me = Host.call("loginUser", null, "email", "contacts-c@example.com", "password", "secret1", "push_token", "t")
				.getJSONObject("user").getLong("user_id");
		long conversation = Host.call("initializeSingleMessage", blocker, "receiver_id", String.valueOf(me))
				.getJSONObject("conversation").getLong("conversation_id");
		// The blocker opens a conversation with this user and blocks it, action "1", before the
		// app ever logs in.
		Host.call("setBlockingState", blocker, "conversation_id", String.valueOf(conversation), "conversation_action", "1");
		Host host = new Host();
		host.addDeviceContact("Dee Dunn", "0412 340 435");
		host.logIn("contacts-c@example.com", "secret1");
		ListView contacts = openContacts(host);

		// Row 0 is the "D" header, so row 1 is Dee Dunn.
		contacts.performItemClick(null, 1, 1);
		// A stack of two with ContactsActivity in front shows that the chat was closed again.
		host.until(() -> host.front() instanceof ContactsActivity && host.stack.size() == 2);
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.textViewToast);
		assertEquals("You have been blocked by this user.", toast.getText().toString());
	}
}
