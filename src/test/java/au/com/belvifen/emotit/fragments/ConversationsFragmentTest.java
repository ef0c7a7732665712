/*
 * Tests the conversation list on the main screen. The first test builds a chat through compose,
 * the contacts screen and the chat screen, comes back to see it listed under the phone-book name,
 * and then deletes it. The second ends the session on the server and checks that reloading the
 * list leads to login. saysNone detects the empty-list state through the status text.
 */
package au.com.belvifen.emotit.fragments;

import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.com.belvifen.emotit.Helper;
import au.com.belvifen.emotit.Host;
import au.com.belvifen.emotit.R;
import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.ContactsActivity;
import au.com.belvifen.emotit.activities.LoginActivity;
import au.com.belvifen.emotit.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The list of conversations and deleting a conversation. */
@RunWith(RobolectricTestRunner.class)
public class ConversationsFragmentTest
{
	/**
	 * True only when the status is visible and shows exactly the empty-list message.
	 */
	private static boolean saysNone(Host host)
	{
		TextView status = host.front().findViewById(R.id.textViewUIStatus);
		return status.isShown() && status.getText().toString().equals("You have no conversations.");
	}

	@Test
	public void aChatWithAContactIsListedUnderTheirNameUntilDeleted() throws Exception
	{
		Host.newUser("conv-a@example.com", "secret1", "+61412340401");
		Host.newUser("conv-b@example.com", "secret1", "+61412340402");
		Host host = new Host();
		// The other user is in the phone book under a local-format number, which is how the chat
		// is listed under the name Bob Brown.
		host.addDeviceContact("Bob Brown", "0412 340 402");
		host.logIn("conv-a@example.com", "secret1");
		host.until(() -> saysNone(host));

		host.front().findViewById(R.id.imageButtonCompose).performClick();
		host.until(() -> host.front() instanceof ContactsActivity);
		ListView contacts = host.front().findViewById(R.id.listViewContacts);
		contacts.performItemClick(null, 1, 1);
		host.until(() -> host.front() instanceof ChatActivity);
		ChatActivity chat = host.front(ChatActivity.class);
		// Waits until the send button has a click listener, so the click below is not lost.
		host.until(() -> chat.findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());
		((EditText) chat.findViewById(R.id.editTextMessage)).setText("Hello Bob");
		chat.findViewById(R.id.imageButtonSendMessage).performClick();
		host.run();
		// Two backs return from the chat, through the contacts screen, to the main screen.
		chat.onBackPressed();
		host.until(() -> host.front() instanceof ContactsActivity);
		host.front().onBackPressed();
		host.until(() -> host.front() instanceof MainActivity);

		ListView list = host.front().findViewById(R.id.listViewConversations);
		host.until(() -> list.isShown() && list.getCount() == 1);
		// Builds a fresh row from the adapter instead of reading a laid-out child.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob Brown", ((TextView) row.findViewById(R.id.textViewProfileName)).getText().toString());
		assertEquals("Hello Bob", ((TextView) row.findViewById(R.id.textViewLastMessage)).getText().toString());
		assertFalse(saysNone(host));

		// The long-click listener is called directly; it raises the delete warning dialog found
		// below by its tag.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		host.run();
		DialogFragment dialog = (DialogFragment) host.front().getFragmentManager().findFragmentByTag("DeleteConversationWarningDialog");
		dialog.getDialog().findViewById(R.id.buttonYes).performClick();
		host.until(() -> saysNone(host));
		// Once the list is empty, the button for starting a conversation is shown.
		assertEquals(View.VISIBLE, host.front().findViewById(R.id.buttonStartAConversation).getVisibility());
	}

	@Test
	public void anExpiredSessionOnTheListLeadsToLogIn() throws Exception
	{
		Host.newUser("conv-x@example.com", "secret1", "+61412340405");
		Host host = new Host();
		host.logIn("conv-x@example.com", "secret1");
		host.until(() -> saysNone(host));
		// Logging out on the server makes the token this device holds stale.
		Host.call("logOut", Helper.getAccessToken(host.app));
		// the list reloads when it is shown again
		MainActivity main = host.front(MainActivity.class);
		ListView menu = main.findViewById(R.id.listViewSideNavigation);
		// Switching to About and back to Conversations reloads the list with the stale token.
		menu.performItemClick(null, 3, 3);
		menu.performItemClick(null, 0, 0);
		host.until(() -> host.front() instanceof LoginActivity);
		// The failed load logs the device out as well as showing the login screen.
		assertFalse(Helper.isLoggedIn(host.app));
	}
}
