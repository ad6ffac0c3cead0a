/*
 * Reports a post or a comment under it. With the report it sends the cached post's content and
 * display name as text and title. SectionCache is read once, in the constructor, so the report
 * carries what was cached when the task was built, not when it was sent.
 */
package app.forum;

import app.cache.ContactCache;
import app.cache.SectionCache;
import app.core.AppContext;
import app.data.Post2;
import com.android.volley.toolbox.StringRequest;
import app.network.BaseRequestTask;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;

import java.util.HashMap;
import java.util.Map;

public class VipForumReportTask extends BaseRequestTask<String> {
    private String pid, cid;
    private String text, title;
    private Listener listener;

    public interface Listener extends BaseRequestTask.ErrorListener {
        void onComplete();
    }

    public VipForumReportTask(String pid, String cid) {
        this.pid = pid;
        this.cid = cid;

        // If pid is not in SectionCache, both fields fall back to a single space, so neither is
        // ever null in the form. Even when cid is set, the text is the post's content, not the
        // comment's.
        Post2 post = SectionCache.getInstance().getSection(pid);
        text = post != null ? post.content : " ";
        title = post != null ? post.displayName : " ";
    }

    @Override
    public void send() {
        Request<String> request = new StringRequest(
                1,
                "https://api.example/vipforumreport",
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
                params.put("pid", pid);
                params.put("title", title);
                params.put("text", text);

                // With a null cid the report is about the post alone and no cid field is sent.
                if (cid != null) {
                    params.put("cid", cid);
                }

                return params;
            }
        };

        // 9 s timeout, one retry at the same timeout.
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null) {
            listener.onComplete();
        }
    }

    public void setListener(Listener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
