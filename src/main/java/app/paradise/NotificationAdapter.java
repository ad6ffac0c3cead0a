/*
 * Lists pending Paradise comment notifications in a ListView, building them from the dictionary
 * stored in UserPrefs, where each key maps to an object with msg, time and scope fields. Records
 * are sorted newest first. notifyDataSetChanged reloads that dictionary before refreshing, so
 * callers see the current prefs instead of the snapshot taken at construction.
 */
package app.paradise;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.backup.ErrorLogger;
import app.data.TypedRecord;
import app.model.LogTag;
import app.model.Tab;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONObject;

public class NotificationAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<TypedRecord> notifications;

    public NotificationAdapter(Activity a) {
        this.activity = a;
        loadNotifications();
    }

    private void loadNotifications() {
        notifications = new ArrayList<TypedRecord>();
        JSONObject newDict = UserPrefs.getInstance().getNewParadiseCommentsDict();

        // A missing field or a value that is not an object ends the loop; records added before the
        // failure are kept and still sorted.
        try {
            Iterator<String> it = newDict.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject asset = newDict.getJSONObject(key);
                TypedRecord cr = new TypedRecord(key, asset.getString("msg"), asset.getLong("time"), asset.getInt("scope"));
                notifications.add(cr);
            }
        } catch (Exception e) {
            ErrorLogger.log(LogTag.Other, "Failed to get initSources");
        }

        // newest first
        if (notifications.size() > 0)
            Collections.sort(notifications, (o1, o2) -> {
                // With o1.time 100 and o2.time 200 the difference is 100, so 1 is returned and o1
                // sorts after o2, putting 200 first; comparing signs avoids casting a long
                // difference to int.
                long diff = o2.time - o1.time;
                if (diff > 0L) return 1;
                if (diff < 0L) return -1;
                return 0;
            });
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public TypedRecord getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public View getView(int i, View row, ViewGroup viewGroup) {
        TypedRecord chatroom = getItem(i);

        if (row == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            row = inflater.inflate(R.layout.item_pulse_notification, viewGroup, false);
        }

        // Any scope other than Tab.Tips is labelled Ponder, giving rows such as •(Tips) followed
        // by the message.
        String notType = (chatroom.scope == Tab.Tips) ? "Tips" : "Ponder";
        TextView tv = row.findViewById(R.id.bellNotification);
        tv.setText(String.format("•(%s) %s", notType, chatroom.message));

        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        loadNotifications();
        super.notifyDataSetChanged();
    }
}
