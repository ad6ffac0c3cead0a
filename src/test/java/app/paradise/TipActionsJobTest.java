/*
 * Bob posts one Tip over HTTP against a class-wide backend. Ann, registered through the UI, likes,
 * saves, comments on, reports and shares it. Each action is checked where it lands: on Bob's side
 * of the backend, in the local favorites store, on screen, in a toast, or in the intent the phone
 * handed off.
 */
package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.cache.DataStore;
import backend.Backend;
import device.Phone;
import device.TestApp;

/** A second user's Tip liked, saved, commented, reported and shared from the app's start; its author sees it. */
@RunWith(RobolectricTestRunner.class)
public class TipActionsJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void aTipIsLikedSavedAndCommented() throws Exception {
        Peer bob = Peer.register(backend, "bobl");
        String pid = bob.call("paradisetips_addpost", "text", "Stretch every hour", "convoType", "t", "tags", "");
        Phone phone = TestApp.registerNewUser("Ann", "annl", "secret99");
        run(phone, "tap Paradise", "tap tips", "wait 2", "tap likeBtn", "wait 2");
        JSONArray seen = new JSONArray(bob.call("paradisetips_getposts", "offset", "0"));
        // Only Ann liked it, so Bob sees a like count of one.
        assertEquals(1, seen.getJSONObject(0).getInt("like"));
        assertTrue(phone.screen(), phone.screen().contains("likeCount: 1"));
        run(phone, "tap saveBtn");
        // The save is checked in the local DataStore, whose first favorite carries the id that
        // Bob's post call returned.
        assertEquals(pid, DataStore.getInstance().getFavoriteTips().get(0).postId);
        run(phone, "tap commentBtn", "wait 2", "type inputText So true", "tap btnSend", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("So true"));
        JSONArray comments = new JSONArray(bob.call("paradisetips_getcomments", "pid", pid, "offset", "0"));
        assertEquals("So true", comments.getJSONObject(0).getString("txt"));
        // The comment is stored under Ann's username.
        assertEquals("annl", comments.getJSONObject(0).getString("u"));
        run(phone, "back", "spinner spinnerMore Report", "tap radSpam", "tap Report", "wait 2");
        assertEquals("Tip Reported", ShadowToast.getTextOfLatestToast());
        run(phone, "spinner spinnerMore Share", "wait 1");
        // Share leaves the app through a chooser intent, which the test phone captures in leftApp.
        assertEquals(android.content.Intent.ACTION_CHOOSER, phone.leftApp.getAction());
        assertTrue(bob.call("adminsocialreports"), bob.call("adminsocialreports").contains("\"text\":\"Stretch every hour\""));
    }
}
