/*
 * Takes a signed-in phone from the Social list into a friend chat and unfriends through the chat's
 * overflow popup. It then checks both sides: the backend refuses the friend's next message with
 * "Not friends", and the local ConversationStore no longer holds the chat.
 */
package co.ralvovel.ralvovel.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ConversationStore;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

/** The last "more" button of a friend chat unfriends: the stand-in drops the friendship, the chat goes. */
@RunWith(RobolectricTestRunner.class)
public class UnfriendJobTest {
    static Backend backend;

    /**
     * One backend is started for the whole class, and the test registers its own users on it.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void unfriendFromChatEndsFriendship() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Peer bob = Peer.register(backend, "bob");
        // Friendship needs a request from each side, and bob's message then gives the Social list
        // a row to tap.
        Peer.me(backend).befriend(bob);
        bob.call("convo_sendmessage", "tousername", "alice", "message", "Hi Alice");
        phone.act("tap Social");
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "BOB");

        phone.act("tap menu_more");
        // btnLast lies in a popup window outside the activity's views, so it is tapped through
        // Ui.tapInPopup and not phone.act.
        Ui.tapInPopup(phone, R.id.btnLast);
        phone.act("tap Yes");
        // Gives the unfriend call time to reach the backend before bob's message is tried.
        phone.waitNetwork(2);
        assertEquals("Not friends", bob.call("convo_sendmessage", "tousername", "alice", "message", "Still there?"));
        assertNull(ConversationStore.getInstance().getConversation("bob"));
    }
}
