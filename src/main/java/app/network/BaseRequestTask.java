/*
 * Shared base for the app's Volley request tasks. Subclasses implement send() and onResponse,
 * while this class supplies the auth header, error translation and the replay of queued commands.
 * A failed request enters onErrorResponse, which runs deliverError either at once or 2 seconds
 * later. deliverError turns the VolleyError into a single message for the registered
 * ErrorListener, and subclasses can veto that message through shouldSuppressError.
 */
package app.network;

import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.settings.UserPrefs;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public abstract class BaseRequestTask <T> implements Response.Listener<T>, Response.ErrorListener {
    public interface ErrorListener {
        void onError(String error);
    }

    private ErrorListener errorListener;

    public abstract void send();

    /**
     * With no listener this returns at once, and shouldSuppressError is consulted only when a
     * listener exists. Without a networkResponse (for example a timeout or no connection) the
     * connection text is sent. Headers carrying a "response" entry pass that text on, headers
     * without it give "Operation failed.", and a response with null headers gives the reach-server
     * text.
     */
    private void deliverError(VolleyError response) {
        if (errorListener == null || shouldSuppressError(response))
            return;

        if (response.networkResponse == null)
            errorListener.onError("Connection failure, please ensure internet connection is active.");
        else if (response.networkResponse.headers != null) {
            String errMessage;

            if (response.networkResponse.headers.get("response") == null)
                errMessage = "Operation failed.";
            else
                errMessage = response.networkResponse.headers.get("response");

            errorListener.onError(errMessage);
        }
        else
            errorListener.onError("Failed to reach server, please try again.");
    }

    protected boolean shouldSuppressError(VolleyError response) {
        return false;
    }

    protected void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    protected void runAfterDelay(Runnable runnable) {
        new Handler().postDelayed(runnable, 2000);
    }

    protected HashMap<String, String> authHeaders() {
        HashMap<String, String> result = new HashMap<String, String>();

        //Add the auth token as HTTP header
        result.put("Authorization", UserPrefs.getInstance().getToken());

        return result;
    }

    /**
     * Walks the queued command dictionary from UserPrefs and replays each entry. The
     * "account_upgrade" key goes to AccountUpgrade, and any key with the "shop_buysell" prefix,
     * such as "shop_buysell1000", goes to BuySellTask.replayPending. Other keys are left
     * untouched, and a read failure throws JSONException to the caller.
     */
    protected void flushPending() throws JSONException {
        JSONObject pendingCommands = UserPrefs.getInstance().getQueuedRESTDict();

        if (pendingCommands.length() > 0) {
            for (Iterator<String> itr = pendingCommands.keys(); itr.hasNext(); ) {
                String key = itr.next();

                if (key.equals("account_upgrade"))
                    AccountUpgrade.upgradeFromJson(pendingCommands.getString(key));
                else if (key.startsWith("shop_buysell"))
                    BuySellTask.replayPending(pendingCommands.getString(key));
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError response) {
        // The delivery is wrapped so the same call can run now or after the delay. The
        // sent-questions list it checks grows when BuySellTask completes a "0200" purchase.
        Runnable postError = () -> deliverError(response);

        //Delay error delivery while fewer than four questions have been sent
        if (UserPrefs.getInstance().getSentQuestions().size() < 4)
            runAfterDelay(postError);
        else
            postError.run();
    }
}
