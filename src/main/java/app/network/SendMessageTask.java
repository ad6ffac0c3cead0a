/*
 * Sends a chat message or a first question and keeps the locally stored message in step with the
 * result. send() treats text flagged by ChatText.isReportedSexual as sent without making a
 * request. A first question is blocked while its four-hour cooldown runs; otherwise the message is
 * POSTed, with extra targeting fields for a first question. saveSendState writes a status text
 * into the stored message: empty on success, a retry prompt on failure. Failures also go through
 * removeFromQueue, which records the answer state for the conversation.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.DayStatsTracker;
import app.cache.ListenerHub;
import app.core.AppContext;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.GenderFilter;
import app.model.TopicCategory;
import app.settings.UserPrefs;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

public class SendMessageTask extends BaseRequestTask<String> {
    public interface SendMessageListener extends ErrorListener { void onDone(); @Override void onError(String error); }
    private SendMessageListener callback;
    protected GenderFilter genderFilter;
    protected boolean isSelf;
    private String message;
    protected AgeRange ageGroup;
    protected AnswerState askState;
    /**
     * Passed unchanged to ConversationStore.editMessage together with toUsername.
     */
    protected int sendType;
    protected String toUsername;
    protected TopicCategory interestType;

    public SendMessageTask(String toUsername2, String message2, int sendType2) {
        super();
        // A null recipient becomes an empty string, so the form and the suffix building in
        // saveSendState never see null.
        this.toUsername = toUsername2 == null ? "" : toUsername2;
        this.message = message2;
        this.sendType = sendType2;
        this.askState = AnswerState.NotApplicable;
        this.interestType = TopicCategory.General;
        this.genderFilter = GenderFilter.All;
        this.ageGroup = AgeRange.All;
        this.isSelf = false;
    }

    public SendMessageTask(String toUsername2, String message2, int sendType2, AnswerState askState2, TopicCategory interestType2, GenderFilter genderFilter2, AgeRange ageGroup2, boolean isSelf2) {
        super();
        if (toUsername2 == null) {
            toUsername2 = "";
        }
        // For a first question only the first 14 characters of the recipient are kept. A shorter
        // string makes substring throw StringIndexOutOfBoundsException.
        this.toUsername = askState2 == AnswerState.FirstAsk ? toUsername2.substring(0, 14) : toUsername2;
        this.message = message2;
        this.sendType = sendType2;
        this.askState = askState2;
        this.interestType = interestType2;
        this.genderFilter = genderFilter2;
        this.ageGroup = ageGroup2;
        this.isSelf = isSelf2;
    }

    @Override
    public void send() {
        // Flagged text is never sent. onResponse(null) marks it as delivered locally and still
        // adds a point.
        if (ChatText.isReportedSexual(this.message)) {
            onResponse(null);
        } else if (this.askState != AnswerState.FirstAsk || !isCooldownActive()) {
            Request<String> request = new StringRequest(Request.Method.POST, "https://service.example/convo_sendmessage", this, this) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("tousername", SendMessageTask.this.toUsername);
                    params.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                    params.put("message", SendMessageTask.this.message);
                    if (SendMessageTask.this.askState == AnswerState.FirstAsk) {
                        // The interest index is sent one below the enum ordinal, the inverse of
                        // the +1 applied to "cat" when posts are fetched.
                        params.put("interest", String.valueOf(SendMessageTask.this.interestType.ordinal() - 1));
                        params.put("gender", String.valueOf(SendMessageTask.this.genderFilter.ordinal()));
                        params.put("age", String.valueOf(SendMessageTask.this.ageGroup.ordinal()));
                        params.put("isself", SendMessageTask.this.isSelf ? "1" : "0");
                    }
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    return SendMessageTask.this.authHeaders();
                }
            };
            // 9 second timeout, one retry at the same timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0.0f));
            AppContext.getInstance().addRequest(request);
        } else if (this.callback != null) {
            this.callback.onError("Question limit reached, please try again later.");
        }
    }

    @Override
    protected boolean shouldSuppressError(VolleyError error) {
        String message2;
        // The message comes from one of three cases: no network response at all, a response
        // without a "response" header, or the header's own text. In every case the message is
        // marked failed, the answer state is recorded, and true is returned.
        if (error == null || error.networkResponse == null) {
            message2 = "Connection failure, please ensure internet connection is active.";
        } else if (error.networkResponse.headers == null || !error.networkResponse.headers.containsKey("response")) {
            message2 = "Failed to reach server, please try again.";
        } else {
            message2 = error.networkResponse.headers.get("response");
            // Locked and Not friends replies also notify ListenerHub for this recipient.
            if (message2.equals("Locked")) {
                ListenerHub.roomSendText(this.toUsername);
            } else if (message2.equals("Not friends")) {
                ListenerHub.roomSay(this.toUsername);
            }
        }
        saveSendState("Failed (tap to retry)");
        removeFromQueue();
        if (this.callback != null) {
            this.callback.onError(message2);
        }
        return true;
    }

    protected void saveSendState(String message2) {
        if (this.askState == AnswerState.FirstAsk) {
            if (ConversationStore.getInstance().getConversation(this.toUsername) == null) {
                // Builds the stored key for a new first question. For example, toUsername "abc"
                // with interest ordinal 3, gender ordinal 1, age ordinal 2 and isSelf true becomes
                // "abc_0_2_0_1_2_1". The field itself is changed, so editMessage below and
                // removeFromQueue use the suffixed key.
                this.toUsername += "_0_" + (this.interestType.ordinal() - 1) + "_0_" + this.genderFilter.ordinal() + "_" + this.ageGroup.ordinal() + (this.isSelf ? "_1" : "_0");
            }
            // An empty status means success, so the first slot of the sent-questions list is set
            // to now. That is the time isCooldownActive measures from.
            if ((message2 == null || message2.isEmpty()) && this.askState == AnswerState.FirstAsk) {
                ArrayList<String> questions = UserPrefs.getInstance().getSentQuestions();
                questions.set(0, String.valueOf(ChatText.nowMillis()));
                UserPrefs.getInstance().setSentQuestions(questions);
            }
        } else if (this.askState == AnswerState.NotAnswered || this.askState == AnswerState.Answering) {
            // Messages sent in the NotAnswered or Answering state add 1 to the first of today's
            // three counters.
            DayStatsTracker.getInstance().addToday(1, 0, 0);
        }
        ConversationStore.getInstance().editMessage(this.toUsername, this.sendType, message2);
    }

    // A first question may only be sent once every four hours
    protected boolean isCooldownActive() {
        // 14400000 ms is four hours. Example: with now at 20,000,000 and the stored time at
        // 10,000,000, 20,000,000 - 14,400,000 = 5,600,000 is below 10,000,000, so the cooldown is
        // active. A stored value that is not a number makes parseLong throw.
        if (ChatText.nowMillis() - 14400000L < Long.parseLong(UserPrefs.getInstance().getSentQuestions().get(0))) {
            saveSendState("Failed (tap to retry)");
            removeFromQueue();
            return true;
        }
        return false;
    }

    @Override
    public void onResponse(String response) {
        saveSendState("");
        ContactCache.getInstance().getCurrentContact().point++;
        // A body of exactly "204" sets the thanked count to 5. The null body from the flagged-text
        // path skips this check.
        if (response != null && response.equals("204")) {
            UserPrefs.getInstance().setThankedCount(5);
        }
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    protected void removeFromQueue() {
        // Records this task's askState for the conversation under toUsername, which may already
        // carry the suffix from saveSendState.
        ConversationStore.getInstance().setAnswerState(this.toUsername, this.askState);
    }

    public void setCallback(SendMessageListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
