package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.run;

import static device.TestApp.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.lifecycle.LiveData;

import java.util.ArrayList;

import app.data.AnonymousComment;
import app.model.AnonymityMode;
import app.model.AudienceGroup;
import app.model.CommentScope;
import app.model.Emotion;
import app.model.MediaScope;
import app.model.MessageKind;
import app.model.RatingScope;
import app.ui.pulse.PulseViewModel;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

/** Pulse from the app's start: feed, post, like, comments and the post menu, with a second user on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PulseJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    /** P1, P4-P7: another user's post shows in World; like, comment, a comment's and the post's report reach the stand-in; the media, mood and From filters narrow the feed. */
    @Test
    public void feedLikeCommentAndReportReachTheOtherUser() throws Exception {
        String bob = call("bob", null, "account_register", "username", "bob", "name", "Bob", "password", "secret99");
        String pid = call("bob", bob, "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "Morning run by the river, who else is up?", "convoType", "0");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        run(phone, "tap Pulse", "wait 2");
        assertTrue(phone.screen().contains("postText: Morning run by the river, who else is up?"));

        run(phone, "tap pulseLike", "wait 1");
        assertTrue(phone.screen().contains("pulseLikeCount: 1 like"));
        assertTrue(call("bob", bob, "pulse_getposts", "scope", "0", "offset", "0").contains("\"like\":1"));

        String cid = call("bob", bob, "pulse_addcomment", "pid", pid, "text", "Selling cheap watches", "convoType", "0");
        run(phone, "tap pulseComment", "wait 2", "type inputText I am, see you at the bridge", "tap btnSend", "wait 2");
        assertTrue(phone.screen().contains("I am, see you at the bridge"));
        String comments = call("bob", bob, "pulse_getcomments", "pid", pid);
        assertTrue(comments, comments.contains("I am, see you at the bridge") && comments.split("cid").length == 3);

        run(phone, "longpress Selling cheap watches", "tap Report", "tap Yes", "wait 2");
        assertTrue(call("bob", bob, "adminsocialreports").contains("\"cid\":\"" + cid + "\""));

        run(phone, "back", "spinner spinnerMore Report", "tap radSpam", "tap Report", "wait 2");
        assertEquals(2, new org.json.JSONArray(call("bob", bob, "adminsocialreports")).length()); // the comment's and the post's

        // Media only keeps Bob's photo (an annoyed mood), the happy moods alone his run.
        call("bob", bob, "pulse_addpost", "interest", "4", "scope", "0", "isSelf", "0", "text", "sunset.png@Sunset at the pier", "convoType", "convoimage");
        run(phone, "tap filter");
        ShadowDialog.getLatestDialog().findViewById(R.id.radioMediaOnly).performClick(); // further down the dialog
        run(phone, "tap Filter", "wait 2");
        assertTrue(phone.screen(), !phone.screen().contains("Morning run by the river") && phone.screen().contains("(Tap to download again)")); // the photo, not stored
        run(phone, "tap filter");
        ShadowDialog.getLatestDialog().findViewById(R.id.radioMediaAll).performClick();
        run(phone, "tap chkUneasy", "tap chkAnger", "tap Filter", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Morning run by the river") && !phone.screen().contains("(Tap to download again)"));

        // The filter "From: Me" asks the stand-in for Alice's own posts only: Bob's post goes.
        run(phone, "tap filter", "tap radioMe", "tap Filter", "wait 2");
        assertTrue(!phone.screen().contains("Morning run by the river"));
    }

    /** The From: Commented feed comes from the posts kept on the phone; loading its next page repeats none of them. */
    @Test
    public void theCommentedFeedsNextPageRepeatsNoPost() {
        new AnonymousComment("bob:7", "bob", "Kept post", MessageKind.Text, false, Emotion.Joy, AudienceGroup.World).save();
        PulseViewModel model = new PulseViewModel();
        LiveData<ArrayList<AnonymousComment>> feed = model.getFeed("0", AnonymityMode.All, AudienceGroup.World, CommentScope.Commented, RatingScope.All, MediaScope.All);
        model.refreshFeed("0", AnonymityMode.All, AudienceGroup.World, CommentScope.Commented, RatingScope.All, MediaScope.All);
        assertEquals(1, feed.getValue().size());
    }
}
