/*
 * Builds a Host and calls launch under Robolectric, then checks that the shared AnalyticsTrackers
 * instance gives a non-null tracker for Target.APP.
 */
package au.com.belvifen.emotit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

/** The analytics tracker: the application makes it at start. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackersTest
{
	@Test
	public void theAppTrackerExistsAfterStart() throws Exception
	{
		Host host = new Host();
		host.launch();
		assertNotNull(AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP));
	}
}
