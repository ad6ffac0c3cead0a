/*
 * Posts an empty form to the block-clear endpoint and calls onSuccess for any reply that reaches
 * onResponse. Local state is not touched and the body is not read.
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
 * Clears the current user's question block list.
 */
public class QuestionBlockClear extends FormTask {
    public interface BlockClearListener extends ErrorListener {
        void onSuccess();
    }

    private BlockClearListener listener;

    public QuestionBlockClear() {
        super("https://app.example/question_blockclear");
    }

    /**
     * No fields are added, and this form does not name whose list is cleared.
     */
    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(BlockClearListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
