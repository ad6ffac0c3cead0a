/*
 * Fetches the backup with an empty form and hands the parsed JSON object to
 * ChatBackup.restoreData. A false result from restoreData gives the specific "Restore failed."
 * error. A reply that is not a JSON object, or any exception, gives the generic message.
 */
package app.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.backup.ChatBackup;
/**
 * Downloads the current user's chat backup and restores it.
 */
public class RestoreBackupRequest extends FormTask {
    public interface RestoreBackupListener extends ErrorListener {
        void onSuccess();
    }

    private RestoreBackupListener listener;

    public RestoreBackupRequest() {
        super("https://api.service.example/account_restore", 16000);
    }

    @Override
    protected void addParams(Map<String, String> params) {
    }

    @Override
    public void onResponse(String response) {
        try {
            if (!ChatBackup.restoreData(new JSONObject(utf8(response)))) {
                if (listener != null)
                    listener.onError("Restore failed.");
                // Returning here keeps onSuccess from also being called after the failure.
                return;
            }
            if (listener != null)
                listener.onSuccess();
        } catch (Exception e) {
            if (listener != null)
                listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
        }
    }

    public void setListener(RestoreBackupListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
