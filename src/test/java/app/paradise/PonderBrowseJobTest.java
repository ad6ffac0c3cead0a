/*
 * Seeds 33 Ponders through the backend, 32 by Bob and one by Ann, with one vote and one answer
 * from Cy. It then checks in the UI that the list loads 30 rows and the rest after a fling, and
 * that each sort or filter in the search filter brings the expected Ponder into view.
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

/** Ponders are browsed by pages of 30 and sorted by votes, by answers, or only one's own. */
@RunWith(RobolectricTestRunner.class)
public class PonderBrowseJobTest {

    @Test
    public void pondersArePagedAndSorted() throws Exception {
        Backend backend = TestApp.startBackend();
        Peer bob = Peer.register(backend, "bobq");
        Peer cy = Peer.register(backend, "cyq");
        String voted = bob.call("paradiseponder_addpost", "text", "Voted one?", "convoType", "t", "tags", "");
        String answered = bob.call("paradiseponder_addpost", "text", "Answered one?", "convoType", "t", "tags", "");
        // This adds thirty more, so with Ann's post there are 33 in all: one more than a full
        // page, with the two marked Ponders the oldest.
        for (int i = 3; i <= 32; i++) bob.call("paradiseponder_addpost", "text", "Ponder " + i + "?", "convoType", "t", "tags", "");
        cy.call("paradiseponder_vote", "pid", voted, "vote", "1");
        cy.call("paradiseponder_addcomment", "pid", answered, "text", "Yes", "convoType", "t");
        Phone phone = TestApp.registerNewUser("Ann", "annq", "secret99");
        // Ann's post goes to the backend with the token her UI registration stored, so it belongs
        // to her account without using the compose screen.
        Peer.of(backend, "annq", UserPrefs.getInstance().getToken()).call("paradiseponder_addpost", "text", "Ann asks?", "convoType", "t", "tags", "");
        run(phone, "tap Paradise", "tap ponders", "wait 2");
        assertEquals(30, rows(phone, R.id.pondersList));
        run(phone, "fling pondersList", "wait 2");
        // The fling loads the second page with the remaining three rows.
        assertEquals(33, rows(phone, R.id.pondersList));

        run(phone, "tap searchfilter", "tap Most votes", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Voted one?")); // the oldest, on the first page only when sorted
        run(phone, "tap searchfilter", "tap Most answers", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Answered one?"));
        run(phone, "tap searchfilter", "tap From me", "wait 2");
        assertEquals(1, rows(phone, R.id.pondersList));
        assertTrue(phone.screen(), phone.screen().contains("Ann asks?"));
    }
}
