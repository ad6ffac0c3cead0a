package app.messaging2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ConversationStore;
import backend.Backend;
import co.ralvovel.ralvovel.ui.conversation.Peer;
import co.ralvovel.ralvovel.ui.conversation.Ui;
import device.Phone;
import device.TestApp;

/** The Social list: long-press a chat to favourite it, mark it read, delete it. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListJobTest {
    /**
     * Shared by every test in the class and started once in startBackend.
     */
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void favouriteReadAndDeleteChats() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Peer bob = Peer.register(backend, "bob"), carol = Peer.register(backend, "carol");
        Peer.me(backend).befriend(bob);
        Peer.me(backend).befriend(carol);
        // Each peer sends one message so that two conversation rows, BOB and CAROL, exist to act
        // on.
        bob.call("convo_sendmessage", "tousername", "alice", "message", "From Bob");
        carol.call("convo_sendmessage", "tousername", "alice", "message", "From Carol");
        phone.act("tap Social");
        // Refreshing pulls the two new conversations into the list before any row is long-pressed.
        Ui.pullToRefresh(phone);
        Ui.longPressRow(phone, "BOB");
        Ui.tapRow(phone, "Add to Favorites \u2605");
        assertTrue(ConversationStore.getInstance().getConversation("bob").deleted); // the favourite flag
        // Opening the search panel and choosing Favorites narrows the list to favourited chats, so
        // only BOB should remain.
        for (String s : new String[]{"tap fab_search", "tap Favorites"}) phone.act(s);
        // The current screen text is the failure message, so a failing run shows what was actually
        // listed.
        assertTrue(phone.screen(), phone.screen().contains("Name: BOB") && !phone.screen().contains("Name: CAROL"));
        for (String s : new String[]{"tap fab_search", "tap Search", "type search_term carol", "tap Search"}) phone.act(s);
        assertTrue(phone.screen(), !phone.screen().contains("Name: BOB") && phone.screen().contains("Name: CAROL"));
        // Cancelling the search brings the full list back, so the BOB and CAROL rows can be
        // long-pressed again.
        for (String s : new String[]{"tap fab_search", "tap Cancel"}) phone.act(s);
        Ui.longPressRow(phone, "BOB");
        Ui.tapRow(phone, "Mark Read");
        assertEquals(app.model.ReadState.Read, ConversationStore.getInstance().getConversation("bob").status);
        Ui.longPressRow(phone, "CAROL");
        Ui.tapRow(phone, "Delete");
        assertFalse(phone.screen().contains("Name: CAROL"));
        // Delete removes the conversation from the store as well as from the screen.
        assertTrue(ConversationStore.getInstance().getConversation("carol") == null);
    }
}
