/*
 * Requests one page of tips posts, filtered by the option and tag strings and starting at offset,
 * then builds a TipsPost for each element of the JSON array reply. Each post mixes server fields
 * with local state: the favorited flag comes from the copy already in DataStore, and the own-post
 * flag compares the author with the current user id. The page is then cached in DataStore and
 * handed to the listener. One bad element drops the whole page and reports the generic error.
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
import app.cache.DataStore;
import app.data.TipsPost;
import app.model.MessageKind;
/**
 * Loads one page of tips for the given options and tags.
 */
public class ParadiseTipsPostsRequest extends FormTask {
    public interface ParadiseTipsPostsListener extends ErrorListener {
        void onPostsLoaded(ArrayList<TipsPost> posts);
    }

    private String options;
    private String tags;
    private int offset;
    private ParadiseTipsPostsListener listener;

    public ParadiseTipsPostsRequest(String options, String tags, int offset) {
        super("https://app.example/paradisetips_getposts", 16000);
        this.options = options;
        this.tags = tags;
        this.offset = offset;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Null filters are sent as empty strings, so both fields are present in every request.
        params.put("shownOptions", options == null ? "" : options);
        params.put("tags", tags == null ? "" : tags);
        params.put("offset", String.valueOf(offset));
    }

    @Override
    public void onResponse(String response) {
        try {
            ArrayList<TipsPost> posts = new ArrayList<>();
            JSONArray arr = new JSONArray(utf8(response));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // liked arrives as an integer, and only 1 counts as liked. favorited is read from
                // DataStore before cachePosts runs, so a cached post marked favorite keeps the
                // mark, and a post not yet cached starts unfavorited.
                posts.add(new TipsPost(o.getString("pid"), o.getString("u"), o.getString("txt"), MessageKind.fromTag(o.getString("type")), o.getLong("time"), o.getInt("like"), o.getInt("pin"),
                        o.getInt("liked") == 1, DataStore.getInstance().getPost(o.getString("pid")) != null && DataStore.getInstance().getPost(o.getString("pid")).favorited, o.getString("u").equals(ContactCache.getInstance().getCurrentUserId()), o.getInt("cc")));
            }
            // Caching comes before the callback, so the listener already finds this page in
            // DataStore.
            DataStore.getInstance().cachePosts(posts);
            if (listener != null)
                listener.onPostsLoaded(posts);
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(ParadiseTipsPostsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
