/*
 * Seeds 32 Tips by Bob, one of them liked by Cy, and one by Ann. It then checks paging of 30 rows
 * plus a fling, and each filter in the search filter: Ann's own under From me, the liked one under
 * Popular, and the one she saved under Favorites.
 */
package app.paradise;

import static device.TestApp.rows;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tips are browsed by pages of 30 and through the filter: popular, from me and the saved favourites. */
@RunWith(RobolectricTestRunner.class)
public class TipsBrowseJobTest {

    @Test
    public void tipsArePagedAndFiltered() throws Exception {
        Backend backend = TestApp.startBackend();
        Peer bob = Peer.register(backend, "bobb");
        String liked = bob.call("paradisetips_addpost", "text", "Tip one", "convoType", "t", "tags", "");
        // Thirty-one more make 32 by Bob; with Ann's tip the total is 33.
        for (int i = 2; i <= 32; i++) bob.call("paradisetips_addpost", "text", "Tip " + i, "convoType", "t", "tags", "");
        Peer.register(backend, "cyb").call("paradisetips_like", "pid", liked, "cid", "");
        Phone phone = TestApp.registerNewUser("Ann", "annb", "secret99");
        Peer.of(backend, "annb", UserPrefs.getInstance().getToken()).call("paradisetips_addpost", "text", "Ann's tip", "convoType", "t", "tags", "");
        run(phone, "tap Paradise", "tap tips", "wait 2");
        assertEquals(30, rows(phone, R.id.tipsList));
        run(phone, "fling tipsList", "wait 2");
        // The fling loads the second page with the last three rows.
        assertEquals(33, rows(phone, R.id.tipsList));

        run(phone, "tap searchfilter", "tap From me", "wait 2");
        assertEquals(1, rows(phone, R.id.tipsList));
        assertTrue(phone.screen(), phone.screen().contains("Ann's tip"));
        // The save button tapped belongs to the single row From me left, so Favorites later holds
        // only Ann's tip.
        run(phone, "tap saveBtn", "tap searchfilter", "tap Popular", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Tip one")); // the oldest, but the only one liked
        run(phone, "tap searchfilter", "tap Favorites", "wait 2");
        assertEquals(1, rows(phone, R.id.tipsList));
        assertTrue(phone.screen(), phone.screen().contains("Ann's tip"));
    }
}
