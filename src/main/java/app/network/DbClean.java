/*
 * Posts a single mode field and calls onSuccess() on any answer, ignoring the body; callers set
 * the listener and call send().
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
 * Asks the server to clean the current user's stored data.
 */
public class DbClean extends FormTask {
    public interface DbCleanListener extends ErrorListener {
        void onSuccess();
    }

    private String mode;
    private DbCleanListener listener;

    public DbClean(String mode) {
        super("https://api.service.example/account_dbclean");
        this.mode = mode;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The mode string is sent as given. No value is checked or mapped here, so what it selects
        // is decided by the server.
        params.put("mode", mode);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(DbCleanListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
