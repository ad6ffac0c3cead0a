/*
 * Sends the platform and the stored last-sync time, parses the JSON answer on a separate thread
 * through SyncProcessor, and calls the listener with the result. A static counter tracks syncs in
 * flight. send() raises it, and it drops once on a network error, or once after parsing ends
 * whether parsing worked or failed. So isSyncing() stays true from the send until the parse thread
 * finishes.
 */
package app.network;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import app.backup.ErrorLogger;
import app.cache.SyncProcessor;
import app.model.LogTag;
import app.settings.UserPrefs;

/**
 * Pulls everything new for the current user since the last sync (messages, activity, friend
 * updates, state) and hands it to SyncProcessor; then replays the queued commands.
 */
public class AccountSync extends FormTask {
    /**
     * Every method has a default, so a listener overrides only what it needs. onSynced falls
     * through to onVersionReady, and errors fall through to onToast with the message text.
     */
    public interface AccountSyncListener extends ErrorListener {
        default void onSynced(SyncProcessor.SyncResult result) {
            onVersionReady(result);
        }

        default void onVersionReady(SyncProcessor.SyncResult result) {
        }

        default void onToast(String message) {
        }

        @Override
        default void onError(String error) {
            onToast(error);
        }
    }

    /**
     * Shared by all instances: two overlapping syncs hold it at 2, and isSyncing() turns false
     * only after both end.
     */
    private static final AtomicInteger activeSyncs = new AtomicInteger();
    private AccountSyncListener listener;

    public AccountSync() {
        super("https://api.service.example/account_sync", 16000);
    }

    public static boolean isSyncing() {
        return activeSyncs.get() > 0;
    }

    @Override
    public void send() {
        activeSyncs.incrementAndGet();
        super.send();
    }

    public void start() {
        send();
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("device", "android");
        // The time comes from UserPrefs and is not changed by this class.
        params.put("time", String.valueOf(UserPrefs.getInstance().getLastSyncTime()));
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error) {
        activeSyncs.decrementAndGet();
        super.onErrorResponse(error);
    }

    @Override
    public void onResponse(String response) {
        // Parsing runs on a new thread, so the listener is called from that thread.
        new Thread(() -> {
            try {
                // Any exception from the JSON parse, parseSyncPayload or flushPending lands in the
                // catch, which reports a generic message instead of the exception text.
                SyncProcessor.SyncResult result = SyncProcessor.getInstance().parseSyncPayload(new JSONObject(utf8(response)));
                // Queued commands are replayed only after the payload is parsed, and before the
                // listener hears of the result.
                flushPending();
                if (listener != null)
                    listener.onSynced(result);
            } catch (Exception e) {
                ErrorLogger.log(LogTag.Other, "Sync parsing failed");
                if (listener != null)
                    listener.onError("Something went wrong. Please contact support if you're on the latest version of the app.");
            } finally {
                activeSyncs.decrementAndGet();
            }
        }).start();
    }

    public void setListener(AccountSyncListener listener) {
        super.setErrorListener(listener);
        this.listener = listener;
    }
}
