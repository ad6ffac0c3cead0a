package app.cache;

import app.data.ActionMeta;
import app.data.CountListCache;
import app.data.PostEntry;
import app.data.TipsPost;

import app.messaging.Analytics;

import app.model.Tab;

import data.ActionMetaDao;
import data.FavoriteDao;

import java.util.ArrayList;
import java.util.HashMap;

/** In-memory cache of Paradise tips, falling back to the local database (favorites). */
public class DataStore extends PostCache<TipsPost, PostEntry> {

    private static DataStore instance = null;
    public CountListCache popularTags;

    public static synchronized DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore();
            instance.posts = new HashMap<>();
            instance.bitmaps = new HashMap<>();
            instance.files = new HashMap<>();
            instance.popularTags = new CountListCache();
        }
        return instance;
    }

    public ActionMeta getActionMeta(String id) { return super.getDraft(Tab.Tips, id); }

    public HashMap<String, ActionMeta> getActionMetas() { return super.loadDrafts(Tab.Tips); }

    /**
     * Checks memory first, then the saved favorites. A database hit is cached.
     */
    public TipsPost findTip(String id) {
        TipsPost tip = super.getPost(id);
        if (tip == null) {
            tip = FavoriteDao.findByPid(id);
            if (tip != null)
                posts.put(tip.postId, tip);
        }
        return tip;
    }

    public void updateParadiseTip(String id, String text) {
        TipsPost tip = findTip(id);
        if (tip != null) {
            tip.body = text;
            if (tip.favorited) refreshPost(id);
        }
    }

    /** Favorites are the tips kept in the database. */
    public void addFavorite(TipsPost post) {
        post.favorited = true;
        storePost(post).save();
    }

    public void removeFavorite(String id) {
        TipsPost tip = getPost(id);
        if (tip != null) tip.favorited = false;
        FavoriteDao.deleteByPid(id);
    }

    public ArrayList<TipsPost> getFavoriteTips() {
        return new ArrayList<>(FavoriteDao.selectFavorites());
    }

    /** Sets the read/unread state of a cached tip; a favorited tip is also stored again. */
    public void setPostSaved(String id, boolean saved) {
        TipsPost tip = getPost(id);
        if (tip != null) tip.edited = saved;
        if (tip != null && tip.favorited) refreshPost(id);
    }

    /** Drops the cached comments so the next read fetches them again. */
    public void clearComments(String id) {
        TipsPost tip = getPost(id);
        if (tip != null) tip.lastEdited = 0;
    }

    @Override
    public void removePost(String id) {
        super.removePost(id);
        FavoriteDao.deleteByPid(id);
        Analytics.unsubscribe(id, id, Tab.Tips);
        ActionMetaDao.deleteByUid(id, Tab.Tips);
        drafts.remove(id);
    }
}
