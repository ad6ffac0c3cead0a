package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.socialize.friends.Member;
import device.Phone;
import device.TestApp;

/**
 * The profile gallery from the app's start: a cropped photo and text items (an empty one sends nothing),
 * pin, delete, open an item and react (the other user sees the result); add a social link; a voice item (each allowed when asked).
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    /** The add button's popup item, as the popup hands it to the screen. */
    private static void add(Phone phone, int id) {
        phone.top().onOptionsItemSelected(new RoboMenuItem(id));
        phone.settle();
    }

    @Test
    public void addPinDeleteAndTheOtherSees() throws Exception {
        Member bob = Member.register(backend, "bob", "Bobby");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        run(phone, "tap More", "tap btnProfile", "tap profile_gallery");
        add(phone, R.id.menu_photos);
        run(phone, "allow"); // the system asks for the storage: Allow
        ((ProfileGalleryActivity) phone.top()).onActivityResult(11, Activity.RESULT_OK, new Intent().setData(TestApp.pickedPhoto()));
        run(phone, "wait 2");
        for (String text : new String[]{"Sunny day", "", "Rainy day"}) {
            add(phone, R.id.menu_text);
            run(phone, "type inputText " + text, "tap Save", "wait 2");
        }
        assertEquals(3, new JSONObject(bob.call("usergallery_getposts", "tousername", "alice")).getJSONArray("posts").length());
        RecyclerView list = phone.top().findViewById(R.id.galleryList);
        tile(phone, 2, "Pin"); // the photo, the oldest
        tile(phone, 0, "Delete"); // Rainy day, the newest
        run(phone, "wait 2");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.pin).getVisibility());
        list.getChildAt(1).performClick();
        phone.settle();
        run(phone, "tap reactView", "wait 2");
        assertEquals("GalleryImageReactActivity", phone.top().getClass().getSimpleName());

        JSONArray seen = new JSONObject(bob.call("usergallery_getposts", "tousername", "alice")).getJSONArray("posts");
        assertEquals(2, seen.length());
        JSONObject photo = seen.getJSONObject(0);
        assertEquals("convoimage", photo.getString("type"));
        assertEquals(1, photo.getInt("pin"));
        assertEquals("{\"10\":1}", photo.getJSONObject("react").toString());
        assertEquals(0, seen.getJSONObject(1).getInt("pin"));

        // Social links: pick Instagram in the links popup, type the name, try the link, Done.
        phone.act("back");
        phone.act("tap addLinks");
        RecyclerView links = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.linksList);
        links.getChildAt(1).performClick();
        phone.settle();
        for (String s : new String[]{"type link_username alice.pics", "tap Next", "tap link_tryMe", "tap Done", "wait 2"}) phone.act(s);
        assertEquals(View.VISIBLE, phone.find("link_instagram").getVisibility());
        assertEquals("alice.pics", app.settings.UserPrefs.getInstance().cache.getSocialLinks().getString("1"));

        // A voice item: recorded on the phone's microphone, stored by the stand-in, opened from its tile.
        add(phone, R.id.menu_audio);
        run(phone, "allow", "tap btn_record", "wait 2", "tap btn_record", "type audio_inputText Hear me", "tap btnSend", "wait 2");
        JSONObject voice = new JSONObject(bob.call("usergallery_getposts", "tousername", "alice")).getJSONArray("posts").getJSONObject(2);
        assertEquals("convoaudio", voice.getString("type"));
        assertTrue(voice.getString("txt").endsWith("@Hear me"));
        assertFalse(bob.call("audioget/" + voice.getString("txt").split("@")[0] + ".m4a").isEmpty());
        list.getChildAt(0).performClick();
        run(phone, "wait 2");
        assertEquals("GalleryAudioReactActivity", phone.top().getClass().getSimpleName());
    }

    /** Another user's gallery, opened again after each item the owner adds, fetches and shows it every time. */
    @Test
    public void anotherUsersGalleryOpenedAgainShowsTheNewItem() throws Exception {
        Member bob = Member.register(backend, "bobg", "Bob");
        Phone phone = TestApp.signedIn("Cleo", "cleo", "secret99"); // the other case of this class may have signed a user in already
        for (int i = 1; i <= 4; i++) {
            bob.call("usergallery_addpost", "text", "Item " + i);
            phone.launch(ProfileGalleryActivity.newIntent(phone.top(), "bobg"));
            run(phone, "wait 2");
            assertEquals(i, TestApp.rows(phone, R.id.galleryList));
            run(phone, "back");
        }
    }

    /** An item of a tile's long-press menu, as the menu hands it to the screen. */
    private static void tile(Phone phone, int position, String title) {
        RoboMenuItem item = new RoboMenuItem(RuntimeEnvironment.getApplication());
        item.setGroupId(position);
        item.setTitle(title);
        phone.top().onContextItemSelected(item);
        phone.settle();
    }
}
