/*
 * Fetches one page of posts, optionally narrowed by a shown-options string and a search term, and
 * builds PonderPost objects from the JSON array reply. send() queues the POST. onResponse parses
 * each entry, merges in the user's own votes from PonderCache and the new-comment markers kept in
 * UserPrefs, caches the page, records the pull time and passes the list to the listener. One
 * malformed entry aborts the whole page and reports a generic error, with nothing cached.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.PonderCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.data.PonderPost;
import app.model.MessageKind;
import app.model.TopicCategory;
import app.model.VoteState;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchPostsTask extends BaseRequestTask<String> {
    public interface FetchPostsListener extends ErrorListener { void onLoaded(ArrayList<PonderPost> conversations); @Override void onError(String error); }
    private FetchPostsListener callback;
    private int offset;
    private String searchTerm, shownOptions;

    public FetchPostsTask(String shownOptions2, String searchTerm2, int offset2) {
        super();
        this.shownOptions = shownOptions2;
        this.searchTerm = searchTerm2;
        this.offset = offset2;
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/paradiseponder_getposts", this, this) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("offset", String.valueOf(FetchPostsTask.this.offset));
                // Null or empty filters are left out of the form entirely rather than sent as
                // empty strings; the same holds for searchTerm below.
                if (!(FetchPostsTask.this.shownOptions == null || FetchPostsTask.this.shownOptions.isEmpty())) {
                    params.put("shownOptions", FetchPostsTask.this.shownOptions);
                }
                if (!(FetchPostsTask.this.searchTerm == null || FetchPostsTask.this.searchTerm.isEmpty())) {
                    params.put("searchTerm", FetchPostsTask.this.searchTerm);
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                return FetchPostsTask.this.authHeaders();
            }
        };
        // 16 second timeout, one retry, no backoff growth.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0.0f));
        AppContext.getInstance().addRequest(request);
    }

    @Override
    public void onResponse(String response) {
        try {
            // Same Latin-1 to UTF-8 re-decoding as the comment fetch, so multi-byte characters in
            // post text survive.
            JSONArray plainConversations = new JSONArray(new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            ArrayList<PonderPost> conversations = new ArrayList<>();
            HashMap<String, ActionMeta> actions = PonderCache.getInstance().getPonderItems();
            // Any post id present as a key in this object gets its new-comments flag set on the
            // PonderPost.
            JSONObject newParadiseComments = UserPrefs.getInstance().getNewParadiseCommentsDict();
            for (int i = 0; i < plainConversations.length(); i++) {
                JSONObject conversation = plainConversations.getJSONObject(i);
                String pid = conversation.getString("pid");
                String author = conversation.getString("u");
                String text = conversation.getString("txt");
                MessageKind messageTypeFilter = MessageKind.fromTag(conversation.getString("type"));
                long time = conversation.getLong("time");
                int viewCount = conversation.getInt("vc");
                int commentCount = conversation.getInt("cc");
                int like = conversation.getInt("vote");
                int pinCount = conversation.getInt("pin");
                // The server category is shifted up by one to index the enum. For example, cat 0
                // or a missing cat gives values()[1], and cat 2 gives values()[3]. Any index at or
                // past the enum size falls back to General. A cat of -2 or lower gives a negative
                // index, whose exception is caught below and reported through onError.
                TopicCategory selectedCategory = conversation.optInt("cat", 0) + 1 < TopicCategory.values().length ? TopicCategory.values()[conversation.optInt("cat", 0) + 1] : TopicCategory.General;
                boolean answered = conversation.getBoolean("isAns");
                // Posts with no cached action record show VoteState.NONE, the user's own vote
                // state.
                VoteState vote = actions.containsKey(pid) ? actions.get(pid).vote : VoteState.NONE;
                conversations.add(new PonderPost(pid, author, text, messageTypeFilter, selectedCategory, viewCount, answered, like, vote, time, commentCount, newParadiseComments.has(pid), pinCount));
            }
            // Only reached when every entry parsed; the pull time is stamped from the local clock
            // after caching.
            PonderCache.getInstance().cachePosts(conversations);
            UserPrefs.getInstance().setLastParadisePonderPulled(ChatText.nowMillis());
            if (this.callback != null) {
                this.callback.onLoaded(conversations);
            }
        } catch (Exception e) {
            if (this.callback != null) {
                this.callback.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
            }
        }
    }

    /**
     * Registers the listener here and with the base class; results are still cached without one.
     */
    public void setCallback(FetchPostsListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
