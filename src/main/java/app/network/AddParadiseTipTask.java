/*
 * Publishes a new tip for the current user and records it locally once the server confirms. The
 * constructor captures the text and conversation type, and also extracts the hashtags. send()
 * queues a form-encoded POST in which this task is both the success listener and the error
 * listener. onResponse builds a TipsPost from the reply, stores and refreshes it, stamps two time
 * preferences and then notifies the callback. Call setCallback before send() if the caller needs
 * to hear either outcome.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.DeviceInfo;
import app.core.AppContext;
import app.data.TipsPost;
import app.model.FeedFilter;
import app.model.MessageKind;
import app.settings.UserPrefs;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class AddParadiseTipTask extends BaseRequestTask<String> {
    public interface AddParadiseTipCallback extends BaseRequestTask.ErrorListener {
        void onAdded(String tipId);
    }
    private String text;
    private MessageKind convoType;
    private String tags;
    private AddParadiseTipCallback callback;
    public AddParadiseTipTask(String text, MessageKind convoType) {
        this.text = text;
        this.convoType = convoType;
        // Hashtags are extracted only once, here, so the tags that are sent always come from the
        // text given to the constructor.
        this.tags = DeviceInfo.parseHashtags(text);
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/paradisetips_addpost", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return AddParadiseTipTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                // Volley calls getParams while it builds the request body, so the user id is read
                // at that moment, not when the task is created.
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("text", text);
                data.put("convoType", MessageKind.toTag(convoType));
                data.put("tags", tags);
                return data;
            }
        };
        // The timeout is 16000 ms with one retry, and the zero backoff multiplier keeps the
        // timeout fixed: at most two attempts of 16 seconds each.
        req.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // The response body is TipsPost's first argument. The store update and the callback both
        // use tip.postId from the resulting object.
        TipsPost tip = new TipsPost(response, ContactCache.getInstance().getCurrentUserId(), text, convoType);
        DataStore.getInstance().storePost(tip);
        DataStore.getInstance().refreshPost(tip.postId);
        UserPrefs.getInstance().setLastParadiseTipsPulled(ChatText.nowMillis());
        UserPrefs.getInstance().setSocialPostedTime(FeedFilter.Tips, ChatText.nowMillis());
        // The callback fires only after the post is stored and refreshed, so a listener that reads
        // DataStore already finds the new tip.
        if (callback != null)
            callback.onAdded(tip.postId);
    }

    /**
     * The same object is registered as the base error listener and as the success callback, so one
     * implementation receives both outcomes.
     */
    public void setCallback(AddParadiseTipCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

}
