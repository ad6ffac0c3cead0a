/*
 * Posts the reason as a single form field and calls onUnregistered() when the server answers,
 * without reading the body. There is no execute() wrapper, so callers set the listener and call
 * send() directly.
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
 * Deletes the current account on the server; the reason is sent along.
 */
public class AccountUnregister extends FormTask {
    public interface AccountUnregisterListener extends ErrorListener {
        void onUnregistered();
    }

    private String reason;
    private AccountUnregisterListener listener;

    public AccountUnregister(String reason) {
        super("https://api.service.example/account_unregister");
        this.reason = reason;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("reason", reason);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onUnregistered();
    }

    /**
     * The same object is registered for errors, so a failed request reaches its onError rather
     * than onUnregistered.
     */
    public void setListener(AccountUnregisterListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
