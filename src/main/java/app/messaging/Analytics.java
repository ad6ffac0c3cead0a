package app.messaging;

import app.backup.ErrorLogger;
import app.cache.DataStore;
import app.cache.PonderCache;
import app.cache.PulseCache;
import app.data.ActionMeta;
import app.model.LogTag;
import app.model.Tab;
import app.model.VoteState;
import app.settings.UserPrefs;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * Push topic subscriptions (Firebase topics) for posts and friends. The subscribed state of a
 * post is kept in its ActionMeta. Topic changes wait until a push id is registered; flush() sends
 * the waiting ones.
 */
public class Analytics {
    private static final String[] FREQUENCIES = {"never", "sometimes", "often", "always"};
    private static final ArrayList<String[]> pending = new ArrayList<>();

    /** Topic suffix for a friend-post notification frequency (0 never .. 3 always). */
    public static String frequencyName(int frequency) {
        return FREQUENCIES[frequency >= 0 && frequency < FREQUENCIES.length ? frequency : 0];
    }

    public static void subscribe(String topic, String uid, Tab tab) {
        markSubscribed(uid, tab, true);
        queue("+", topic);
    }

    public static void unsubscribe(String topic, String uid, Tab tab) {
        markSubscribed(uid, tab, false);
        queue("-", topic);
    }

    /** Leaves oldTopic and joins newTopic; an empty name is skipped. */
    public static void updateSubscription(String oldTopic, String newTopic, Tab tab) {
        if (!oldTopic.isEmpty()) queue("-", oldTopic);
        if (!newTopic.isEmpty()) queue("+", newTopic);
    }

    public static void log(LogTag tag, String message) {
        ErrorLogger.log(tag, message);
    }

    /** Sends the waiting topic changes once a push id is known. */
    public static synchronized void flush() {
        String pushId = UserPrefs.getInstance().getPushId();
        if (pushId == null || pushId.isEmpty()) return;
        ArrayList<String[]> todo = new ArrayList<>(pending);
        pending.clear();
        for (String[] op : todo) {
            try {
                if (op[0].equals("+")) FirebaseMessaging.getInstance().subscribeToTopic(op[1]);
                else FirebaseMessaging.getInstance().unsubscribeFromTopic(op[1]);
            } catch (Exception e) {
                ErrorLogger.log(LogTag.Notification, "Topic " + op[1] + " failed: " + e.getMessage());
            }
        }
    }

    private static void queue(String op, String topic) {
        synchronized (Analytics.class) {
            pending.add(new String[]{op, topic});
        }
        flush();
    }

    private static void markSubscribed(String uid, Tab tab, boolean subscribed) {
        ActionMeta meta;
        switch (tab) {
            case Pulse: meta = PulseCache.getInstance().getPulseItem(uid); break;
            case Ponder: meta = PonderCache.getInstance().getPonderItem(uid); break;
            case Tips: meta = DataStore.getInstance().getActionMeta(uid); break;
            default: return;
        }
        meta.subbed = subscribed;
        if (meta.uid == null || !meta.uid.equals(uid)) {
            meta.uid = uid;
            meta.scope = tab;
            meta.vote = VoteState.NONE;
            if (tab == Tab.Pulse) PulseCache.getInstance().mergeDraft(meta);
            else if (tab == Tab.Ponder) PonderCache.getInstance().mergeDraft(meta);
            else DataStore.getInstance().mergeDraft(meta);
        } else {
            meta.update();
        }
    }
}
