/*
 * Loads reported questions for a moderator screen through a Volley POST. getQuestions clears the
 * error, sends a fresh ReportedQuestionsTask and returns the shared LiveData; the task later sets
 * either the parsed rows, or an empty list along with errorMessage. Every call sends a new
 * request, so with two requests in flight the one answered last decides what observers see.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.cache.ContactCache;
import app.core.AppContext;
import app.network.BaseRequestTask;

/**
 * Reported questions for the moderators, normal or muted. Each row holds username (the question
 * id), text, convoType, reportBy and reportReason. On failure errorMessage is set and an empty
 * list is posted, as in UserReportsViewModel.
 */
public class ReportedQuestionsViewModel extends ViewModel {

    public String errorMessage;

    /**
     * Created on the first getQuestions call and reused after, so observers keep one LiveData
     * across reloads.
     */
    private MutableLiveData<ArrayList<HashMap<String, String>>> questions;

    public LiveData<ArrayList<HashMap<String, String>>> getQuestions(boolean muted) {
        errorMessage = null;
        if (questions == null)
            questions = new MutableLiveData<>();
        new ReportedQuestionsTask(muted).send();
        return questions;
    }

    /**
     * An inner class so its callbacks can write the view model's questions and errorMessage.
     */
    private class ReportedQuestionsTask extends BaseRequestTask<String> implements BaseRequestTask.ErrorListener {
        private final boolean muted;

        ReportedQuestionsTask(boolean muted) {
            this.muted = muted;
            setErrorListener(this);
        }

        @Override
        public void send() {
            StringRequest req = new StringRequest(Request.Method.POST, "https://app.example/admingetreportedquestions", this, this) {
                @Override
                public Map<String, String> getHeaders() {
                    return authHeaders();
                }

                @Override
                protected Map<String, String> getParams() {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("fromusername", ContactCache.getInstance().getCurrentUserId());
                    // The muted flag is sent as "1" or "0", choosing between the muted list and
                    // the normal one.
                    data.put("muted", muted ? "1" : "0");
                    return data;
                }
            };
            // Volley waits 9 seconds, retries once and keeps the same timeout for the retry, since
            // the backoff multiplier is 0.
            req.setRetryPolicy(new DefaultRetryPolicy(9000, 1, 0f));
            AppContext.getInstance().addRequest(req);
        }

        @Override
        public void onResponse(String response) {
            try {
                JSONArray rows = new JSONArray(response);
                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<>();
                    // Each key of a row is copied as a string value, so the map holds whatever
                    // columns the server sends.
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        item.put(key, row.getString(key));
                    }
                    list.add(item);
                }
                errorMessage = null;
                questions.setValue(list);
            } catch (Exception e) {
                // A body that is not an array of objects ends in onError with a generic message,
                // so observers still get an empty list.
                onError("Something went wrong.");
            }
        }

        @Override
        public void onError(String error) {
            errorMessage = error;
            questions.setValue(new ArrayList<>());
        }
    }
}
