/*
 * Tests the in-memory post cache behind the Tips screens, reached through the DataStore singleton
 * and its sibling caches PonderCache, PulseCache and ContactCache. The DataStore is cleared before
 * every test because one instance lives across all of them. The tests check four things: storing a
 * post under an id already held updates the cached object in place; comments are served only while
 * the cached list is whole; trailing own comments are counted; removing a post drops its draft.
 */
package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.ActionMeta;
import app.data.PostEntry;
import app.data.TipsPost;
import app.model.MessageKind;
import app.model.Tab;
import app.model.VoteState;

/** The post cache rules the Tips screens and tasks rest on, through DataStore. */
@RunWith(RobolectricTestRunner.class)
public class PostCacheTest {
    private DataStore store;

    @Before
    public void emptyCache() {
        // DataStore is a singleton, so each test gets the same object and starts from an emptied
        // cache rather than a new store.
        store = DataStore.getInstance();
        store.clearCache();
    }

    @Test
    public void aRefetchedTipUpdatesTheCachedInstanceHeldByScreens() {
        TipsPost shown = store.storePost(new TipsPost("tip1", "ann", "old text", MessageKind.Text));
        TipsPost again = store.storePost(new TipsPost("tip1", "ann", "new text", MessageKind.Text));
        // The second storePost with the same id "tip1" returns the first object, not the new one,
        // so a screen still holding the first reference sees the refetched text.
        assertSame(shown, again);
        assertEquals("new text", shown.body);
        assertSame(shown, store.findTip("tip1"));
    }

    @Test
    public void commentsAreServedOnlyWhileCompleteAndFresh() {
        store.storePost(new TipsPost("tip2", "ann", "text", MessageKind.Text));
        ArrayList<PostEntry> comments = new ArrayList<>();
        comments.add(new PostEntry("tip2", "c1", "bob", "hi", MessageKind.Text));
        store.setComments("tip2", comments);
        // One comment set on a post with no votes counts as complete, so the list is served.
        assertNotNull(store.getCommentsIfFresh("tip2"));

        store.addComment(new PostEntry("tip2", "c2", "cat", "yo", MessageKind.Text));
        // addComment appends to the cached list, so the list stays fresh and now holds 2 entries.
        assertEquals(2, store.getCommentsIfFresh("tip2").size());

        store.getPost("tip2").votes = 3; // the server counts a comment not loaded here
        // With 2 comments cached and the post's votes field raised to 3, the cached list no longer
        // counts as complete and null is returned.
        assertNull(store.getCommentsIfFresh("tip2"));

        store.setComments("tip2", comments);
        // clearComments drops the list even right after a fresh setComments.
        store.clearComments("tip2");
        assertNull(store.getCommentsIfFresh("tip2"));
    }

    @Test
    public void onlyTheUsersOwnLatestCommentsCountTowardsTheLimit() {
        // ContactCache is a shared singleton, so the real current user id is saved here and put
        // back in the finally block, even when the assertion fails.
        String user = ContactCache.getInstance().getCurrentUserId();
        String me = "me";
        ContactCache.getInstance().setCurrentUserId(me);
        TipsPost tip = store.storePost(new TipsPost("tip3", "ann", "text", MessageKind.Text));
        store.addComment(new PostEntry("tip3", "c1", me, "a", MessageKind.Text));
        store.addComment(new PostEntry("tip3", "c2", "bob", "b", MessageKind.Text));
        store.addComment(new PostEntry("tip3", "c3", me, "c", MessageKind.Text));
        store.addComment(new PostEntry("tip3", "c4", me, "d", MessageKind.Text));
        try {
            // Comment authors in order are me, bob, me, me, so only c3 and c4 form the trailing
            // run of own comments: 2. The earlier c1 does not count because bob's c2 comes after
            // it.
            assertEquals(2, store.countTrailingOwnComments(tip));
        } finally {
            ContactCache.getInstance().setCurrentUserId(user);
        }
    }

    @Test
    public void aRemovedPostTakesItsStoredDraftAlong() {
        PonderCache ponders = PonderCache.getInstance();
        PulseCache pulses = PulseCache.getInstance();
        ponders.mergeDraft(draft("pon1", Tab.Ponder));
        pulses.mergeDraft(draft("pul1", Tab.Pulse));
        ponders.removePost("pon1");
        pulses.removePost("pul1");
        assertFalse(ponders.getPonderItems().containsKey("pon1"));
        assertFalse(pulses.getPulseItems().containsKey("pul1"));
    }

    /**
     * Builds the smallest draft the caches accept, with an id, a tab and no vote.
     */
    private static ActionMeta draft(String uid, Tab tab) {
        ActionMeta draft = new ActionMeta();
        draft.uid = uid;
        draft.scope = tab;
        draft.vote = VoteState.NONE;
        return draft;
    }

    @Test
    public void aFavoritedTipKeepsTheReadStateItIsGiven() {
        store.addFavorite(new TipsPost("tip4", "ann", "text", MessageKind.Text));
        store.setPostSaved("tip4", true);
        // The saved state set after addFavorite is read back through the cached post's edited
        // field.
        assertTrue(store.getPost("tip4").edited);
    }
}
