/*
 * Sends an admin moderation for one user profile. The form carries the user as tousername, the int
 * mode as text, and the moderation string under option. The reply body is not read, and success is
 * reported once the server answers without error.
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
 * Admin moderation of a user profile.
 */
public class FlagProfileRequest extends FormTask {
    public interface FlagProfileListener extends ErrorListener {
        void onSuccess();
    }

    private String username;
    private int mode;
    private String moderation;
    private FlagProfileListener listener;

    public FlagProfileRequest(String username, int mode, String moderation) {
        super("https://api.example/adminflagprofile");
        this.username = username;
        this.mode = mode;
        this.moderation = moderation;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
        params.put("mode", String.valueOf(mode));
        // The moderation string is sent as given, while the int mode is converted; mode 3 goes out
        // as "3".
        params.put("option", moderation);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(FlagProfileListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
