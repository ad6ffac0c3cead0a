/*
 * Keeps posts, their comments, avatar bitmaps, audio files and drafts in memory, writing images
 * and audio to disk through MediaCache2 and persisting drafts and posts through their save and
 * update methods. Comment operations find a post by id, then a comment by its subject text, and
 * act only on the first match. A post's votes field tracks how many comments it should hold:
 * setComments sets it to the list size, adds raise it, removals lower it, and getCommentsIfFresh
 * compares it with replies.size(). Drafts load lazily for one Tab and stay until cleared or
 * reloaded.
 */
package app.cache;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import data.ActionMetaDao;
import app.data.ActionMeta;
import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.model.ImageFormat;
import app.model.Tab;

/**
 * Caches posts by postId, avatars by author, audio files by URL and drafts by uid. The posts,
 * bitmaps and files maps are never created here and must be set before any method reads them.
 * drafts may be null, which means they are not loaded yet.
 */
public abstract class PostCache<TPost extends Post, TComment extends Message> {
    public static Stack<Pair<Integer, String>> buildColorPalette() {
        Stack<Pair<Integer, String>> colors = new Stack<>();
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 145), "@10"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 145, 225), "@9"));
        colors.add(new Pair<Integer, String>(Color.rgb(165, 65, 225), "@8"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 145), "@7"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 185, 65), "@6"));
        colors.add(new Pair<Integer, String>(Color.rgb(125, 225, 65), "@5"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 185), "@4"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 105, 225), "@3"));
        colors.add(new Pair<Integer, String>(Color.rgb(205, 65, 225), "@2"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 105), "@1"));
        return colors;
    }

    public static Stack<Pair<Integer, String>> buildLongColorPalette() {
        Stack<Pair<Integer, String>> colors = new Stack<>();
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 65), "@48"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 225, 65), "@47"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 65), "@46"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 225), "@45"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 65, 225), "@44"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 225), "@43"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 105, 65), "@42"));
        colors.add(new Pair<Integer, String>(Color.rgb(205, 225, 65), "@41"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 105), "@40"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 185, 225), "@39"));
        colors.add(new Pair<Integer, String>(Color.rgb(125, 65, 225), "@38"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 185), "@37"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 145, 65), "@36"));
        colors.add(new Pair<Integer, String>(Color.rgb(165, 225, 65), "@35"));

        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 145), "@34"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 145, 225), "@33"));
        colors.add(new Pair<Integer, String>(Color.rgb(165, 65, 225), "@32"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 145), "@31"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 185, 65), "@30"));
        colors.add(new Pair<Integer, String>(Color.rgb(125, 225, 65), "@29"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 185), "@28"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 105, 225), "@27"));
        colors.add(new Pair<Integer, String>(Color.rgb(205, 65, 225), "@26"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 105), "@25"));

        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 65), "@24"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 225, 65), "@23"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 65), "@22"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 225), "@21"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 65, 225), "@20"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 225), "@19"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 105, 65), "@18"));
        colors.add(new Pair<Integer, String>(Color.rgb(205, 225, 65), "@17"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 225, 105), "@16"));
        colors.add(new Pair<Integer, String>(Color.rgb(85, 185, 225), "@15"));
        colors.add(new Pair<Integer, String>(Color.rgb(125, 65, 225), "@14"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 65, 185), "@13"));
        colors.add(new Pair<Integer, String>(Color.rgb(245, 145, 65), "@12"));
        colors.add(new Pair<Integer, String>(Color.rgb(165, 225, 65), "@11"));
        return colors;
    }
    /**
     * Keyed by postId; each id maps to one instance that storePost keeps and refreshes.
     */
    protected HashMap<String, TPost> posts;

    protected HashMap<String, Bitmap> bitmaps;

    /**
     * Keyed by URL; a null value records that no bytes were found on disk, so getFile does not
     * retry that URL.
     */
    protected HashMap<String, MediaMessage> files;

    protected HashMap<String, ActionMeta> drafts;


    /**
     * Swaps each element for the cached instance, so the caller's list and the cache share
     * objects; the list must support set.
     */
    public void cachePosts(List<TPost> freshPosts) {
        for (int i = 0; i < freshPosts.size(); i++)
            freshPosts.set(i, storePost(freshPosts.get(i)));
    }

    /**
     * A null map is started empty here instead of through loadDrafts, so stored drafts are not
     * read in, and later loadDrafts calls keep this map.
     */
    public ActionMeta mergeDraft(ActionMeta draft) {
        if (drafts == null)
            drafts = new HashMap<>();
        // A known uid is merged into the cached draft and updated, and that cached instance is
        // what gets returned, not the argument.
        if (drafts.containsKey(draft.uid)) {
            drafts.get(draft.uid).merge(draft);
            drafts.get(draft.uid).update();
        } else {
            drafts.put(draft.uid, draft);
            draft.save();
        }
        return drafts.get(draft.uid);
    }

    /**
     * The comment's postId field (its post's id) is used as the post key. A comment for an
     * uncached post is dropped. replies must be an ArrayList or the cast fails.
     */
    public void addComment(TComment comment) {
        if (!posts.containsKey(comment.postId)) return;
        Post post = posts.get(comment.postId);
        ((ArrayList) post.replies).add(comment);
        // Raised with each added comment so the count stays equal to replies.size() and
        // getCommentsIfFresh still accepts the list.
        post.votes++;
    }

    /**
     * A postId already cached keeps its instance, refreshed through copyFromPost, so references
     * held elsewhere stay current. Always use the returned object.
     */
    public TPost storePost(TPost post) {
        if (posts.containsKey(post.postId)) {
            TPost existing = posts.get(post.postId);
            existing.copyFromPost(post);
            post = existing;
        }
        posts.put(post.postId, post);
        return post;
    }


    /**
     * Maps are emptied in place; files already written to disk stay there.
     */
    public void clearCache() {
        posts.clear();
        bitmaps.clear();
        files.clear();
        // Null rather than empty, so the next getDraft or loadDrafts queries the store again.
        drafts = null;
    }

    /**
     * Counts replies from the newest end until the first one whose summary is not the current user
     * id, e.g. summaries [me, other, me, me] give 2; a null post gives 0.
     */
    public int countTrailingOwnComments(TPost post) {
        if (post == null) return 0;
        int count = 0;
        for (int i = post.replies.size() - 1; i >= 0; i--) {
            if (post.replies.get(i).summary.equals(ContactCache.getInstance().getCurrentUserId()))
                count++;
            else return count;
        }
        return count;
    }

    /**
     * contact is used as the post key and comment as the subject to match; no match leaves the
     * post unchanged.
     */
    public void removeComment(String contact, String comment) {
        if (!posts.containsKey(contact)) return;
        Post post = posts.get(contact);
        for (int i = 0; i < post.replies.size(); i++) {
            if (post.replies.get(i).subject.equals(comment)) {
                post.replies.remove(i);
                // Lowered along with the removal so the expected count matches the shorter list.
                post.votes--;
                return;
            }
        }
    }

    public void removePost(String postId) {
        posts.remove(postId);
    }

    /**
     * The file is copied into the disk cache first, then the memory entry is dropped so getFile
     * reloads the new bytes from disk.
     */
    public void replaceFile(String url, File file) {
        MediaCache2.copyAudioToCache(url, file);
        files.remove(url);
        getFile(url);
    }

    /**
     * Bytes are written to disk before the memory entry is set.
     */
    public void storeFile(String url, MediaMessage file) {
        MediaCache2.saveAudioBytes(url, file.getBytes());
        files.put(url, file);
    }

    public void setComments(String postId, ArrayList<TComment> comments) {
        if (posts.containsKey(postId)) {
            Post post = posts.get(postId);
            // Stamps the load time that getCommentsIfFresh checks against its five-minute window.
            post.lastEdited = ChatText.nowMillis();
            post.replies = comments;
            // Setting votes to the list size marks the list as complete.
            post.votes = comments.size();
        }
    }

    /**
     * Stores closed in the post's edited field; an unknown postId is ignored.
     */
    public void setPostFlag(String postId, boolean closed) {
        if (posts.containsKey(postId))
            posts.get(postId).edited = closed;
    }

    /**
     * The full bitmap is written to disk as author + ".png", while memory keeps only the scaled
     * copy.
     */
    public void saveBitmap(String author, Bitmap bitmap) {
        MediaCache2.saveBitmap(author + ".png", bitmap);
        bitmaps.put(author, BitmapCache.getInstance().scaleToFit(bitmap));
    }

    /**
     * Nulling the map forces loadDrafts to query the store for this tab.
     */
    public void reloadDrafts(Tab tab) {
        drafts = null;
        loadDrafts(tab);
    }

    /**
     * Persists the cached post through save; an unknown postId is ignored.
     */
    public void refreshPost(String postId) {
        if (posts.containsKey(postId)) posts.get(postId).save();
    }

    /**
     * A missing uid yields a new ActionMeta that is neither put in the map nor saved; mergeDraft
     * is what stores it.
     */
    protected ActionMeta getDraft(Tab tab, String uid) {
        loadDrafts(tab);
        ActionMeta draft = drafts.get(uid);
        if (draft == null) draft = new ActionMeta();
        return draft;
    }

    protected HashMap<String, ActionMeta> loadDrafts(Tab tab) {
        // Loads only when the map is null, so the Tab of the first load decides the contents until
        // clearCache or reloadDrafts; a null result from the DAO leaves an empty map.
        if (drafts == null) {
            drafts = new HashMap<>();
            List<ActionMeta> drts = ActionMetaDao.selectByScope(tab);
            if (drts != null)
                for (ActionMeta draft : drts)
                    drafts.put(draft.uid, draft);
        }
        return drafts;
    }

    public TPost getPost(String postId) {
        return posts.get(postId);
    }

    /**
     * A downvote lowers score by one and clears pinned; an upvote raises it and sets pinned. Only
     * the first comment with that subject changes.
     */
    public void voteComment(String contact, String comment, boolean downVote) {
        if (!posts.containsKey(contact)) return;
        Post post = posts.get(contact);
        for (int i = 0; i < post.replies.size(); i++) {
            if (post.replies.get(i).subject.equals(comment)) {
                post.replies.get(i).score += downVote ? -1 : 1;
                post.replies.get(i).pinned = !downVote;
                return;
            }
        }
    }

    /**
     * Sets pinned and adds one to score; an unknown postId is ignored.
     */
    public void upvotePost(String postId) {
        if (posts.containsKey(postId)) {
            Post pst = posts.get(postId);
            pst.pinned = true;
            pst.score++;
        }
    }

    /**
     * XOR flips the bit on each call, e.g. flags 3 becomes 1 and then 3 again, leaving other bits
     * unchanged.
     */
    public void toggleFlag(String postId) {
        if (posts.containsKey(postId)) {
            // Posts use bit 2 of the flags
            posts.get(postId).flags = posts.get(postId).flags ^ 2;
        }
    }

    /**
     * Same lookup as removeComment; XOR with 1 turns flags 2 into 3 and back into 2.
     */
    public void toggleCommentFlag(String contact, String comment) {
        if (!posts.containsKey(contact)) return;
        Post post = posts.get(contact);
        for (int i = 0; i < post.replies.size(); i++) {
            if (post.replies.get(i).subject.equals(comment)) {
                // Comments use bit 1 of the flags
                post.replies.get(i).flags = post.replies.get(i).flags ^ 1;
                return;
            }
        }
    }

    /**
     * Returns the cached list itself, so changes reach the post. An unknown postId gets a new
     * empty list that belongs to no post.
     */
    public ArrayList<TComment> getComments(String postId) {
        if (posts.containsKey(postId))
            return (ArrayList<TComment>) posts.get(postId).replies;
        return new ArrayList<>();
    }

    // Returns the cached comments only if they were set within the last five minutes and none are missing
    public ArrayList<TComment> getCommentsIfFresh(String postId) {
        if (posts.containsKey(postId)) {
            Post post = posts.get(postId);
            // E.g. a list loaded 400000 ms ago fails the window, and votes 5 with 4 replies fails
            // the count check; both return null.
            if (post.lastEdited < ChatText.nowMillis() - 300000L || post.votes > post.replies.size())
                return null;
            return (ArrayList<TComment>) post.replies;
        }
        return null;
    }

    /**
     * After the first call for a URL, whatever was loaded, including null, is returned from
     * memory.
     */
    public MediaMessage getFile(String url) {
        if (!files.containsKey(url)) {
            byte[] bytes = MediaCache2.loadAudioBytes(url);
            MediaMessage file = bytes == null ? null : new MediaMessage(url, bytes, "", ChatText.nowMillis(), 0);
            files.put(url, file);
        }
        return files.get(url);
    }

    /**
     * The first call reads the PNG from the disk cache and stores its scaled copy; later calls
     * reuse that entry without touching the disk.
     */
    public Bitmap loadBitmap(String author) {
        if (!bitmaps.containsKey(author)) {
            Bitmap bitmap = MediaCache2.loadCachedBitmap(author, ImageFormat.PNG);
            bitmaps.put(author, BitmapCache.getInstance().scaleToFit(bitmap));
        }
        return bitmaps.get(author);
    }
}
