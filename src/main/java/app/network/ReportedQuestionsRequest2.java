/*
 * Sends an admin action string for one reported question id and calls onSuccess on any reply
 * without reading it. Unlike the gallery decision, no local cache is touched, whatever the action
 * is.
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
 * Admin decision on a reported question.
 */
public class ReportedQuestionsRequest2 extends FormTask {
    public interface ReportedQuestionsListener extends ErrorListener {
        void onSuccess();
    }

    private String qid;
    private String action;
    private ReportedQuestionsListener listener;

    public ReportedQuestionsRequest2(String qid, String action) {
        super("https://api.example/adminreportedquestions");
        this.qid = qid;
        this.action = action;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("qid", qid);
        // The action goes out unchanged under the field name option.
        params.put("option", action);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(ReportedQuestionsListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
