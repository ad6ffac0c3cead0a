/*
 * Sends the username to block and tells the listener on any reply; no local list is changed here.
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
 * Blocks a user from sending questions to the current user.
 */
public class QuestionBlock extends FormTask {
    public interface BlockListener extends ErrorListener {
        void onSuccess();
        void onFailure(String error);
        /**
         * The default onError forwards to onFailure. An implementer writes only onSuccess and
         * onFailure and still receives errors sent through the ErrorListener side.
         */
        @Override
        default void onError(String error) {
            onFailure(error);
        }
    }

    private String username;
    private BlockListener listener;

    public QuestionBlock(String username) {
        super("https://app.example/question_block");
        this.username = username;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(BlockListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
