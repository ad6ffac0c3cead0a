package co.ralvovel.ralvovel.ui.conversation;

import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J7, J8, J24: a private message to a pulse post's author opens "In reference to" the post; a nearby user's chat
 * is answered; a message from a Mixer card reaches its owner, who is then thanked.
 */
@RunWith(RobolectricTestRunner.class)
public class PostChatJobTest {

    @Test
    public void messageToAPostersAuthorQuotesThePost() throws Exception {
        Backend backend = TestApp.startBackend();
        Peer bob = Peer.register(backend, "bobp");
        bob.call("pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "Lost keys near the station", "convoType", "0");
        Phone phone = TestApp.registerNewUser("Alice", "alicep", "secret99");
        run(phone, "tap Pulse", "wait 2");
        View v = phone.find("Lost keys near the station");
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.findViewById(R.id.profileImage).performClick();
        run(phone, "wait 1", "tap privateMessage", "wait 1");
        assertEquals("ConvoViewSocialActivity", phone.top().getClass().getSimpleName());
        run(phone, "type inputText I found them", "tap btnSend", "wait 2");
        String inbox = bob.call("account_sync");
        assertTrue(inbox, inbox.contains("In reference to Pulse post: \\\"Lost keys near the station\\\"") && inbox.contains("I found them"));

        // a nearby user's message opens its own kind of chat, and the answer reaches him
        bob.call("convo_sendmessage", "tousername", "alicep?1", "message", "Hi from across the street");
        run(phone, "back", "tap Social");
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "Hi from across the street");
        assertEquals("ConvoViewSocialActivity", phone.top().getClass().getSimpleName());
        run(phone, "type inputText Hello neighbour", "tap btnSend", "wait 2");
        assertTrue(bob.call("account_sync").contains("Hello neighbour"));

        // J8: a message from a Mixer card reaches its owner
        Peer cy = Peer.register(backend, "cyp");
        cy.call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Ask me about #gardens");
        run(phone, "back", "tap Paradise", "tap mixers", "wait 2", "tap discoverChat", "wait 1");
        assertEquals("ConvoViewDiscoverActivity", phone.top().getClass().getSimpleName());
        run(phone, "tap Myself");
        assertTrue(phone.screen(), phone.screen().contains("No profile image")); // Myself needs a photo
        run(phone, "tap Cancel", "tap Anonymous", "type inputText How do I grow tomatoes?", "tap btnSend", "wait 2");
        inbox = cy.call("account_sync");
        assertTrue(inbox, inbox.contains("How do I grow tomatoes?"));
        run(phone, "menu menu_heartyou", "wait 2"); // J24: the helper is thanked
        assertEquals("{thanks=1}", backend.userField("cyp", "items"));
    }
}
