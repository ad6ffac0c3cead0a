/*
 * Sends the whole backup as one form field and calls onSuccess() on any answer, ignoring the body.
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
 * Uploads the chat backup of the current user.
 */
public class BackupUploadRequest extends FormTask {
    public interface BackupUploadListener extends ErrorListener {
        void onSuccess();
    }

    private JSONObject data;
    private BackupUploadListener listener;

    public BackupUploadRequest(JSONObject data) {
        super("https://api.service.example/account_backup", 16000);
        this.data = data;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        // The JSON object is turned into text only when the fields are built. Changes made to it
        // after construction but before sending are therefore included.
        params.put("data", data.toString());
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * Also registers the listener for errors, so one object hears both outcomes.
     */
    public void setListener(BackupUploadListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
