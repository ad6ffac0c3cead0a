/*
 * Ends a chat thread on the server, optionally filing a report that carries the thread's messages,
 * then drops the thread from local storage. messagesToJson turns a conversation into the report
 * text that is passed to the three-argument constructor. send decides among three outcomes: refuse
 * the report, skip the network entirely, or post. onResponse then removes the thread and, when
 * report text was given, records the reporting time in user preferences.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.core.AppContext;
import app.data.ChatMessage;
import app.data.Conversation;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import app.model.Perspective;
import app.settings.UserPrefs;

public class ConvoReportTask extends BaseRequestTask<String> {

    public interface ConvoReportListener extends ErrorListener {
        void onSuccess();
        @Override
        void onError(String msg);
    }

    private ConvoReportListener listener;

    private String threadId;
    private String option;
    private String reportText;

    /**
     * Used when no report is filed. option is left out of the request and isReport is sent as "n".
     */
    public ConvoReportTask(String threadId) {
        this.threadId = threadId;
        this.option = null;
        this.reportText = null;
    }

    public ConvoReportTask(String threadId, String option, String reportText) {
        this.threadId = threadId;
        this.option = option;
        this.reportText = reportText;
    }

    // Keys are "<two-digit index>_<speaker>" so the message order survives in the JSON object.
    public static String messagesToJson(Conversation conversation) {
        // Any failure while building the JSON yields an empty string. A null or empty conversation
        // yields "{}". send treats both as no report.
        try {
            JSONObject json = new JSONObject();
            if (conversation != null && conversation.messages != null) {
                if (conversation.messages.size() > 0) {
                    for (int i = 0; i < conversation.messages.size(); i++) {
                        ChatMessage m = conversation.messages.get(i);
                        // The user's own lines are keyed with the current user id and other lines
                        // with the first segment of the sender's name. For example, the third
                        // message, sent by self, becomes "02_" followed by the current id.
                        String username = m.speaker == Perspective.Self ? ContactCache.getInstance().getCurrentUserId() : ContactCache.firstSegment(m.username);
                        String key = String.format("%02d_%s", i, username);
                        json.put(key, m.text);
                    }
                }
            }
            return json.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void send() {
        // A report counts only if its text is non-null, non-empty and not "{}".
        final boolean reported = reportText != null && reportText.length() != 0 && !reportText.equals("{}");
        // For a non-admin user whose point is below 120, the report never reaches the server.
        // onResponse still runs, so the thread is removed locally, the reporting time is recorded
        // and the listener sees success.
        if (reported && !ContactCache.isAdmin() && ContactCache.getInstance().getCurrentContact().point < 120) {
            onResponse("");
            return;
        }

        // A true result from isReportingBlocked() stops a report here with an error, and nothing
        // is sent.
        if (reported && UserPrefs.getInstance().isReportingBlocked()) {
            listener.onError("Error: Previous reports still being reviewed.");
            return;
        }

        // method 1 = POST
        Request<String> request = new StringRequest(1,
                "https://backend.example/convo_report", this, this) {
            @Override
            public Map<String, String> getHeaders() {
                return authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                params.put("threadid", threadId);
                params.put("isReport", reported ? reportText : "n");
                if (option != null) {
                    params.put("option", option);
                }
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().add(request);
    }

    @Override
    public void onResponse(String resp) {

        // Both store calls run on every success, whether or not a report was filed.
        ConversationStore.getInstance().spawnReplyThread(threadId, false);
        ConversationStore.getInstance().removeConversation(threadId);

        // This tests only for null, so an empty or "{}" text given to the three-argument
        // constructor still records a reporting time.
        if (reportText != null) {
            UserPrefs.getInstance().addReportingTime(ChatText.nowMillis());
        }

        if (listener != null) {
            listener.onSuccess();
        }
    }

    public void setListener(ConvoReportListener errorListener) {
        super.setErrorListener(errorListener);
        this.listener = errorListener;
    }
}
