package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.Iterator;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.services.RalvoVelMessagingService;
import device.Phone;
import device.TestApp;

/** The Paradise bell from the app's start: a second user's comment on one's Tip is pushed, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class BellJobTest {
    /**
     * Started once for the class and shared by its tests.
     */
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void aCommentOnOnesTipRingsTheBellAndOpensTheComments() throws Exception {
        Peer bob = Peer.register(backend, "bobb");
        Phone phone = TestApp.registerNewUser("Ann", "annb", "secret99");
        // the push service hands the signed-in app a token; the app registers it with the stand-in
        String token = "token-" + java.util.UUID.randomUUID();
        Robolectric.buildService(RalvoVelMessagingService.class).create().get().onNewToken(token);
        run(phone, "tap Paradise", "tap tips", "wait 2", "tap menu_compost", "type inputText Read before bed", "tap BtnPost", "wait 2", "back");
        // The first entry of the peer's Tips list is taken as the Tip just posted through the UI.
        String pid = new JSONArray(bob.call("paradisetips_getposts", "offset", "0")).getJSONObject(0).getString("pid");
        bob.call("paradisetips_addcomment", "pid", pid, "text", "Paper books help", "convoType", "convomessage");
        // The peer's comment must leave exactly one push waiting for the token.
        assertEquals(1, deliver(phone, bob, token));
        run(phone, "wait 2", "tap bell");
        // The bell opens as a popup window, found as the latest one the application shows.
        PopupWindow bell = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = bell.getContentView().findViewById(R.id.notificationsTable);
        assertEquals(1, list.getCount());
        // Clicking the single entry at position 0 should open the commented Tip's comments screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(phone, "wait 2");
        assertEquals("TipsCommentsActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.screen(), phone.screen().contains("Paper books help"));

        // A new Tip, Ponder and Mixer card of another user badge their sections; opening one clears its badge.
        bob.call("paradisetips_addpost", "text", "Walk after lunch", "convoType", "convomessage", "tags", "");
        bob.call("paradiseponder_addpost", "text", "Cats or dogs?", "convoType", "convomessage", "tags", "", "interest", "0");
        bob.call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Ask me about books");
        // One push is expected for each of the three new items.
        assertEquals(3, deliver(phone, bob, token));
        run(phone, "back", "back", "wait 1");
        // Going back twice lands on the Paradise screen, where all three section badges must be
        // visible.
        for (int badge : new int[]{R.id.tips_badge, R.id.ponders_badge, R.id.mixer_badge})
            assertEquals(View.VISIBLE, phone.top().findViewById(badge).getVisibility());
        run(phone, "tap tips", "wait 2", "back");
        // Opening Tips clears the Tips badge, while the Ponders badge, not opened, stays visible.
        assertEquals(View.GONE, phone.top().findViewById(R.id.tips_badge).getVisibility());
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.ponders_badge).getVisibility());
    }

    /** Hands the app the pushes the stand-in holds for its token, as the push service does; returns how many. */
    private static int deliver(Phone phone, Peer peer, String token) throws Exception {
        // push_poll returns a JSON array of the pushes held for this token. It can be empty, in
        // which case nothing is delivered and 0 is returned.
        JSONArray due = new JSONArray(peer.call("push_poll", "token", token));
        for (int i = 0; i < due.length(); i++) {
            StringBuilder kv = new StringBuilder();
            for (Iterator<String> k = due.getJSONObject(i).keys(); k.hasNext(); ) {
                String key = k.next();
                // Each push object is flattened to "key=value;" pairs in the order its keys are
                // iterated. For example, fields a=1 and b=2 become "a=1;b=2;".
                kv.append(key).append('=').append(due.getJSONObject(i).getString(key)).append(';');
            }
            phone.push(kv.toString());
        }
        return due.length();
    }
}
