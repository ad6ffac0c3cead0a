/*
 * Runs the push path end to end. Eve registers a push token through the messaging service and
 * posts, and Bob comments. The test polls the backend for the push due to that token and delivers
 * it to the phone as one string of key=value pairs. Tapping the bell's comment entry must open the
 * comments and clear the new-comment record.
 */
package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.settings.UserPrefs;
import co.ralvovel.ralvovel.services.RalvoVelMessagingService;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** P2: a comment on one's post is pushed, rings the Pulse bell and opens the comments, which clears it. */
@RunWith(RobolectricTestRunner.class)
public class PulseBellJobTest {

    @Test
    public void aCommentRingsTheBellAndOpensTheComments() throws Exception {
        TestApp.startBackend();
        // The string returned here is passed as the second argument of Bob's later calls.
        String bob = call("bob6", null, "account_register", "username", "bob6", "name", "Bob", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Eve", "eve6", "secret99");
        String token = "token-" + java.util.UUID.randomUUID(); // the push service's token, registered by the signed-in app
        Robolectric.buildService(RalvoVelMessagingService.class).create().get().onNewToken(token);
        run(phone, "tap Pulse", "wait 2", "tap What's on your mind? Tap to post", "type inputText Kites over the bay today", "tap BtnPost", "wait 2");
        // Offset 0 in scope 0 gives Eve's post first, and its pid addresses Bob's comment.
        String pid = new JSONArray(call("bob6", bob, "pulse_getposts", "scope", "0", "offset", "0")).getJSONObject(0).getString("pid");
        call("bob6", bob, "pulse_addcomment", "pid", pid, "text", "Saw them too", "convoType", "0");
        JSONObject due = new JSONArray(call("bob6", bob, "push_poll", "token", token)).getJSONObject(0);
        // Flattens the due push into key=value; pairs, the form phone.push takes.
        StringBuilder kv = new StringBuilder();
        for (Iterator<String> k = due.keys(); k.hasNext(); ) {
            String key = k.next();
            kv.append(key).append('=').append(due.getString(key)).append(';');
        }
        phone.push(kv.toString());
        // The entry is tapped by its shown text, the comment prefixed with its audience.
        run(phone, "wait 2", "tap bell", "tap •(World) Saw them too", "wait 2");
        assertEquals("PulseCommentsActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.screen(), phone.screen().contains("Saw them too"));
        assertEquals(0, UserPrefs.getInstance().getNewPulseCommentsDict().length()); // read, so the bell is clear
    }
}
