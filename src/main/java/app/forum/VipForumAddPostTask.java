/*
 * Creates a post under topicId from a title, a text and a kind. On success it builds a Post2 from
 * the id the server returns, stores it with SectionCache.putSection and passes the id to the
 * listener. The author is the current user, read both when the form is built and when the reply
 * arrives.
 */
package app.forum;

import app.cache.ContactCache;
import app.cache.SectionCache;
import app.core.AppContext;
import app.data.Post2;
import com.android.volley.toolbox.StringRequest;
import app.model.MessageKind;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import java.util.HashMap;
import java.util.Map;

public class VipForumAddPostTask extends BaseRequestTask<String> {
    private String topicId, title, text;
    private MessageKind convoType;
    private Listener listener;

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onPostAdded(String postId);
    }

    public VipForumAddPostTask(String topicId, String title, String text, MessageKind convoType) {
        this.topicId = topicId;
        this.title = title;
        this.text =  text;
        this.convoType = convoType;
    }
    
    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1, 
                "https://api.example/vipforumaddpost",
                this,
                this
        ) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                // The server field is spelled topicID, the same spelling VipForumGetPostsTask
                // sends.
                params.put("topicID", topicId);
                params.put("title", title);
                params.put("text", text);
                params.put("convoType", MessageKind.toTag(convoType));
                return params;
            }
        };

        // 16 s per attempt, one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(16000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String postId) {
        // The whole response string becomes the post id. Time, like count and comment count are
        // not set here, unlike posts loaded by VipForumGetPostsTask, which fills them from the
        // server.
        Post2 post = new Post2(ContactCache.getInstance().getCurrentUserId(), title, text, topicId, postId, convoType);
        // The post is cached before the listener fires, so the listener can look it up in
        // SectionCache right away.
        SectionCache.getInstance().putSection(post);

        if (listener != null) {
            listener.onPostAdded(post.id);
        }
    }

    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
