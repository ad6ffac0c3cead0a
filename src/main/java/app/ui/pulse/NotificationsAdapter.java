package app.ui.pulse;

import android.app.Activity;

import org.json.JSONObject;

import app.paradise.NotificationAdapter;
import app.settings.UserPrefs;

/** The Pulse bell's notification list: the Paradise list read on the Pulse comments dict. */
public class NotificationsAdapter extends NotificationAdapter {
    public NotificationsAdapter(Activity a) {
        super(a);
    }

    @Override
    protected JSONObject commentsDict() {
        return UserPrefs.getInstance().getNewPulseCommentsDict();
    }
}
