/*
 * Runs Ann's Tips job from her UI registration against a class-wide backend, with Bob reading over
 * HTTP what reaches the server. She posts two tips, finds one by tag, edits it and deletes it, and
 * the tag link in the other tip leads back into search.
 */
package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import device.Phone;
import device.TestApp;

/** Paradise from the app's start: the hub with hearts; Tips written (an empty one refused), found by tag, edited and deleted; a second user sees them. */
@RunWith(RobolectricTestRunner.class)
public class TipsJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void hubShowsHeartsAndAWrittenTipReachesASecondUser() throws Exception {
        Peer bob = Peer.register(backend, "bobt");
        Phone phone = TestApp.registerNewUser("Ann", "annt", "secret99");
        run(phone, "tap Paradise", "wait 2");
        // This is the heart count of a freshly registered account.
        assertTrue(phone.screen(), phone.screen().contains("heartCount: 3"));
        run(phone, "tap tips", "wait 2", "tap menu_compost", "tap BtnPost");
        assertEquals("TipsNewPostActivity", phone.top().getClass().getSimpleName()); // an empty tip is not sent
        run(phone, "type inputText Drink water daily #health", "tap BtnPost", "wait 2",
                "tap menu_compost", "type inputText Sleep early #rest", "tap BtnPost", "wait 2");
        String s = phone.screen();
        assertTrue(s, s.contains("Drink water daily #health") && s.contains("Sleep early #rest"));
        JSONArray seen = new JSONArray(bob.call("paradisetips_getposts", "offset", "0"));
        assertEquals(2, seen.length());
        // Bob's list is newest first, so the later of the two tips heads it.
        assertEquals("Sleep early #rest", seen.getJSONObject(0).getString("txt"));
        run(phone, "tap searchTxt", "wait 2", "tap rest", "wait 2");
        s = phone.screen();
        // Searching for 'rest' keeps only the tip that carries #rest.
        assertTrue(s, s.contains("Sleep early #rest") && !s.contains("Drink water daily"));
        run(phone, "tap searchorcancel", "wait 2"); // the tips written into the empty list are back
        s = phone.screen();
        assertTrue(s, s.contains("Sleep early #rest") && s.contains("Drink water daily #health"));
        run(phone, "spinner spinnerMore Edit", "type inputText Sleep by ten #rest", "tap Update", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Sleep by ten #rest"));
        run(phone, "back", "tap tips", "wait 2", "spinner spinnerMore Delete", "tap Yes", "wait 2");
        assertFalse(phone.screen(), phone.screen().contains("Sleep by ten"));
        seen = new JSONArray(bob.call("paradisetips_getposts", "offset", "0"));
        // The delete reached the server: Bob sees one tip, the older one.
        assertEquals(1, seen.length());
        assertEquals("Drink water daily #health", seen.getJSONObject(0).getString("txt"));
        run(phone, "link #health", "wait 2"); // the linked tag in the post searches through the tags provider
        // The search field is filled with the tag without its '#'.
        assertTrue(phone.screen(), phone.screen().contains("searchTxt: [health]"));
    }
}
