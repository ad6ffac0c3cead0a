/*
 * Checks the friend chat screen when it is built straight from its intent rather than reached
 * through the app's start. Text typed and sent through the Send button must become the
 * ConversationStore conversation's last message and clear the input. A room disconnect sent
 * through ListenerHub must then make the open screen finish. The main looper is drained after each
 * action so that work posted to it runs before the assertions read the result.
 */
package co.ralvovel.ralvovel.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import co.ralvovel.ralvovel.R;

import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.data.Conversation;
import app.model.MessageType;

/** Friend chat: a typed text is stored as sent, and the room callbacks reach the open screen. */
@RunWith(RobolectricTestRunner.class)
public class ConvoViewFriendsActivityTest {

    @Test
    public void sendingTextStoresItAndRemovedConversationClosesTheScreen() {
        Intent intent = ConvoViewFriendsActivity.createIntent(RuntimeEnvironment.getApplication(),
                "bob", MessageType.FriendNormalMessage, false);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up by id.
        ConvoViewFriendsActivity activity = Robolectric.buildActivity(ConvoViewFriendsActivity.class, intent).setup().get();

        ((EditText) activity.findViewById(R.id.inputText)).setText("hello there");
        activity.findViewById(R.id.btnSend).performClick();
        // Sending may post its work to the main looper, so idling runs that work before the store
        // is read.
        ShadowLooper.idleMainLooper();

        Conversation convo = ConversationStore.getInstance().getConversation("bob");
        // The comparison uses trim(), so only the typed words must match and not any spacing
        // stored around them.
        assertEquals("hello there", convo.lastMessage().text.trim());
        assertEquals("", ((EditText) activity.findViewById(R.id.inputText)).getText().toString());

        // the store tells the open room that its conversation is gone
        assertFalse(activity.isFinishing());
        ListenerHub.roomDisconnect();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
