package co.ralvovel.ralvovel.ui.profile;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.socialize.friends.Member;
import device.Phone;
import device.TestApp;

/**
 * Profiles from the app's start: the own profile with the questions answered, an edit refused for an empty name, a saved bio and
 * gender (which then locks), a cropped photo that reaches the server and is deleted, and another user's profile with its stats.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    private static String text(Phone phone, String id) {
        return ((TextView) phone.find(id)).getText().toString();
    }

    @Test
    public void viewAndEditOwnProfileThenAnothers() throws Exception {
        Member bob = Member.register(backend, "bob", "Bobby");
        bob.call("account_updatebio", "name", "Bobby", "aboutme", "Plays chess", "age", "2", "gender", "1", "location", "0", "astro", "0", "trait", "");
        Member cy = Member.register(backend, "cyp", "Cy");
        cy.call("convo_sendmessage", "tousername", ":1700000000000", "message", "Which film made you cry the most?", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        String qid = new JSONArray(bob.call("question_get", "interests", "0,1,2,3,4,5", "count", "3")).getJSONObject(0).getString("id");
        bob.call("convo_sendmessage", "tousername", qid, "message", "Up, the first ten minutes"); // Bob answers it in its chat
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        run(phone, "tap Answer", "tap btnGetQuestion", "wait 3", "tap answerit", "wait 2", "type inputText Titanic, of course", "tap btnSend", "wait 2",
                "back", "back", "tap Social", "pull", "wait 2", "tap More");
        assertEquals("Free User", text(phone, "subscriber"));
        run(phone, "tap btnProfile");
        assertEquals("Alice Normal", text(phone, "textViewName") + " " + ((TextView) phone.top().findViewById(R.id.membership)).getText());
        assertEquals("1", text(phone, "helpedCount")); // the sync's count of her answers, and her points' level
        assertEquals("✓✓", text(phone, "reputation"));

        run(phone, "menu menu_profile_edit", "type displaynameInput  ", "menu menu_profile_save");
        assertEquals(phone.top().getString(R.string.errordisplayname), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        run(phone, "type displaynameInput Alice B", "type aboutmeInput I like hiking", "tap Female", "menu menu_profile_save", "tap Yes, Confirm");
        assertEquals("I like hiking", text(phone, "aboutme"));
        assertEquals("Female", text(phone, "gender"));
        JSONObject info = new JSONObject(bob.call("user_getinfo", "tousername", "alice"));
        assertEquals("Alice B", info.getString("n"));
        assertEquals("I like hiking", info.getString("am"));

        run(phone, "menu menu_profile_edit", "tap Above 20s", "menu menu_profile_save");
        assertEquals(phone.top().getString(R.string.genderagetoomuch), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A photo picked from the gallery goes through the cropper and is uploaded.
        TestApp.allowMedia();
        String before = bob.call("images/alice.png");
        run(phone, "tap changePhoto");
        Member.tapRow(phone, "Choose Photos");
        ((ProfileEditActivity) phone.top()).onActivityResult(11, Activity.RESULT_OK, new Intent().setData(TestApp.pickedPhoto()));
        run(phone, "wait 2");
        assertEquals("File not found", before);
        assertTrue(bob.call("images/alice.png").length() > 100);
        run(phone, "tap changePhoto", "tap Delete Photo", "wait 2"); // gone from the phone too: the default picture shows
        assertEquals(null, app.cache.ContactCache.getInstance().getBitmap("alice", false));

        run(phone, "back", "back", "tap Social", "tap btnFriends", "menu menu_search", "tap Bobby");
        assertEquals("Plays chess", text(phone, "aboutme"));
        assertEquals("1", text(phone, "helpedCount"));
        assertEquals("✓✓", text(phone, "reputation"));
        run(phone, "tap reputation"); // the stats row opens its info
        assertTrue(phone.screen(), phone.screen().contains("alertTitle: Reputation"));
    }
}
