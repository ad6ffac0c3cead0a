/*
 * Before each send the purchase is written into the queued REST dictionary in UserPrefs under one
 * key. The server's answer removes that entry and marks the cached user as paid. upgradeFromJson
 * rebuilds a task from such a stored entry and sends it with no listener, so a replay reports
 * nothing back.
 */
package app.network;

import java.util.Map;

import org.json.JSONObject;

import app.backup.ErrorLogger;
import app.model.LogTag;
import app.settings.UserPrefs;

/**
 * Sends a premium purchase for the server to verify. The purchase is queued under
 * "account_upgrade" until the server answers, so flushPending() can replay it.
 */
public class AccountUpgrade extends FormTask {
    public interface AccountUpgradeListener extends ErrorListener {
        void onSuccess();
    }

    private String orderId;
    private String purchaseToken;
    private AccountUpgradeListener listener;

    public AccountUpgrade(String orderId, String purchaseToken) {
        super("https://api.service.example/account_upgrade", 16000);
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
    }

    /**
     * Expects an object with orderId and purchaseToken strings; a missing field or bad JSON is
     * logged and nothing is sent.
     */
    public static void upgradeFromJson(String json) {
        try {
            JSONObject payload = new JSONObject(json);
            AccountUpgrade task = new AccountUpgrade(payload.getString("orderId"), payload.getString("purchaseToken"));
            task.setListener(null);
            task.send();
        } catch (Exception ex) {
            ErrorLogger.log(LogTag.Other, "JSON parsing failed");
        }
    }

    /**
     * The entry exists while the request is in flight. If writing it fails, the error is only
     * logged and the request is sent anyway. Because the key is fixed, a replay overwrites its own
     * entry rather than adding a second one, and a newer purchase replaces an older unanswered
     * one.
     */
    @Override
    public void send() {
        try {
            JSONObject dict = UserPrefs.getInstance().getQueuedRESTDict();
            dict.put("account_upgrade", new JSONObject().put("orderId", orderId).put("purchaseToken", purchaseToken));
            UserPrefs.getInstance().setQueuedRESTDict(dict);
        } catch (Exception ex) {
            ErrorLogger.log(LogTag.Other, "JSON parsing failed");
        }
        super.send();
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("orderId", orderId);
        params.put("purchaseToken", purchaseToken);
    }

    @Override
    public void onResponse(String response) {
        // Only a purchase the server verified gets here.
        JSONObject dict = UserPrefs.getInstance().getQueuedRESTDict();
        dict.remove("account_upgrade");
        UserPrefs.getInstance().setQueuedRESTDict(dict);
        // Paid status is set only here, after the queue entry has been cleared.
        UserPrefs.getInstance().cache.setPaidUser(true);
        if (listener != null)
            listener.onSuccess();
    }

    public void setListener(AccountUpgradeListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
