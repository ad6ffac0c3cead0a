/*
 * Fills the backend through direct calls with 51 World posts and two friends-only posts from two
 * peers. Only one of those peers becomes the user's friend. The phone's paging and room switching
 * are then checked. The row counts follow from a page of 50 plus one extra cell.
 */
package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.rows;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.Peer;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P1: the World feed comes by pages of 50; the Friends room shows friends' posts only. */
@RunWith(RobolectricTestRunner.class)
public class PulseRoomsJobTest {

    @Test
    public void feedPagesAndRooms() throws Exception {
        Backend backend = TestApp.startBackend();
        Peer bob = Peer.register(backend, "bob8");
        Peer cy = Peer.register(backend, "cy8");
        // 51 posts is one more than a page, so the fling below must fetch a second page holding
        // the last one.
        for (int i = 1; i <= 51; i++) bob.call("pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "World post " + i, "convoType", "0");
        bob.call("pulse_addpost", "interest", "0", "scope", "1", "isSelf", "0", "text", "Just for my friends", "convoType", "0");
        cy.call("pulse_addpost", "interest", "0", "scope", "1", "isSelf", "0", "text", "Cy's friends only", "convoType", "0");
        Phone phone = TestApp.registerNewUser("Fay", "fay8", "secret99");
        Peer.me(backend).befriend(bob);
        run(phone, "tap Pulse", "wait 2");
        // 51 rows is one new-post cell plus 50 posts. After the fling, 52 means exactly one more
        // post arrived.
        assertEquals(51, rows(phone, R.id.postsList)); // the new-post cell and a page
        run(phone, "fling postsList", "wait 2");
        assertEquals(52, rows(phone, R.id.postsList));

        // Cy is never befriended, so the Friends room must show Bob's friends-only post and leave
        // Cy's out.
        run(phone, "tap pulse_scope", "tap Friends", "wait 2");
        String s = phone.screen();
        assertTrue(s, s.contains("Just for my friends") && s.contains("pulse_scope: Friends"));
        assertFalse(s, s.contains("Cy's friends only"));
    }
}
