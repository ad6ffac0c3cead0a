/*
 * Keeps a singleton cache of polls grouped by group id and keyed by post id, plus view statistics
 * keyed by post id. getInstance also creates the maps inherited from PostCache, so every instance
 * method can rely on them. Lookups that miss return fresh empty objects rather than null, and
 * those objects are not stored.
 */
package app.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.data.ActionMeta;
import app.data.Message;
import app.data.Poll;
import app.data.ViewStats;
import app.model.Tab;

import org.json.JSONObject;

public class MediaCache extends PostCache<Poll, Message> {
    private static MediaCache instance;

    private HashMap<String, HashMap<String, Poll>> groups;
    private HashMap<String, ViewStats> infos;

    public static synchronized MediaCache getInstance() {
        if (instance == null) {
            instance = new MediaCache();
            instance.groups  = new HashMap<>();
            instance.infos   = new HashMap<>();
            instance.posts   = new HashMap<>();
            instance.bitmaps = new HashMap<>();
            instance.files   = new HashMap<>();
        }

        return instance;
    }

    /**
     * Orders newest first: a larger timestamp sorts earlier. Comparing the long difference to
     * zero, rather than casting it to int, keeps the sign right for large gaps.
     */
    private static int compareOrder(Poll first, Poll second) {
        long diff = second.timestamp - first.timestamp;
        return diff < 0 ? -1 : diff == 0 ? 0 : 1;
    }

    public ActionMeta getGalleryInfo(String filename) {
        return super.getDraft(Tab.Gallery, filename);
    }

    public ArrayList<Poll> getItems(String groupId) {
        if (groups.get(groupId) != null) {
            HashMap<String, Poll> posts = groups.get(groupId);

            ArrayList<Poll> array = new ArrayList<>(posts.values());
            // Sorting a copy of the values leaves the stored map untouched.
            Collections.sort(array, (first, second) -> compareOrder(first, second));

            return array;
        } else {
            return new ArrayList<>();
        }
    }

    public Poll getItem(String groupId, String postId) {
        if (groups.get(groupId) == null) {
            // A missing group or post yields a new Poll that the cache does not keep, so edits to
            // it are lost unless it is put back.
            return new Poll();
        }

        if (groups.get(groupId).containsKey(postId)) {
            return groups.get(groupId).get(postId);
        }

        return new Poll();
    }

    public ViewStats getInfo(String postId) {
        // The default ViewStats is built on every call and never stored.
        return infos.getOrDefault(postId, new ViewStats());
    }

    public void removeItem(String groupId, Poll item) {
        if (groups.get(groupId) == null) {
            return;
        }

        groups.get(groupId).remove(item.postId);
    }

    public void putItems(String groupId, ArrayList<Poll> items) {
        // The group's previous contents are replaced, not merged; if two items share a postId, the
        // later one wins.
        HashMap<String, Poll> posts = new HashMap<>();

        for (Poll item : items) {
            posts.put(item.postId, item);
        }

        groups.put(groupId, posts);
    }

    public void putItem(String groupId, Poll item) {
        if (groups.get(groupId) == null) {
            groups.put(groupId, new HashMap<>());
        }

        groups.get(groupId).put(item.postId, item);
    }

    public void updateItem(String groupId, String postId, Poll item) {
        if (groups.get(groupId) == null) {
            return;
        }

        // For an unknown post this is a fresh Poll, so copyFrom fills it and it is then added.
        Poll current = getItem(groupId, postId);
        current.copyFrom(item);

        // It is stored under the postId the merged object holds after copyFrom, which need not
        // equal the postId argument.
        groups.get(groupId).put(current.postId, current);
    }

    public void putInfo(String postId, int views, JSONObject interval) {
        infos.put(postId, new ViewStats(views, interval));
    }
}
