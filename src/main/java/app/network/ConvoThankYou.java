/*
 * Posts the conversation key as threadid together with the message, and calls onDone() on any
 * answer without reading the body. It has no execute() wrapper, so callers set the listener and
 * call send().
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
 * Thanks the other side of a conversation.
 */
public class ConvoThankYou extends FormTask {
    public interface ThankYouListener extends ErrorListener {
        void onDone();
    }

    private String threadKey;
    private String message;
    private ThankYouListener listener;

    public ConvoThankYou(String threadKey, String message) {
        super("https://service.example/convo_thankyou");
        this.threadKey = threadKey;
        this.message = message;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The field name threadid differs from the constructor's threadKey, but the value goes
        // through unchanged.
        params.put("threadid", threadKey);
        params.put("message", message);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onDone();
    }

    public void setListener(ThankYouListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
