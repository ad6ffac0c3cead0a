/*
 * Posts a question id and a friend's username to the direct-to endpoint. FormTask adds the sender
 * as fromusername. The reply body is ignored, and any reply that is not an error is reported as
 * onSuccess.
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
 * Directs a received question to a friend.
 */
public class DirectToQuestionRequest extends FormTask {
    public interface DirectToQuestionListener extends ErrorListener {
        void onSuccess();
    }

    private String qid;
    private String friendUsername;
    private DirectToQuestionListener listener;

    public DirectToQuestionRequest(String qid, String friendUsername) {
        super("https://app.example/question_directto");
        this.qid = qid;
        this.friendUsername = friendUsername;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("qid", qid);
        // The friend goes under tousername, while FormTask puts the sender under fromusername, so
        // the form names both ends.
        params.put("tousername", friendUsername);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(DirectToQuestionListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
