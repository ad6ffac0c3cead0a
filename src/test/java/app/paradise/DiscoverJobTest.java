/*
 * Drives the mixer job end to end against one backend shared by the class. Two peers post cards
 * and talk on Bob's over HTTP; then Ann, registered through the UI, browses the cards, filters
 * them by #chess and writes her own. Her first save stops for a profile photo, which the test sets
 * directly on the current contact before saving again. Later peer messages on her card must appear
 * in the figures of her re-saved card, and Bob's search by tag must return it.
 */
package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ContactCache;
import backend.Backend;
import device.Phone;
import device.TestApp;

/** Mixers from the app's start: other users' cards, found by a trending #tag; one's own card (a photo needed) reaches them and keeps its figures when saved again. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once in @BeforeClass, so usernames registered here must not clash with those of
        // any other test method added to this class.
        backend = TestApp.startBackend();
    }

    @Test
    public void mixerCardsAreBrowsedAndSearchedByTag() throws Exception {
        Peer bob = Peer.register(backend, "bobm");
        bob.call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Up for #chess tonight");
        Peer cy = Peer.register(backend, "cym");
        cy.call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Love #hiking trips");
        cy.call("convo_sendmessage", "tousername", "bobm!1000000000001_0", "message", "Any openings?"); // Cy asks on Bob's card and thanks him
        cy.call("convo_thankyou", "threadid", "bobm!1000000000001_0", "message", "(Thank You)");
        Phone phone = TestApp.registerNewUser("Ann", "annm", "secret99");
        run(phone, "tap Paradise", "tap mixers", "wait 2");
        String s = phone.screen();
        assertTrue(s, s.contains("Up for #chess tonight") && s.contains("Love #hiking trips"));
        // Cy's thanks give Bob's card 1/1, while Cy's card has no requests and still shows 100%
        // over 0/0; the (1/0) check catches one card's figures showing on another.
        assertTrue(s, s.contains("Helped 100% (1/1)") && s.contains("Helped 100% (0/0)") && !s.contains("(1/0)")); // each card's own figures
        run(phone, "tap searchTxt", "wait 2", "tap #chess", "wait 2");
        s = phone.screen();
        assertEquals("DiscoverActivity", phone.top().getClass().getSimpleName());
        assertTrue(s, s.contains("Up for #chess tonight"));
        assertFalse(s, s.contains("Love #hiking trips"));
        run(phone, "tap menu_addedit", "tap switch_mixer", "type mixerInputText Tea and #chess", "menu menu_save");
        // Saving without an image stops at this prompt, and the card is not saved.
        assertTrue(phone.screen(), phone.screen().contains("No profile image"));
        // the photo the profile screens would set
        ContactCache.getInstance().getCurrentContact().image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Cancel dismisses the photo prompt; the second save now passes the image check and
        // returns to the list, where her card is marked as her own.
        run(phone, "tap Cancel", "menu menu_save", "wait 2");
        assertEquals("DiscoverActivity", phone.top().getClass().getSimpleName());
        assertTrue(phone.screen(), phone.screen().contains("⋆Me⋆") && phone.screen().contains("Tea and #chess"));
        run(phone, "tap menu_addedit");
        assertTrue(phone.screen(), phone.screen().contains("mixerInputText: [Tea and #chess]")); // the saved card reopens with its message
        run(phone, "back");
        bob.call("convo_sendmessage", "tousername", "annm!1000000000002_0", "message", "Chess club?"); // two ask on her card, Cy thanks her
        cy.call("convo_sendmessage", "tousername", "annm!1000000000002_0", "message", "Openings?");
        cy.call("convo_thankyou", "threadid", "annm!1000000000002_0", "message", "(Thank You)");
        run(phone, "back", "tap mixers", "wait 2", "tap menu_addedit", "type mixerInputText Tea and #chess at noon", "menu menu_save", "wait 2");
        // Bob and Cy both asked but only Cy thanked, so 1 of 2 gives 50%, and the figures carry
        // over after the edit.
        assertTrue(phone.screen(), phone.screen().contains("Tea and #chess at noon") && phone.screen().contains("Helped 50% (1/2)")); // saved, with its figures
        // Bob's tag search finds his own card and Ann's edited one but not Cy's #hiking card,
        // hence two.
        JSONArray cards = new JSONArray(bob.call("discover_getusers", "entry", "0", "region", "#chess", "offset", "0"));
        assertEquals(2, cards.length());
        assertTrue(cards.toString(), cards.toString().contains("\"txt\":\"Tea and #chess at noon\""));
    }
}
