/*
 * Builds the Pulse bell list once, in the constructor, from the stored new-comments object. Each
 * post id becomes one TypedMessage built from its msg, time and scope, and the rows are then
 * sorted newest first. Later changes to the stored object appear only in a new adapter. getView
 * recycles rows and shows each item's type and message.
 */
package app.ui.pulse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import app.backup.ErrorLogger;
import app.data.TypedMessage;
import app.model.AudienceGroup;
import app.model.LogTag;
import app.settings.UserPrefs;
import co.ralvovel.ralvovel.R;

/**
 * The Pulse bell's list: one row a post with new comments, newest first, from the stored new
 * comments ({"msg", "time", "scope"} by post id, scope the room's AudienceGroup ordinal).
 */
public class NotificationsAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<TypedMessage> notifications = new ArrayList<>();

    public NotificationsAdapter(Activity a) {
        activity = a;
        // Read once. The list does not follow later changes to the preference.
        JSONObject dict = UserPrefs.getInstance().getNewPulseCommentsDict();
        try {
            for (Iterator<String> it = dict.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject entry = dict.getJSONObject(key);
                // The dictionary key, which is the post id, becomes the message's first argument;
                // scope is stored as the int ordinal.
                notifications.add(new TypedMessage(key, entry.getString("msg"), entry.getLong("time"), entry.getInt("scope")));
            }
        } catch (Exception e) {
            // One bad entry ends reading. Entries already added stay, and the remaining keys are
            // dropped.
            ErrorLogger.log(LogTag.Other, "Failed to read the new pulse comments");
        }
        // Descending by time. Times 200 and 100 give the 200 row first.
        notifications.sort((a1, a2) -> Long.compare(a2.time, a1.time));
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public TypedMessage getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across a rebuilt list.
        return position;
    }

    @Override
    public View getView(int i, View row, ViewGroup parent) {
        // A recycled row is reused and only its text is replaced.
        if (row == null) row = activity.getLayoutInflater().inflate(R.layout.item_pulse_notification, parent, false);
        TypedMessage item = getItem(i);
        ((TextView) row.findViewById(R.id.bellNotification)).setText(String.format("•(%s) %s", item.type, item.message));
        return row;
    }
}
