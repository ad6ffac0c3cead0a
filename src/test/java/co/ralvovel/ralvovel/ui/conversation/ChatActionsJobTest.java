/*
 * Exercises a friend chat in two tests. One recreates a host activity around the reaction dialog
 * and checks that a tap on its first icon still reaches the listener. The other, against a backend
 * started once for the class, goes through copying, reacting, receiving a friend's reaction,
 * searching, deleting and reporting, each step relying on the messages the earlier ones left. The
 * message helper finds a message in the stored conversation by trimmed text and returns null when
 * none matches.
 */
package co.ralvovel.ralvovel.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.data.ChatMessage;
import app.data.Conversation;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.react.ConvoReactDialog;
import device.Phone;
import device.TestApp;

/** In a friend chat: react to, copy and delete messages; the friend's reaction arrives; search the chat (all hits on one screen; no hits say so); report it; the friend's avatar is small. */
@RunWith(RobolectricTestRunner.class)
public class ChatActionsJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    /** The reaction dialog lays out its icons and, recreated by a rotation, still hands a tap to its listener. */
    @Test
    public void theReactionDialogKeepsItsListenerWhenRecreated() {
        // A one-element array lets the lambda count taps, since a lambda can only capture
        // effectively final locals.
        int[] taps = {0};
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        controller.setup();
        new ConvoReactDialog(v -> taps[0]++).show(controller.get().getSupportFragmentManager(), "react");
        ShadowLooper.idleMainLooper();
        // Recreation rebuilds the dialog from saved state, so the tap below counts only if the new
        // instance has a listener again.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        ConvoReactDialog dialog = (ConvoReactDialog) controller.get().getSupportFragmentManager().findFragmentByTag("react");
        RecyclerView list = dialog.getDialog().findViewById(R.id.reactList);
        // The first child is the first reaction icon; one click must raise the count to exactly
        // one.
        list.getChildAt(0).performClick();
        assertEquals(1, taps[0]);
    }

    @Test
    public void reactCopyDeleteSearchAndReport() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Peer bob = Peer.register(backend, "bob");
        Peer.me(backend).befriend(bob);
        bob.call("convo_sendmessage", "tousername", "alice", "message", "Hi Alice");
        // The short pause keeps the two sends 20 ms apart, so the second has a later time.
        Thread.sleep(20);
        bob.call("convo_sendmessage", "tousername", "alice", "message", "Bye now");
        phone.act("tap Social");
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "BOB");
        Conversation convo = ConversationStore.getInstance().getConversation("bob");
        assertEquals(convo.messages.toString(), 2, convo.messages.size());
        // The avatar height must equal 40 dp in pixels within one pixel, for example 80 px at
        // density 2.
        assertEquals(40 * phone.top().getResources().getDisplayMetrics().density, phone.find("profileImage").getHeight(), 1); // a small avatar, not its picture's size

        phone.act("longpress Hi Alice");
        Ui.tapRow(phone, "Copy");
        ClipboardManager clip = (ClipboardManager) phone.top().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi Alice", clip.getPrimaryClip().getItemAt(0).getText().toString());

        phone.act("longpress Hi Alice");
        Ui.tapRow(phone, "\uD83D\uDC4D");
        phone.waitNetwork(1);
        assertEquals(10, message("Hi Alice").reaction); // kept: the stand-in took it // kept: the stand-in took it

        phone.act("type inputText See you soon");
        phone.act("tap btnSend");
        phone.waitNetwork(1);
        // Bob's sync keeps his chat with the phone user under m:1:alice; the entry at index 1 is
        // taken as the message as his copy holds it.
        String got = new JSONObject(bob.call("account_sync")).getJSONObject("m").getJSONArray("m:1:alice").getString(1); // as Bob's phone has it
        // The message is named by the SHA-256 hex of that text, and the reaction code 20 is sent
        // for it.
        bob.call("convo_msgreact", "threadid", "alice", "msgHash", ContactCache.sha256Hex(got), "react", "20");
        phone.act("back");
        // Leaving the chat and refreshing the list pulls the friend's reaction in before the chat
        // is reopened.
        Ui.pullToRefresh(phone);
        Ui.tapRow(phone, "BOB");
        assertEquals(20, message("See you soon").reaction); // Bob's reaction reached her message

        phone.act("tap menu_more");
        Ui.tapInPopup(phone, R.id.btnSearch);
        // The single letter E must match all three messages, Hi Alice, Bye now and See you soon,
        // each of which holds a lowercase e.
        phone.act("type searchTxt E");
        ((EditText) phone.find("searchTxt")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
        String hits = phone.screen(); // all three hits on one screen, as written
        // Each row's text ends with a newline in the screen dump, so matching text plus newline
        // shows the whole message as a hit.
        assertTrue(hits, hits.contains("convoText: Hi Alice\n") && hits.contains("convoText: Bye now\n") && hits.contains("convoText: See you soon\n"));
        phone.act("type searchTxt zebra");
        ((EditText) phone.find("searchTxt")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.settle();
        // With zero hits the empty view must read No results.
        assertEquals("No results", ((TextView) phone.find("empty_view")).getText().toString());
        phone.act("back");

        phone.act("longpress Bye now");
        Ui.tapRow(phone, "Delete");
        // Deleting one of the three messages leaves two in the store.
        assertEquals(2, ConversationStore.getInstance().getConversation("bob").messages.size());

        phone.act("tap menu_more");
        Ui.tapInPopup(phone, R.id.btnReport);
        phone.act("tap radSpam");
        phone.act("tap Report");
        phone.waitNetwork(2);
        // Sending the report closes the chat and leaves the main screen on top.
        assertEquals("MainActivity", phone.top().getClass().getSimpleName());
        assertEquals("[]", bob.call("adminsocialreports")); // under 120 points a report stays on the phone
        // The reported conversation is removed from the store.
        assertTrue(ConversationStore.getInstance().getConversation("bob") == null);
    }

    static ChatMessage message(String text) {
        // Stored text is trimmed before comparing, and the first match is returned.
        for (ChatMessage m : ConversationStore.getInstance().getConversation("bob").messages) if (m.text.trim().equals(text)) return m;
        return null;
    }
}
