/*
 * Posts one question id to the question-delete endpoint through FormTask, which also sends the
 * current user as fromusername. The reply body is not read, and any reply that is not an error is
 * reported as onSuccess.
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
 * Deletes one of the current user's questions.
 */
public class DeleteQuestionRequest extends FormTask {
    public interface DeleteQuestionListener extends ErrorListener {
        void onSuccess();
    }

    private String qid;
    private DeleteQuestionListener listener;

    public DeleteQuestionRequest(String qid) {
        super("https://app.example/question_delete");
        this.qid = qid;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("qid", qid);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * The same object gets FormTask's error callbacks and this class's success callback.
     */
    public void setListener(DeleteQuestionListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
