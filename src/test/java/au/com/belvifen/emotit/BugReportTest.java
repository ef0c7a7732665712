package au.com.belvifen.emotit;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvivan.bugsreport.ExceptionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import au.com.belvifen.emotit.activities.ChatActivity;
import au.com.belvifen.emotit.activities.ContactsActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Bug reports: of a crash, sent at the next start; of an exception the app submits, sent at once. */
@RunWith(RobolectricTestRunner.class)
public class BugReportTest
{
	/** The reports that the bug-report server received (its log names the files it kept). */
	private static String received() throws Exception
	{
		StringBuilder all = new StringBuilder();
		// Each line "BUGREPORT <path>" names a kept report file; the second space-separated field
		// is the path that is read.
		for (String line : Files.readAllLines(new File("target/server.log").toPath()))
			if (line.startsWith("BUGREPORT "))
				all.append(new String(Files.readAllBytes(new File(line.split(" ")[1]).toPath()), StandardCharsets.UTF_8)).append('\n');
		return all.toString();
	}

	private static boolean received(String text)
	{
		try { return received().contains(text); } catch (Exception e) { throw new AssertionError(e); }
	}

	private static File[] kept(Host host)
	{
		return host.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".stacktrace"));
	}

	@Test
	public void aCrashIsKeptAndReportedAtTheNextStart() throws Exception
	{
		Host host = new Host();
		host.launch();
		// An uncaught exception on a plain thread reaches the default handler; the assertion below
		// checks that a trace was written rather than sent.
		Thread worker = new Thread(() -> { throw new IllegalStateException("CrashOnWorker9"); });
		worker.start();
		worker.join();
		assertTrue(kept(host).length > 0);
		host.run();
		// run() waits for about 400 ms of quiet first, so this negative check is not made too
		// early.
		assertFalse(received("CrashOnWorker9"));

		// the next start registers the handler as EmotItApplication.onCreate does
		ExceptionHandler.register(host.app, EmotItSettings.DEBUG_URL);
		// Waits up to ten seconds for both the report and the deletion of its trace file.
		host.until(() -> received("CrashOnWorker9") && kept(host).length == 0);
		assertTrue(received().contains("package_name=au.com.belvifen.emotit"));
	}

	@Test
	public void aPastedColourThatIsNoEmotIsReportedAtOnce() throws Exception
	{
		Host.newUser("report-a@example.com", "secret1", "+61412340981");
		Host.newUser("report-b@example.com", "secret1", "+61412340982");
		Host host = new Host();
		host.addDeviceContact("Bob Brown", "0412 340 982");
		host.logIn("report-a@example.com", "secret1");
		host.front().findViewById(R.id.imageButtonCompose).performClick();
		host.until(() -> host.front() instanceof ContactsActivity);
		((ListView) host.front().findViewById(R.id.listViewContacts)).performItemClick(null, 1, 1);
		host.until(() -> host.front() instanceof ChatActivity);
		ChatActivity chat = host.front(ChatActivity.class);
		// The send button gets its listener only after the chat finishes setting up, so clicking
		// earlier would do nothing.
		host.until(() -> chat.findViewById(R.id.imageButtonSendMessage).hasOnClickListeners());

		SpannableString pasted = new SpannableString("Pasted words");
		// Colours characters 0 to 6 ("Pasted"); the report's text is form-encoded, with "+" for
		// each space.
		pasted.setSpan(new ForegroundColorSpan(Color.rgb(1, 2, 3)), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((EditText) chat.findViewById(R.id.editTextMessage)).setText(pasted);
		chat.findViewById(R.id.imageButtonSendMessage).performClick();
		host.until(() -> received("failed+to+identify+the+hexColor"));
	}
}
