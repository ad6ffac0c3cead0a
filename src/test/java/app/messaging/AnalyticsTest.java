/*
 * Subscribing to and unsubscribing from a post through Analytics must show up as the subbed flag
 * of the PulseCache item.
 */
package app.messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.PulseCache;
import app.model.Tab;

/** Subscribing to a post from its comments menu, as the menu reads the state back. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void subscribeAndUnsubscribeAreRememberedForThePost() {
        Analytics.subscribe("post7", "post7", Tab.Pulse);
        // The Pulse drafts are reloaded after each call, so the assertion reads what subscribe or
        // unsubscribe stored.
        PulseCache.getInstance().reloadDrafts(Tab.Pulse);
        assertTrue(PulseCache.getInstance().getPulseItem("post7").subbed);

        Analytics.unsubscribe("post7", "post7", Tab.Pulse);
        PulseCache.getInstance().reloadDrafts(Tab.Pulse);
        assertFalse(PulseCache.getInstance().getPulseItem("post7").subbed);
    }
}
