/*
 * Runs a push round trip against a backend shared by the class: a new user befriends a peer, the
 * messaging service is handed a fresh token, and the peer's message is read from the backend's
 * push queue and fed to the phone as key=value pairs. The test then checks the stored conversation
 * and the single notification, replies through the notification's first action by running the
 * reply service directly, and finally launches the notification's content intent to open the chat.
 */
package co.ralvovel.ralvovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.cache.ConversationStore;
import backend.Backend;
import co.ralvovel.ralvovel.ui.conversation.Peer;
import device.Phone;
import device.TestApp;

/** A friend's message arrives as a push: the notification opens the chat, and a reply from it reaches the friend. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void pushedMessageOpensChatAndReplyFromNotificationReachesSender() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Peer bob = Peer.register(backend, "bob");
        Peer.me(backend).befriend(bob);
        // the push service hands the signed-in app a new token; the app registers it with the stand-in
        String token = "token-" + java.util.UUID.randomUUID();
        Robolectric.buildService(RalvoVelMessagingService.class).create().get().onNewToken(token);
        // The wait gives the token registration time to reach the backend before any message is
        // sent.
        phone.waitNetwork(2);
        bob.call("convo_sendmessage", "tousername", "alice", "message", "Are you there?");
        // push_poll returns a JSON array of the pushes due for the token; exactly one is expected,
        // for the one message.
        org.json.JSONArray due = new org.json.JSONArray(bob.call("push_poll", "token", token));
        assertEquals(1, due.length());
        StringBuilder kv = new StringBuilder();
        // Each field of the push is flattened as key=value; into the single string that phone.push
        // takes.
        for (java.util.Iterator<String> k = due.getJSONObject(0).keys(); k.hasNext(); ) {
            String key = k.next();
            kv.append(key).append('=').append(due.getJSONObject(0).getString(key)).append(';');
        }
        phone.push(kv.toString());
        phone.waitNetwork(2);

        assertEquals("Are you there?", ConversationStore.getInstance().getConversation("bob").lastMessage().text.trim());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Exactly one notification must be posted for the one pushed message.
        assertEquals(1, shown.size());
        Notification n = shown.get(0);

        // reply from the notification
        Notification.Action reply = n.actions[0];
        // getSavedIntent gives the intent wrapped by the action's PendingIntent, which is then
        // filled in as the system would after typing.
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("key_text_reply", "Yes, here");
        // addResultsToIntent attaches the bundle to the intent under the remote input's key, as
        // Android does for an inline reply.
        RemoteInput.addResultsToIntent(new RemoteInput[]{new RemoteInput.Builder("key_text_reply").build()}, replyIntent, typed);
        // The service is created and given the intent directly, so the reply is handled on the
        // test thread before the wait.
        Robolectric.buildIntentService(ReplyReceiverService.class, replyIntent).create().handleIntent();
        phone.waitNetwork(2);
        String inbox = bob.call("account_sync");
        // The peer's sync output must contain the reply text, so the reply reached the backend.
        assertTrue(inbox, inbox.contains("Yes, here"));

        // tap the notification
        List<Intent> opened = shadowOf(n.contentIntent).getSavedIntents() == null ? null : java.util.Arrays.asList(shadowOf(n.contentIntent).getSavedIntents());
        // The last saved intent is the one a tap delivers, so the list's final entry is launched.
        phone.launch(opened.get(opened.size() - 1));
        phone.settle();
        assertEquals("ConvoViewFriendsActivity", phone.top().getClass().getSimpleName());
    }
}
