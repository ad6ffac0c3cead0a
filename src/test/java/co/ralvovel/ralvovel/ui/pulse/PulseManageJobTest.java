/*
 * Runs one author's session end to end. A second account adds two comments to the newer of her two
 * posts through direct backend calls. The phone then edits and shares that post; on it, it copies,
 * pins and likes one comment and deletes the other; finally it deletes the post. After each step,
 * the other account reads the backend back to confirm the change. The comments must exist before
 * the comment screen opens, and the post is deleted last because the comment checks need it.
 */
package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.json.JSONArray;

import app.settings.UserPrefs;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** P6, P7: the author edits, shares and deletes her post; on it she copies, pins and deletes others' comments. */
@RunWith(RobolectricTestRunner.class)
public class PulseManageJobTest {

    @Test
    public void authorManagesHerPostAndItsComments() throws Exception {
        TestApp.startBackend();
        String bob = call("bob4", null, "account_register", "username", "bob4", "name", "Bob", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Cara", "cara4", "secret99");
        // The phone's own token lets the test post as Cara directly, without the composer. old is
        // kept to prove that deleting removes only the newer post.
        String token = UserPrefs.getInstance().getToken();
        String old = call("cara4", token, "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "Old news here", "convoType", "0");
        String pid = call("cara4", token, "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "Fresh news here", "convoType", "0");
        call("bob4", bob, "pulse_addcomment", "pid", pid, "text", "Nice one", "convoType", "0");
        call("bob4", bob, "pulse_addcomment", "pid", pid, "text", "Buy pills", "convoType", "0");
        // The edit lands on the post made second, as the assertion below checks through Bob's
        // feed.
        run(phone, "tap Pulse", "wait 2", "spinner spinnerMore Edit", "type inputText Fresh news, edited", "tap Update", "wait 2");
        assertTrue(call("bob4", bob, "pulse_getposts", "scope", "0", "offset", "0").contains("Fresh news, edited"));
        run(phone, "spinner spinnerMore Share", "wait 1");
        // Share leaves the app through a chooser intent, which Phone records as leftApp.
        assertEquals(Intent.ACTION_CHOOSER, phone.leftApp.getAction());

        run(phone, "tap pulseComment", "wait 2", "longpress Nice one", "tap Copy");
        ClipboardManager clip = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Nice one", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Pin first, then delete Buy pills. Afterwards only Nice one remains, which is why the
        // backend later shows one comment carrying both pin and like.
        run(phone, "longpress Nice one", "tap Pin Comment", "wait 2", "longpress Buy pills", "tap Delete", "tap Yes", "wait 2");
        assertEquals(View.VISIBLE, phone.top().findViewById(R.id.pin).getVisibility()); // on the pinned comment's row
        run(phone, "tap likeBtn", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("likeTxt: 1"));
        // Read back as Bob: exactly one comment is left, pinned and liked once by Cara.
        JSONArray comments = new JSONArray(call("bob4", bob, "pulse_getcomments", "pid", pid));
        assertEquals(1, comments.length());
        assertEquals(1, comments.getJSONObject(0).getInt("pin"));
        assertEquals(1, comments.getJSONObject(0).getInt("like"));

        // back returns from the comments to the feed, where the post's own menu is.
        run(phone, "back", "spinner spinnerMore Delete", "tap Yes", "wait 2");
        String feed = call("bob4", bob, "pulse_getposts", "scope", "0", "offset", "0");
        assertTrue(feed, !feed.contains("Fresh news") && feed.contains(old));
    }
}
