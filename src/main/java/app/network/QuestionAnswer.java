/*
 * Posts a question id to the answer endpoint. It reports success for any reply that reaches
 * onResponse, without reading the body or changing any local cache.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Tells the server a world question was answered.
 */
public class QuestionAnswer extends FormTask {
    public interface QuestionAnswerListener extends ErrorListener {
        void onSuccess();
    }

    private String qid;
    private QuestionAnswerListener listener;

    public QuestionAnswer(String qid) {
        super("https://app.example/question_answer");
        this.qid = qid;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // Only the question id is sent; this form carries nothing about the answer itself.
        params.put("qid", qid);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(QuestionAnswerListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
