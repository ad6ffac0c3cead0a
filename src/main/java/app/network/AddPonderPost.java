/*
 * Publishes a new ponder post with hashtags and a topic, then stores the acknowledged post
 * locally. The constructor derives the tag string once from the text and topic. send posts it
 * together with the text, the message kind and a shifted topic index. onResponse builds a
 * PonderPost from the reply, caches and refreshes it, stamps the feed times in UserPrefs and hands
 * the new post id to the callback.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.DeviceInfo;
import app.cache.PonderCache;
import app.cache.ChatText;
import app.core.AppContext;
import app.data.PonderPost;
import app.model.FeedFilter;
import app.model.MessageKind;
import app.model.TopicCategory;
import app.model.VoteState;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

public class AddPonderPost extends BaseRequestTask<String> {
    public interface AddPostCallback extends ErrorListener {
        void onPosted(String newId);
    }

    private String text;
    private MessageKind convoType;
    private TopicCategory interest;
    private String tags;
    private AddPostCallback listener;

    public AddPonderPost(String text, MessageKind convoType, TopicCategory interest) {
        this.text = text;
        this.convoType = convoType;
        this.interest = interest;

        // The topic name is appended lower-cased, with a ";" only when hashtags were found: tags
        // "fun" and a topic printing as "Music" give "fun;music", and no tags give just "music".
        tags = DeviceInfo.parseHashtags(text);

        // Add topic.
        tags = String.format("%s%s%s", tags, tags.length() > 0 ? ";" : "", interest.toString().toLowerCase());
    }

    @Override
    public void send() {
        // The server's interest index is one lower than the enum ordinal.
        Request<String> req = new StringRequest(Request.Method.POST, "https://api.service.example/paradiseponder_addpost", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> p = new HashMap<>();
                p.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                p.put("text", text);
                p.put("convoType", MessageKind.toTag(convoType));
                p.put("tags", tags);
                // Example: a topic with ordinal 3 is sent as "2", and one with ordinal 0 would be
                // sent as "-1".
                p.put("interest", String.valueOf(interest.ordinal() - 1));
                return p;
            }
        };
        // At most two 16-second attempts, with no timeout growth between them.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0));
        AppContext.getInstance().add(req);
    }

    @Override
    public void onResponse(String result) {
        // The reply's characters are turned back into bytes as ISO-8859-1 and decoded as UTF-8,
        // recovering multi-byte text from a body that was read as Latin-1.
        PonderPost p = new PonderPost(new String(result.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), java.nio.charset.StandardCharsets.UTF_8), ContactCache.getInstance().getCurrentUserId(), text, convoType, interest,
                0, 1, false,
                0, VoteState.NONE);
        PonderCache.getInstance().storePost(p);
        PonderCache.getInstance().refreshPost(p.postId);
        // Both timestamps come from separate nowMillis calls, so they can differ by a few
        // milliseconds.
        UserPrefs.getInstance().setLastParadisePonderPulled(ChatText.nowMillis());
        UserPrefs.getInstance().setSocialPostedTime(FeedFilter.Ponder, ChatText.nowMillis());

        if (listener != null)
            listener.onPosted(p.postId);
    }

    /**
     * Registers the same object for the inherited error path and for onPosted; without it no
     * outcome reaches the caller through this task.
     */
    public void setListener(AddPostCallback listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
