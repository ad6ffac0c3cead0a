/*
 * Covers the feed's post and comment option dialogs in two tests: a full job against a fresh
 * backend where a poster is added as a friend and hidden and a commenter is blocked, first without
 * and then with bought points, and a screen-only test that recreates the host activity and checks
 * the post dialog still shows its options. Backend setup goes through call with each account's
 * token; the phone is driven by run commands and by tapInRow, which climbs from a text view to its
 * list row and clicks a view inside it.
 */
package co.ralvovel.ralvovel.ui.UIViewSocial;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Post;
import app.model.MessageKind;
import app.model.MessageType;
import app.model.UserRelation;
import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.Ui;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A feed's post and comment options: view a poster's profile and add them; hide a user's posts; block a commenter on one's own post, which takes 250 points. */
@RunWith(RobolectricTestRunner.class)
public class PostOptionsJobTest {

    /** Taps a view in the list row that shows this text. */
    private static void tapInRow(Phone phone, String text, int id) {
        View v = phone.find(text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        v.findViewById(id).performClick();
        // A short network wait lets any request the click starts finish before the next step.
        phone.waitNetwork(1);
    }

    @Test
    public void hideAPostersPostsAndBlockACommenter() throws Exception {
        Backend backend = TestApp.startBackend();
        // The registration result is kept as bob's token and passed to his later calls.
        String bob = call("bobo", null, "account_register", "username", "bobo", "name", "Bob", "password", "secret99");
        call("bobo", bob, "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "1", "text", "Bob walks", "convoType", "0");
        Phone phone = TestApp.registerNewUser("Alice", "alio", "secret99");
        // The id returned for this post is the pid the comment below attaches to.
        String mine = call("alio", UserPrefs.getInstance().getToken(), "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0",
                "text", "Alice reads", "convoType", "0");
        call("bobo", bob, "pulse_addcomment", "pid", mine, "text", "What book?", "convoType", "0");
        run(phone, "tap Pulse", "wait 2");
        tapInRow(phone, "Bob walks", R.id.profileImage);
        run(phone, "tap viewProfile", "menu Add Friend", "wait 2", "back"); // the poster's profile: Bob gets the request
        // Bob's sync lists pending requests under f.p; its first entry must be the phone user's
        // username.
        assertEquals("alio", new org.json.JSONObject(call("bobo", bob, "account_sync")).getJSONObject("f").getJSONArray("p").getString(0));
        tapInRow(phone, "Bob walks", R.id.profileImage);
        run(phone, "tap toggleHide");
        assertTrue(phone.screen(), phone.screen().contains("(User Post Hidden)"));

        tapInRow(phone, "Alice reads", R.id.pulseComment);
        tapInRow(phone, "What book?", R.id.profileImage);
        run(phone, "tap toggleBlock");
        // Without enough points the block is refused with the elevated-users message and the
        // backend's blocked list stays empty.
        assertTrue(phone.screen(), phone.screen().contains("reserved for elevated users"));
        assertEquals("[]", backend.userField("alio", "blocked"));

        // With 1000 points bought (billing set to paid by the test alone), the next sync lets her block.
        call("alio", UserPrefs.getInstance().getToken(), "shop_buysell", "id", "1000", "count", "1", "isSelling", "0");
        run(phone, "back", "back", "tap Social");
        // The refresh from the Social tab syncs the account, bringing in the bought points before
        // the second block attempt.
        Ui.pullToRefresh(phone);
        run(phone, "tap Pulse", "wait 2");
        tapInRow(phone, "Alice reads", R.id.pulseComment);
        tapInRow(phone, "What book?", R.id.profileImage);
        run(phone, "tap toggleBlock", "wait 2");
        // After the points arrive the same steps succeed, and the commenter's username is stored
        // as blocked.
        assertEquals("[bobo]", backend.userField("alio", "blocked"));
    }

    @Test
    public void thePostOptionsStayWhenTheScreenIsRecreated() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class);
        screen.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        Post post = new Post("cara~1", "cara", "Cara sings", MessageKind.Text, false);
        new ProfileSocialPostDialog(post, MessageType.PulseMessage, UserRelation.PulseUser).show(screen.setup().get().getSupportFragmentManager(), "post");
        screen.recreate(); // a rotation
        // The dialog is looked up again by its tag because recreation leaves a new fragment
        // instance in the manager.
        Dialog dialog = ((DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("post")).getDialog();
        // The toggle still reads Hide Posts, so the recreated dialog rebuilt its options for the
        // post.
        assertEquals("Hide Posts", ((TextView) dialog.findViewById(R.id.toggleHide)).getText().toString());
    }
}
