/*
 * Caches ponder posts in memory on top of PostCache, loading missing ones from PidDao. Counter,
 * flag and score changes are made on the cached objects. removePost clears a post from memory, its
 * PidDao row, its analytics subscription, its ActionMetaDao entry and its draft.
 */
package app.cache;

import app.data.ActionMeta;
import app.data.CountListCache;
import app.data.PlainRecord;
import app.data.PonderPost;

import app.messaging.Analytics;

import app.model.Tab;
import app.model.VoteState;

import data.ActionMetaDao;
import data.PidDao;

import java.util.HashMap;

/** In-memory cache of ponder posts, falling back to the local database. */
public class PonderCache extends PostCache<PonderPost, PlainRecord> {

    private static PonderCache instance = null;
    public CountListCache session;

    /**
     * Lazily builds the single instance and fills the inherited maps and session before returning
     * it.
     */
    public static synchronized PonderCache getInstance() {

        if (instance == null) {
            instance = new PonderCache();

            instance.posts = new HashMap<>();
            instance.bitmaps = new HashMap<>();
            instance.files = new HashMap<>();
            instance.session = new CountListCache();
        }

        return instance;
    }

    public void updateNote(String id, String note) {

        PonderPost ponder = findPonder(id);
        if (ponder != null) {
            ponder.body = note;
            ponder.update();
        }
    }

    public ActionMeta getPonderItem(String id) { return super.getDraft(Tab.Ponder, id); }

    public HashMap<String, ActionMeta> getPonderItems() { return super.loadDrafts(Tab.Ponder); }

    public PonderPost findPonder(String id) {

        // Looks in memory first, then in PidDao. A database hit is cached under its postId, so the
        // next lookup skips the query.
        PonderPost ponder = super.getPost(id);
        if (ponder == null) {
            ponder = PidDao.selectByPid(id);
            if (ponder != null)
                posts.put(ponder.postId, ponder);
        }

        return ponder;
    }

    /**
     * incrementCounter, setFlagged and adjustScore change only posts already in memory; for any
     * other id they do nothing.
     */
    public void incrementCounter(String id) {
        if (posts.containsKey(id))
            posts.get(id).rank++;
    }

    public void setFlagged(String id, boolean flagged) {
        if (posts.containsKey(id))
            posts.get(id).answered = flagged;
    }

    public void adjustScore(String id, int delta) {
        if (posts.containsKey(id)) {
            posts.get(id).score2 += delta;
            // Any delta that is not positive, zero included, records DOWN.
            posts.get(id).extraInfo = (delta > 0) ? VoteState.UP : VoteState.DOWN;
        }
    }

    @Override
    public void removePost(String id) {

        super.removePost(id);
        PidDao.deleteByPid(id);
        Analytics.unsubscribe(id, id, Tab.Ponder);
        ActionMetaDao.deleteByUid(id, Tab.Ponder);
        drafts.remove(id);
    }

    /** Drops the cached comments so the next read fetches them again. */
    public void markSeen(String id) {
        // Uses getPost rather than findPonder, so no PidDao lookup happens; a found post gets
        // lastEdited set to 0.
        PonderPost post = getPost(id);
        if (post != null) post.lastEdited = 0;
    }
}
