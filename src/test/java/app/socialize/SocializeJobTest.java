/*
 * Drives the Social tab end to end under Robolectric: a backend started once for the class holds
 * two members who become mutual friends with a newly registered phone user and send her chats,
 * then a fresh phone run switches the feed filter, searches by name and opens a row. Members can
 * only be registered once the shared backend field is set. The pick helper reads the popup window
 * Robolectric recorded last, so it must run right after the filter tap that opens that popup.
 */
package app.socialize;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.ralvovel.ralvovel.ui.socialize.friends.Member;
import device.Phone;
import device.TestApp;

/** The Socialize tab from the app's start: a friend's chat shows in the feed, the filter and a search by name narrow it, a tap opens it. */
@RunWith(RobolectricTestRunner.class)
public class SocializeJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void feedFilterAndOpen() throws Exception {
        Member bob = Member.register(backend, "bob", "Bobby");
        Member carl = Member.register(backend, "carl", "Carl");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Member me = Member.me(backend);
        // Each member is befriended from both sides before sending, so each greeting arrives as a
        // friend's chat; one greeting is sent per member.
        for (Member m : new Member[]{bob, carl}) {
            me.call("user_friendrequest", "tousername", m.name);
            m.call("user_friendrequest", "tousername", "alice");
            m.call("convo_sendmessage", "tousername", "alice", "message", "Hi from " + m.name);
        }
        bob.call("convo_sendmessage", "tousername", "alice~1700000000000#alice", "message", "Guess who"); // a reply to her anonymous message
        bob.call("convo_sendmessage", "tousername", "alice~1700000000001#bob", "message", "Secret admirer"); // his own anonymous message
        // A new Phone replaces the one from registration, so the app comes up from its start with
        // all the chats already on the backend.
        phone = new Phone().start();
        run(phone, "wait 2", "tap Social");
        // The pulse filter is picked and its screen captured first, then the friends filter; the
        // assertions below compare both captures.
        pick(phone, co.ralvovel.ralvovel.R.id.social_pulse);
        String pulse = phone.screen();
        pick(phone, co.ralvovel.ralvovel.R.id.social_friends);
        String friends = phone.screen();
        // Neither friend's name may appear under the pulse filter.
        assertTrue(pulse, !pulse.contains("Bobby") && !pulse.contains("Carl"));
        // Four rows are expected: the two plain chats plus one row for each anonymous key bob
        // wrote to, one labelled with his name and one as a generic friend.
        assertTrue(friends, friends.contains("Name: Bobby") && friends.contains("Name: Carl") && friends.contains("Name: Bobby (Anonymous)") && friends.contains("Name: Friend (Anonymous)"));
        run(phone, "tap fab_search", "tap Search", "type search_term bob", "tap Search"); // matches the names shown, not the chats' keys
        String found = phone.screen();
        // The search for bob must keep both Bobby rows and drop the Friend (Anonymous) row and
        // Carl's row.
        assertTrue(found, found.contains("Name: Bobby") && found.contains("Name: Bobby (Anonymous)") && !found.contains("Friend (Anonymous)") && !found.contains("Carl"));
        Member.tapRow(phone, "Bobby");
        // Tapping the Bobby row must leave the friends chat screen on top, checked by the
        // activity's simple class name.
        assertEquals("ConvoViewFriendsActivity", phone.top().getClass().getSimpleName());
    }

    /** Opens the filter popup and taps one of its choices. */
    private static void pick(Phone phone, int id) throws Exception {
        phone.act("tap filter");
        // getLatestPopupWindow returns the popup most recently shown, which is the filter menu
        // only because the tap just before opened it.
        android.widget.PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        // settle lets the screen apply the chosen filter before the caller reads it.
        phone.settle();
    }
}
