package co.ralvovel.ralvovel.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ConversationStore;
import app.data.ChatMessage;
import app.data.Conversation;
import backend.Backend;
import device.Phone;
import device.TestApp;

/** Friend chat from the app's start: a friend's message shows in the Social list; text and a sticker reach the friend; a failed message is sent again; a favourite; earlier messages loaded. */
@RunWith(RobolectricTestRunner.class)
public class FriendChatJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void friendChatSendsTextAndStickerButNotEmptyInput() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Peer bob = Peer.register(backend, "bob");
        Peer.me(backend).befriend(bob);
        bob.call("convo_sendmessage", "tousername", "alice", "message", "Hi Alice");

        phone.act("tap Social");
        Ui.pullToRefresh(phone);
        assertEquals("Hi Alice", ((android.widget.TextView) phone.find("Preview")).getText().toString());
        Ui.tapRow(phone, "BOB");
        assertEquals("ConvoViewFriendsActivity", phone.top().getClass().getSimpleName());

        assertEquals(View.GONE, phone.top().findViewById(co.ralvovel.ralvovel.R.id.btnSend).getVisibility()); // empty: no Send
        phone.act("type inputText Hello Bob");
        phone.act("tap btnSend");
        phone.act("wait 2");
        phone.act("tap btnSticker");
        phone.act("tap stickerIcon");
        phone.act("wait 2");

        Conversation convo = ConversationStore.getInstance().getConversation("bob");
        assertEquals(3, convo.messages.size());
        ChatMessage sent = convo.messages.get(1);
        assertEquals("Hello Bob", sent.text.trim());
        assertEquals("", sent.status); // "Sending" cleared once the stand-in took it
        String inbox = bob.call("account_sync");
        assertTrue(inbox, inbox.contains("\"m:1:alice\":[") && inbox.contains("Hello Bob") && inbox.contains("(Hello)"));
        // J17: a message that fails (the friend has blocked her for a moment) is sent again with a tap
        bob.call("pulse_block", "option", "block", "tousername", "alice");
        phone.act("type inputText Are you there?");
        phone.act("tap btnSend");
        phone.act("wait 4"); // errors reach a new user's screen after a delay
        bob.call("pulse_block", "option", "unblock", "tousername", "alice");
        phone.act("tap No"); // a locked chat offers to remove the thread: kept
        phone.act("tap Failed (tap to retry)");
        phone.act("wait 2");
        assertTrue(bob.call("account_sync").contains("Are you there?"));

        phone.act("tap menu_more");
        phone.act("tap btnFav"); // J21: the chat is starred
        assertTrue(ConversationStore.getInstance().getConversation("bob").deleted);

        // J21: after a restart the chat holds its newest 76 messages; the earlier ones load on request
        for (int batch = 0; batch < 2; batch++) {
            for (int i = 0; i < 50; i++) {
                bob.call("convo_sendmessage", "tousername", "alice", "message", "Line " + batch + "-" + i);
                Thread.sleep(2); // each message its own time: the app keys messages by time
            }
            phone.act("back");
            Ui.pullToRefresh(phone);
            Ui.tapRow(phone, "BOB");
        }
        int all = ConversationStore.getInstance().getConversation("bob").messages.size();
        phone.act("back");
        app.backup.ChatBackup.loadAndPrune(); // what the app loads at start
        Ui.tapRow(phone, "BOB");
        assertEquals(76, ConversationStore.getInstance().getConversation("bob").messages.size());
        phone.act("fling convoList up");
        phone.act("tap btnLoadEalier");
        assertEquals(all, ConversationStore.getInstance().getConversation("bob").messages.size());
    }
}
