/*
 * Requests a batch of questions matching the user's interests, turns each new one into a local
 * conversation and publishes the resulting list. send() raises the shared isLoading flag and posts
 * the interests, a count of 3 and an optional qid. onResponse moves parsing to a new thread.
 * There, parseQuestions feeds each unseen question through SyncProcessor as a synthetic message,
 * reads the conversation back and builds a QuestionItem from it. isLoading is cleared when parsing
 * ends or when the error path reaches shouldSuppressError.
 */
package app.network;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.QuestionCache;
import app.cache.SyncProcessor;
import app.core.AppContext;
import app.data.Conversation;
import app.data.QuestionItem;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.MessageKind;
import app.model.ReadState;
import app.model.TopicCategory;
import app.settings.UserPrefs;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchQuestionsTask extends BaseRequestTask<String> {
    /**
     * The flag is static and public, so every instance shares it. send() on any instance raises
     * it, and the end of parsing or an error on any instance clears it.
     */
    public static boolean isLoading = false;
    private String interests;
    private String qid;
    private FetchQuestionsCallback callback;

    public FetchQuestionsTask(String interestsCsv) {
        this.interests = interestsCsv;
    }
    /**
     * With a qid, the id is added to the request body, and parseQuestions then skips the
     * QuestionCache update.
     */
    public FetchQuestionsTask(String interestsCsv, String qid) {
        this(interestsCsv);
        this.qid = qid;
    }

    private void parseQuestions(String response)  {
        try {
            // Re-encodes to ISO-8859-1 bytes and decodes as UTF-8, recovering UTF-8 text from a
            // Latin-1 decoded response.
            response = new String(response.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            JSONArray json = new JSONArray(response);
            ArrayList<QuestionItem> questions = new ArrayList<QuestionItem>();
            for (int i = 0; i < json.length(); i++) {
                Object item = json.get(i);
                // Every array element must be an object. Any other element makes this cast throw,
                // and the rest of the batch is abandoned in the catch.
                JSONObject data = (JSONObject) item;
                // This local qid shadows the field inside the loop; the qid == null test after the
                // loop reads the field again.
                String qid = data.getString("id");
                long time = data.getLong("time");
                String text = data.getString("text");
                int answerLen = data.getInt("num");
                int points = data.getInt("points");
                int thanked = data.getInt("thanked");
                int gifted = data.getInt("gifted");
                // Questions that already have a conversation are skipped entirely, so only
                // questions new to ConversationStore reach the list.
                if (ConversationStore.getInstance().getConversation(qid) == null) {
                    // Example: user "u1" and id "q9" give the key "msg:u1:q9". After the two puts
                    // below, the payload is {m:{"msg:u1:q9":[time, text]}}, which SyncProcessor
                    // consumes.
                    final String key = String.format("msg:%s:%s", ContactCache.getInstance().getCurrentUserId(), qid);
                    // org.json accepts the unquoted m key. The array starts empty, so time and
                    // text are appended through put rather than written into the format string,
                    // and quotes in the text need no escaping.
                    JSONObject messageRow = new JSONObject(String.format(Locale.getDefault(), "{m:{ \"%s\":[]}}", key));
                    messageRow.getJSONObject("m").getJSONArray(key).put(time);
                    messageRow.getJSONObject("m").getJSONArray(key).put(text);
                    SyncProcessor.getInstance().parseSyncPayload(messageRow);
                    ConversationStore.getInstance().setReadState(qid, ReadState.Read);
                    Conversation convo = ConversationStore.getInstance().getConversation(qid);
                    // If the sync produced no conversation for this id, the question is left out
                    // of the list without any error.
                    if (convo != null) {
                        String summary = convo.messages.get(0).text;
                        MessageKind score = convo.messages.get(0).mediaType;
                        TopicCategory topic = convo.kind;
                        GenderFilter filter = convo.filter;
                        AgeRange range = convo.scope;
                        boolean isArchived = convo.archived;
                        // Example: thanked or gifted at 5 sets the flag and 4 does not. Points of
                        // 129 give halfwayLevel true, while 130 gives false.
                        boolean wellThanked = thanked >= 5;
                        boolean wellGifted = gifted >= 5;
                        boolean halfwayLevel = points >= 130 ? false : true;

                        questions.add(new QuestionItem(qid, summary, score, topic, filter, range, isArchived, wellThanked, wellGifted, halfwayLevel, answerLen));
                    }
                }
            }
            // Only a fetch without qid hands the list to QuestionCache; clearing the badge and
            // calling onLoaded happen in both cases.
            if (qid == null)
                QuestionCache.getInstance().setItems(questions);
            UserPrefs.getInstance().setBadgingAnswer(false);
            if (callback != null)
                callback.onLoaded();
        } catch (Exception e) {
            // An exception partway through leaves the conversations already synced for earlier
            // items in place, but skips setItems and reports onError.
            if (callback != null)
                callback.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
        // Placed after the try/catch, so the shared flag drops however parsing ends.
        isLoading = false;
    }

    @Override
    public void send() {
        final BaseRequestTask<String> listener = this;
        StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/question_get", listener, listener) {
            @Override
            public Map<String, String> getHeaders() {
                return FetchQuestionsTask.this.authHeaders();
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                data.put("interests", interests);
                // The batch size is fixed at 3 per request.
                data.put("count", "3");
                if (qid != null)
                    data.put("qid", qid);
                return data;
            }
        };
        // The flag is raised just before the request is queued, so a check right after send()
        // already sees it set.
        isLoading = true;
        req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
        AppContext.getInstance().addRequest(req);
    }

    /**
     * Always answers false, and clears isLoading on the way, so a failed request does not leave
     * the shared flag raised.
     */
    @Override protected boolean shouldSuppressError(VolleyError response) {
        boolean suppress = false;
        isLoading = suppress;
        return suppress;
    }

    @Override
    public void onResponse(final String response) {
        // Parsing and both callback methods run on this new thread, not on the thread that
        // delivered the response, so a callback that touches the UI must post back to the main
        // thread itself.
        new Thread(new Runnable() {
            public void run() {
                parseQuestions(response);
            }
        }).start();
    }

    /**
     * The callback also serves as the base error listener, so request failures and parse failures
     * reach the same object.
     */
    public void setCallback(FetchQuestionsCallback callback) {
        super.setErrorListener(callback);
        this.callback = callback;
    }

    public interface FetchQuestionsCallback extends BaseRequestTask.ErrorListener {
        void onLoaded();
        @Override
        void onError(String errorString);
    }
}
