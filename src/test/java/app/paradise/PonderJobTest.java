/*
 * Walks Ann, a new user, through the Ponder job against a class-wide backend, with Bob acting over
 * HTTP. She cannot write until her hearts reach five: Bob pins two of her answers, a refresh on
 * the hub syncs the count, and only then can she post. Her post is checked from Bob's side after
 * posting and after editing, found by tag and deleted. Finally she reports Bob's Ponder and hides
 * his posts through that row's own controls.
 */
package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

/** Ponders from the app's start: hearts earned by pinned answers open writing; vote, answer, edit, tag search, delete; another's reported and hidden. */
@RunWith(RobolectricTestRunner.class)
public class PonderJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void aPonderIsWrittenOnceHeartsAllowAndIsVotedAndAnswered() throws Exception {
        Peer bob = Peer.register(backend, "bobp");
        String pid = bob.call("paradiseponder_addpost", "text", "Cats or dogs?", "convoType", "t", "tags", "", "interest", "1");
        Phone phone = TestApp.registerNewUser("Ann", "annp", "secret99");
        run(phone, "tap Paradise", "tap ponders", "wait 2", "tap menu_compost");
        // A new account starts with three hearts, two short of the five that compose asks for.
        assertTrue(phone.screen(), phone.screen().contains("at least 5 Paradise Hearts"));
        run(phone, "back", "tap voteup", "wait 2", "back", "tap ponders", "wait 2", "tap viewNow", "wait 2", // voted, still to answer
                "type inputText Dogs, they walk you", "tap btnSend", "wait 2");
        JSONArray answers = new JSONArray(bob.call("paradiseponder_getcomments", "pid", pid, "offset", "0"));
        // Bob reads the answers back from the backend, which shows the send reached the server and
        // not just the screen.
        assertEquals("Dogs, they walk you", answers.getJSONObject(0).getString("txt"));
        JSONArray seen = new JSONArray(bob.call("paradiseponder_getposts", "offset", "0"));
        // Bob's view records the vote Ann cast from the list as 1.
        assertEquals(1, seen.getJSONObject(0).getInt("vote"));
        // two of Ann's answers pinned by their authors earn two hearts (a second one on a Tip)
        bob.call("paradiseponder_like", "pid", pid, "cid", answers.getJSONObject(0).getString("cid"), "isPinned", "1");
        String tip = bob.call("paradisetips_addpost", "text", "Walk daily", "convoType", "t", "tags", "");
        // Ann's token from the stored prefs lets the test answer Bob's Tip as her without the UI;
        // the comment id the call returns is what Bob pins.
        Peer ann = Peer.of(backend, "annp", UserPrefs.getInstance().getToken());
        bob.call("paradisetips_like", "pid", tip, "cid", ann.call("paradisetips_addcomment", "pid", tip, "text", "Yes", "convoType", "t"), "isPinned", "1");
        run(phone, "back", "back");
        // a swipe on the hub syncs the hearts
        ((SwipeRefreshLayout.OnRefreshListener) ((AppCompatActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("paradiseFragment")).onRefresh();
        phone.waitNetwork(2);
        // Three starting hearts plus two pins make five.
        assertTrue(phone.screen(), phone.screen().contains("heartCount: 5"));
        run(phone, "tap ponders", "wait 2", "tap menu_compost", "tap BtnPost");
        // With an empty input, the post button leaves the compose screen open.
        assertEquals("PonderNewPostActivity", phone.top().getClass().getSimpleName());
        run(phone, "type inputText Tea or coffee? #morning", "tap BtnPost", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Tea or coffee? #morning"));
        View mine = phone.find("Tea or coffee? #morning");
        while (!(mine.getParent() instanceof RecyclerView)) mine = (View) mine.getParent();
        mine.findViewById(R.id.categoryImage).performClick();
        run(phone, "wait 1");
        assertTrue(phone.screen(), !phone.screen().contains("privateMessage") && !phone.screen().contains("toggleHide")); // her own: neither
        run(phone, "back");
        seen = new JSONArray(bob.call("paradiseponder_getposts", "offset", "0"));
        // The list is newest first, so her post heads Bob's list.
        assertEquals("Tea or coffee? #morning", seen.getJSONObject(0).getString("txt"));
        run(phone, "spinner spinnerMore Edit", "type inputText Tea or cocoa? #morning", "tap Update", "wait 2");
        seen = new JSONArray(bob.call("paradiseponder_getposts", "offset", "0"));
        assertEquals("Tea or cocoa? #morning", seen.getJSONObject(0).getString("txt"));
        run(phone, "tap searchTxt", "wait 2", "tap morning", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Tea or cocoa? #morning") && !phone.screen().contains("Cats or dogs?"));
        run(phone, "spinner spinnerMore Delete", "tap Yes", "wait 2", "tap searchorcancel", "wait 2");
        // Once hers is deleted, only Bob's Ponder is left.
        assertEquals(1, new JSONArray(bob.call("paradiseponder_getposts", "offset", "0")).length());
        for (int i = 0; i < 10 && !phone.screen().contains("Cats or dogs?"); i++) phone.waitNetwork(1); // the full list again
        // the other author's Ponder, in its own row: reported, then his posts hidden
        View row = phone.find("Cats or dogs?");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        Spinner more = row.findViewById(R.id.spinnerMore);
        // Setting this row's own spinner, found by scanning its items for Report, aims the report
        // at Bob's post alone.
        for (int i = 0; i < more.getCount(); i++) if ("Report".equals(String.valueOf(more.getItemAtPosition(i)))) more.setSelection(i);
        run(phone, "wait 1", "tap radSpam", "tap Report", "wait 2");
        row.findViewById(R.id.categoryImage).performClick();
        run(phone, "wait 1", "tap toggleHide");
        // Bob's call to the report listing includes the text of the reported Ponder.
        assertTrue(bob.call("adminsocialreports"), bob.call("adminsocialreports").contains("Cats or dogs?"));
        assertTrue(phone.screen(), phone.screen().contains("(User Post Hidden)"));
    }
}
