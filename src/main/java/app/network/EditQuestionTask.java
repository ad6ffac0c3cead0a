/*
 * Edits the text of one of the current user's questions. The constructor builds the server key
 * from the current user id and the part of qid that ChatText.sliceAfterColon returns. send() posts
 * that key with the new text. onResponse writes the text into the matching local conversation
 * message and then notifies the callback.
 */
package app.network;

import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.core.AppContext;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

public class EditQuestionTask extends BaseRequestTask<String> {
    private String questionKey;
    private String text;
    private EditQuestionCallback callback;

    public EditQuestionTask(String qid, String text) {
        // The current user id and the sliceAfterColon(qid) result are joined with no separator.
        // For user "u1", the key is "u1" followed directly by that slice.
        questionKey = ContactCache.getInstance().getCurrentUserId() + ChatText.sliceAfterColon(qid);
        this.text = text;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/question_edit", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return EditQuestionTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("qid", questionKey);
                data.put("text", text);
                return data;
            }
        };
        // The timeout is 9000 ms with one retry and a fixed timeout, so at most two attempts.
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    @Override
    public void onResponse(String response) {
        // sliceAfterColon is applied again to the combined key to get the id passed to
        // ConversationStore. The local text changes only after the server accepts the edit.
        ConversationStore.getInstance().updateMessageText(ChatText.sliceAfterColon(questionKey), text);
        if (callback != null)
            callback.onEdited();
    }

    /**
     * Registers the callback for both error reports and the onEdited success call.
     */
    public void setCallback(EditQuestionCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface EditQuestionCallback extends BaseRequestTask.ErrorListener {
        void onEdited();
    }

}
