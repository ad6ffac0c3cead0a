/*
 * Sends a reaction change on a gallery post and updates the local reaction state and counts from
 * the reply. send posts the new and the removed reaction codes. onResponse first records the new
 * reaction as a draft in MediaCache, then parses the returned JSON into a count per reaction code
 * and replaces the item's choiceVotes. Finally it notifies the callback, with a delay when a
 * reaction was removed.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.MediaCache;
import app.core.AppContext;
import app.data.ActionMeta;
import app.model.Tab;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

public class GalleryReact extends BaseRequestTask<String> {
    public interface GalleryReactCallback extends ErrorListener {
        void onSuccess();
    }

    private String username;
    private String postId;
    private int react;
    private int dereact;
    private GalleryReactCallback listener;

    public GalleryReact(String username, String postId, int react, int dereact) {
        this.username = username;
        this.postId = postId;
        this.react = react;
        this.dereact = dereact;
    }

    private void notifyListener() {
        if (listener != null)
            listener.onSuccess();
    }

    @Override
    public void send() {
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/usergallery_react", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("pid", postId);
                p.put("react", String.valueOf(react));
                p.put("dereact", String.valueOf(dereact));
                return p;
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // The local reaction is merged before the response is parsed, so it is kept even when
        // parsing fails.
        ActionMeta actionMeta = new ActionMeta(postId, Tab.Gallery);
        actionMeta.react = react;
        MediaCache.getInstance().mergeDraft(actionMeta);

        if (result != null) {
            try {
                // Re-encoding as ISO-8859-1 and decoding as UTF-8 restores multi-byte characters
                // before the JSON is read.
                JSONObject j = new JSONObject(new String(result.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                HashMap<Integer, Integer> reactionCounts = new HashMap<>();

                // Only the seven listed keys are copied, and absent keys are left out rather than
                // set to zero: a reply of {"10":4,"30":1} yields the map {10=4, 30=1}.
                if (j.has("10"))
                    reactionCounts.put(10, j.getInt("10"));
                if (j.has("20"))
                    reactionCounts.put(20, j.getInt("20"));
                if (j.has("30"))
                    reactionCounts.put(30, j.getInt("30"));
                if (j.has("32"))
                    reactionCounts.put(32, j.getInt("32"));
                if (j.has("40"))
                    reactionCounts.put(40, j.getInt("40"));
                if (j.has("50"))
                    reactionCounts.put(50, j.getInt("50"));
                if (j.has("60"))
                    reactionCounts.put(60, j.getInt("60"));

                // The new map replaces choiceVotes wholesale; a JSON error or a failed lookup here
                // is swallowed and the counts stay as they were.
                MediaCache.getInstance().getItem(username, postId).choiceVotes = reactionCounts;
            } catch (Exception ignored) {
            }
        }

        // A nonzero dereact delays the callback through runAfterDelay, while zero calls it at
        // once.
        if (dereact != 0)
            runAfterDelay(() -> notifyListener());
        else if (listener != null)
            listener.onSuccess();
    }

    public void setListener(GalleryReactCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
