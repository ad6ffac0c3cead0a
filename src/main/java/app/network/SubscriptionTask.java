/*
 * Moves this device's Firebase Cloud Messaging subscription from one topic to another, without any
 * request to the app's own server. send() starts the unsubscribe from oldTopic. Its completion
 * handler subscribes to newTopic only on success. The second handler calls onResponse on success,
 * which tells the listener onDone. A failure at either step reports "Operation Failed" and stops
 * the chain.
 */
package app.network;

import app.model.WorldMode;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.gms.tasks.Task;

public class SubscriptionTask extends BaseRequestTask<String> {
    public interface SubscriptionListener extends ErrorListener { void onDone(); @Override void onError(String message); }
    private String oldTopic, newTopic;
    private WorldMode feedType;
    private int feedIndex;
    private SubscriptionListener callback;

    public SubscriptionTask(String oldTopic2, String newTopic2, int feedIndex2, WorldMode feedType2) {
        super();
        this.oldTopic = oldTopic2;
        this.newTopic = newTopic2;
        this.feedIndex = feedIndex2;
        this.feedType = feedType2;
    }

    @Override
    public void send() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.oldTopic).addOnCompleteListener(task -> onUnsubscribed(task));
    }

    /**
     * When task.isSuccessful() is false, the chain stops with "Operation Failed" and newTopic is left
     * unchanged. With no callback set, the failure is dropped.
     */
    private void onUnsubscribed(Task<Void> task) {
        if (task.isSuccessful()) {
            FirebaseMessaging.getInstance().subscribeToTopic(this.newTopic).addOnCompleteListener(result -> onSubscribed(result));
        } else if (this.callback != null) {
            this.callback.onError("Operation Failed");
        }
    }

    /**
     * Runs only after oldTopic was dropped, so a failure here leaves the old subscription removed
     * and the new one absent.
     */
    private void onSubscribed(Task<Void> task) {
        if (task.isSuccessful()) {
            onResponse("");
        } else if (this.callback != null) {
            this.callback.onError("Operation Failed");
        }
    }

    @Override
    public void onResponse(String response) {
        switch (this.feedType) {
        }
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    public void setCallback(SubscriptionListener callback2) {
        super.setErrorListener(callback2);
        this.callback = callback2;
    }
}
