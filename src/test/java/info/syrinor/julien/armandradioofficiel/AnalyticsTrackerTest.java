/*
 * Checks AnalyticsTracker's singleton rules inside Robolectric's application. getInstance throws
 * IllegalStateException until initialize has run, and a second initialize throws the same way.
 * Once made, the APP tracker is handed back again on the next call.
 */
package info.syrinor.julien.armandradioofficiel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.analytics.Tracker;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {
    @Test
    public void initializeOnceThenOneTrackerPerTarget() {
        // A launch in the same process may have initialized it already.
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "instance", null);
        try {
            AnalyticsTracker.getInstance();
            fail("getInstance before initialize");
        } catch (IllegalStateException expected) {
        }

        AnalyticsTracker.initialize(RuntimeEnvironment.getApplication());
        try {
            AnalyticsTracker.initialize(RuntimeEnvironment.getApplication());
            fail("second initialize");
        } catch (IllegalStateException expected) {
        }

        Tracker tracker = AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP);
        assertNotNull(tracker);
        // assertSame, not assertEquals: the second lookup must return the cached Tracker object,
        // not build a new one.
        assertSame(tracker, AnalyticsTracker.getInstance().getTracker(AnalyticsTracker.TrackerTarget.APP));
    }
}
