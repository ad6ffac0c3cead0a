package postlist;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import app.data.Post2;
import backend.Backend;
import device.Phone;
import device.TestApp;
import forum.CommentsViewModel;

/** The VIP lounge's models get what the forum tasks parse: a topic's posts, then a post's comments. */
@RunWith(RobolectricTestRunner.class)
public class PostsViewModelTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void postsAndCommentsOfATopicAreLoaded() throws Exception {
        Phone phone = TestApp.registerNewUser("Vic", "vicv", "secret99");
        app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", "lounge", "title", "Hello", "text", "First post", "convoType", "convomessage");
        String pid = app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", "lounge", "title", "Rules", "text", "Be kind", "convoType", "convomessage");
        app.paradise.PeerAccess.call(backend, "vipforumaddcomment", "pid", pid, "text", "Agreed", "convoType", "convomessage");
        PostsViewModel posts = new PostsViewModel();
        posts.getPosts("lounge");
        phone.waitNetwork(2);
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
        Phone phone = new Phone().start(); // the other case of this class may have signed a user in already
        if (phone.screen().contains("ownerdisplayname")) phone = TestApp.registerNewUser("Val", "valv", "secret99");
        String pid = app.paradise.PeerAccess.call(backend, "vipforumaddpost", "topicID", "den", "title", "Hi", "text", "Only post", "convoType", "convomessage");
        app.paradise.PeerAccess.call(backend, "vipforumaddcomment", "pid", pid, "text", "Only comment", "convoType", "convomessage");
        PostsViewModel posts = new PostsViewModel();
        posts.getPosts("den");
        posts.reload("den"); // the person refreshes before the first page came
        CommentsViewModel comments = new CommentsViewModel();
        comments.getComments(pid);
        comments.reload(pid);
        phone.waitNetwork(2);
        assertEquals(1, posts.getPosts("den").getValue().size());
        assertEquals(1, comments.getComments(pid).getValue().size());
    }
}
