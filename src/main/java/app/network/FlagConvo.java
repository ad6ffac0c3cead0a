/*
 * Sends an admin action on a conversation with a user. The form has the target as tousername, the
 * message, three yes/no switches, a text, and a reason and option that are empty unless set. The
 * form always carries these eight keys beside fromusername. Any reply that is not an error counts
 * as success.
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
 * Admin moderation of a reported conversation.
 */
public class FlagConvo extends FormTask {
    public interface FlagConvoListener extends ErrorListener {
        void onSuccess();
    }

    private String username;
    private String message;
    private boolean sendOut;
    private boolean remove;
    private boolean flag;
    private String text;
    /**
     * Both stay empty unless setReasonAction is called, and both are sent either way.
     */
    private String reason = "";
    private String action = "";
    private FlagConvoListener listener;

    public FlagConvo(String username, String message, boolean sendOut, boolean remove, boolean flag) {
        // The five-argument form sends an empty text.
        this(username, message, sendOut, remove, flag, "");
    }

    public FlagConvo(String username, String message, boolean sendOut, boolean remove, boolean flag, String text) {
        super("https://api.example/adminflagconvo");
        this.username = username;
        this.message = message;
        this.sendOut = sendOut;
        this.remove = remove;
        this.flag = flag;
        this.text = text;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("tousername", username);
        params.put("message", message);
        // Each boolean goes out as "1" for true and "0" for false.
        params.put("sendout", sendOut ? "1" : "0");
        params.put("remove", remove ? "1" : "0");
        params.put("flag", flag ? "1" : "0");
        params.put("text", text);
        params.put("reason", reason);
        // The action is sent under the key option, not action.
        params.put("option", action);
    }

    @Override
    public void onResponse(String response) {
        if (listener != null)
            listener.onSuccess();
    }

    /**
     * Call this before send. The values are read only when the form is built.
     */
    public void setReasonAction(String reason, String action) {
        this.reason = reason;
        this.action = action;
    }

    public void setListener(FlagConvoListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
