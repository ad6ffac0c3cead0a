/*
 * Fetches a user's gallery posts and turns the "posts" array into Poll objects. It caches them in
 * MediaCache under the username together with the owner's "links" object. When the username is the
 * current user's id, the links are also saved to UserPrefs. Any failure while parsing reports a
 * fixed message through onError instead of onPostsLoaded.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cache.ContactCache;
import app.data.Poll;
import app.model.MessageKind;
import app.settings.UserPrefs;
/**
 * Loads a user's gallery posts.
 */
public class UserGalleryPosts extends FormTask {
    public interface UserGalleryPostsListener extends ErrorListener {
        void onPostsLoaded(ArrayList<Poll> polls);
    }

    private String username;
    private UserGalleryPostsListener listener;

    public UserGalleryPosts(String username) {
        // The second base-constructor argument is 16000, unlike the one-argument form the other
        // requests use.
        super("https://api.service.example/usergallery_getposts", 16000);
        this.username = username;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<Poll> polls = new ArrayList<>();
            // utf8 comes from the base class and is applied to the raw response before parsing.
            JSONObject body = new JSONObject(utf8(response));
            JSONArray arr = body.getJSONArray("posts");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                HashMap<Integer, Integer> reacts = new HashMap<>();
                // Reaction counts arrive as an object keyed by number strings. For example {"3":5}
                // becomes the map entry 3 → 5. A key that is not an integer throws, and the whole
                // response then fails.
                JSONObject r = o.getJSONObject("react");
                for (Iterator<String> k = r.keys(); k.hasNext(); ) {
                    String key = k.next();
                    reacts.put(Integer.parseInt(key), r.getInt(key));
                }
                // The Poll constructor takes the fields in this order: pid, user, kind from
                // MessageKind.fromTag, text, time, likes, pin and reactions.
                polls.add(new Poll(o.getString("pid"), o.getString("u"), MessageKind.fromTag(o.getString("type")), o.getString("txt"), o.getLong("time"), o.getInt("like"), o.getInt("pin"), reacts));
            }
            // The post list is cached before "links" is read. If "links" is missing, the new posts
            // stay cached even though the listener gets an error.
            app.cache.MediaCache.getInstance().putItems(username, polls);
            // The owner's social links, shown to visitors and kept as one's own after a reinstall.
            app.cache.MediaCache.getInstance().putInfo(username, 0, body.getJSONObject("links"));
            // The own-profile check compares the requested username with the current user id
            // exactly.
            if (username.equals(ContactCache.getInstance().getCurrentUserId()))
                UserPrefs.getInstance().cache.setSocialLinks(body.getJSONObject("links"));
            if (listener != null)
                listener.onPostsLoaded(polls);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(UserGalleryPostsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
