/*
 * Supplies the rows of an avatar action list: generate, camera, photo picker and delete, each
 * shown as a tinted icon followed by its label. With allowDelete false, getCount reports one fewer
 * row, so the last entry is never shown.
 */
package app.profile;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarOptionsAdapter extends BaseAdapter {
    private boolean allowDelete;
    private Activity activity;
    private List<Pair<Integer, String>> options;

    public AvatarOptionsAdapter(Activity activity, boolean allowDelete) {
        this.activity = activity;
        this.allowDelete = allowDelete;

        // Delete Photo must stay last: getCount hides options by trimming the tail, not by label.
        options = new ArrayList<>();
        options.add(new Pair<>(R.drawable.ic_profile_random, "Generate Avatar"));
        options.add(new Pair<>(R.drawable.ic_convo_attachment_camera, "Use Camera"));
        options.add(new Pair<>(R.drawable.ic_convo_attachment_photo, "Choose Photos"));
        options.add(new Pair<>(R.drawable.ic_profile_remove, "Delete Photo"));
    }

    @Override
    public Pair<Integer, String> getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        // With four options, allowDelete true gives 4 rows and false gives 3, dropping Delete
        // Photo.
        return allowDelete ? options.size() : (options.size() - 1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<Integer, String> pair = getItem(position);
        if (convertView == null) {
            // The platform simple_list_item_1 layout's root is a TextView, which is why
            // convertView can be cast directly below.
            convertView = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView view = (TextView) convertView;
        Drawable drawable = ContextCompat.getDrawable(activity, pair.first);
        // SRC_ATOP repaints the icon's opaque pixels with the dark text color while keeping its
        // transparency.
        drawable.setColorFilter(ContextCompat.getColor(activity, R.color.darkTextColor), PorterDuff.Mode.SRC_ATOP);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        view.setText(pair.second);
        return convertView;
    }
}
