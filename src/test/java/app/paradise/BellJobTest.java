package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        String pid = new JSONArray(bob.call("paradisetips_getposts", "offset", "0")).getJSONObject(0).getString("pid");
        bob.call("paradisetips_addcomment", "pid", pid, "text", "Paper books help", "convoType", "convomessage");
        JSONArray due = new JSONArray(bob.call("push_poll", "token", token));
        assertEquals(1, due.length());
        StringBuilder kv = new StringBuilder();
        for (Iterator<String> k = due.getJSONObject(0).keys(); k.hasNext(); ) {
            String key = k.next();
            kv.append(key).append('=').append(due.getJSONObject(0).getString(key)).append(';');
        }
        phone.push(kv.toString());
        run(phone, "wait 2", "tap bell");
        PopupWindow bell = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = bell.getContentView().findViewById(R.id.notificationsTable);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(phone, "wait 2");
        assertEquals("TipsCommentsActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.screen(), phone.screen().contains("Paper books help"));
    }
}
