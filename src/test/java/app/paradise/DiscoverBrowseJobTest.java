/*
 * Checks the Discover Mixer list: 31 cards are created, the first page shows 30, a fling loads the
 * last one, and the Popular sort brings mix1's card into view. The backend is started inside the
 * test itself, so the counts rest only on the cards made here.
 */
package app.paradise;

import static device.TestApp.rows;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mixer cards are browsed by pages of 30 and sorted through the filter. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverBrowseJobTest {

    @Test
    public void mixerCardsArePagedAndSorted() throws Exception {
        Backend backend = TestApp.startBackend();
        Peer first = Peer.register(backend, "mix1");
        first.call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Mixer 1 here");
        first.call("shop_buysell", "id", "1000", "count", "1", "isSelling", "0"); // points, as bought through billing
        // Users mix2 to mix31 add 30 more cards, for 31 in all with mix1's.
        for (int i = 2; i <= 31; i++)
            Peer.register(backend, "mix" + i).call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Mixer " + i + " here");
        Phone phone = TestApp.registerNewUser("Ann", "annx", "secret99");
        run(phone, "tap Paradise", "tap mixers", "wait 2");
        // The first page holds 30 of the 31 cards.
        assertEquals(30, rows(phone, R.id.mixerList));
        assertFalse(phone.screen(), phone.screen().contains("Mixer 1 here")); // the least recently active
        run(phone, "fling mixerList", "wait 2");
        // Flinging to the end loads the next page, which adds the single remaining card.
        assertEquals(31, rows(phone, R.id.mixerList));

        run(phone, "tap searchfilter", "tap Popular", "wait 2");
        // mix1's user alone bought points during setup, and the Popular sort is expected to show
        // that card on screen.
        assertTrue(phone.screen(), phone.screen().contains("Mixer 1 here"));
    }
}
