package postlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.data.Post2;
import backend.Backend;
import co.ralvovel.ralvovel.ui.paradise.vip.comments.VIPLoungeCommentsListActivity;
import device.Phone;
import device.TestApp;
import forum.CommentsViewModel;

/** The VIP lounge's models get what the forum tasks parse: a topic's posts, then a post's comments. */
@RunWith(RobolectricTestRunner.class)
public class PostsViewModelTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Must run before Robolectric creates the application, which reads the backend URL from a
        // system property; TestApp starts the server only on the first call and reuses it after
        // that.
        backend = TestApp.startBackend();
    }

    @Test
    public void postsAndCommentsOfATopicAreLoaded() throws Exception {
        Phone phone = TestApp.signedIn("Vic", "vicv", "secret99");
        app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", "lounge", "title", "Hello", "text", "First post", "convoType", "convomessage");
        // The call's returned body serves as the new post's id for the comment below.
        String pid = app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", "lounge", "title", "Rules", "text", "Be kind", "convoType", "convomessage");
        app.paradise.PeerAccess.call(backend, "vipforumaddcomment", "pid", pid, "text", "Agreed", "convoType", "convomessage");
        PostsViewModel posts = new PostsViewModel();
        posts.getPosts("lounge");
        phone.waitNetwork(2);
        // The first getPosts only starts the request. After the wait, a second call yields the
        // parsed list with the later post, Rules, first and its title in displayName.
        ArrayList<Post2> got = posts.getPosts("lounge").getValue();
        assertEquals(2, got.size());
        assertEquals("Rules", got.get(0).displayName);
        CommentsViewModel comments = new CommentsViewModel();
        comments.getComments(pid);
        phone.waitNetwork(2);
        assertEquals("Agreed", comments.getComments(pid).getValue().get(0).content);
    }

    @Test
    public void aReloadWhileALoadIsPendingShowsEachPostAndCommentOnce() throws Exception {
        Phone phone = TestApp.signedIn("Val", "valv", "secret99");
        String pid = app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", "den", "title", "Hi", "text", "Only post", "convoType", "convomessage");
        app.paradise.PeerAccess.call(backend, "vipforumaddcomment", "pid", pid, "text", "Only comment", "convoType", "convomessage");
        PostsViewModel posts = new PostsViewModel();
        posts.getPosts("den");
        // A load and a reload are both in flight before either answer arrives, so the sizes of 1
        // below fail if the two answers are appended to each other.
        posts.reload("den"); // the person refreshes before the first page came
        CommentsViewModel comments = new CommentsViewModel();
        comments.getComments(pid);
        comments.reload(pid);
        phone.waitNetwork(2);
        assertEquals(1, posts.getPosts("den").getValue().size());
        assertEquals(1, comments.getComments(pid).getValue().size());
    }

    /** The user opens the comments of vipfriend's post in a new topic, with the posts loaded as the list does. */
    private static Phone openComments(String name, String username, String topic) throws Exception {
        Phone phone = TestApp.signedIn(name, username, "secret99");
        String pid = app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", topic, "title", "Hey", "text", "A post", "convoType", "convomessage");
        // Loads the topic's posts through a separate PostsViewModel and waits, then opens the
        // comments activity for that topic and post id and waits again for its own requests.
        new PostsViewModel().getPosts(topic);
        phone.waitNetwork(2);
        phone.launch(VIPLoungeCommentsListActivity.newIntent(RuntimeEnvironment.getApplication(), topic, pid));
        phone.waitNetwork(2);
        return phone;
    }

    @Test
    public void reportingThePostClosesItsProgressOnceSent() throws Exception {
        Phone phone = openComments("Rae", "raev", "hall");
        TestApp.run(phone, "menu Report", "tap Yes", "wait 2");
        // The screen text is passed as the failure message, so a progress [dialog] left open shows
        // up in the report.
        assertFalse(phone.screen(), phone.screen().contains("[dialog]"));
    }

    @Test
    public void theAttachMenuOffersNoMicrophoneSinceAudioCommentsAreNotSent() throws Exception {
        Phone phone = openComments("Ned", "nedv", "yard");
        TestApp.run(phone, "tap btnMedia");
        assertTrue(phone.screen(), phone.screen().contains("Choose Photos") && !phone.screen().contains("Use Microphone"));
    }
}
