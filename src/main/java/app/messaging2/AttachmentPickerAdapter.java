/*
 * Supplies the rows of an attachment chooser. A fixed list of icon and label pairs is built once
 * in the constructor. Each pair is drawn into the platform's single-line list item, with its icon
 * tinted and placed left of the text.
 */
package app.messaging2;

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

public class AttachmentPickerAdapter extends BaseAdapter {
    private Activity activity;
    private List<Pair<Integer, String>> items;
    public AttachmentPickerAdapter(Activity parent, boolean audioEnabled) {
        activity = parent;
        items = new ArrayList<>();
        items.add(new Pair(R.drawable.ic_convo_attachment_camera, "Use Camera"));
        items.add(new Pair(R.drawable.ic_convo_attachment_photo, "Choose Photos"));
        // With audioEnabled false the list has two rows, camera then photos; true appends the
        // microphone row at position 2.
        if (audioEnabled)
            items.add(new Pair(R.drawable.ic_convo_attachment_mic, "Use Microphone"));
    }

    @Override
    public Pair<Integer, String> getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        // The id is just the position, which stays stable because items is only filled in the
        // constructor.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        Pair<Integer, String> item = getItem(position);
        if (view == null) {
            // A new row is inflated only when no recycled view is passed in. The cast below relies
            // on simple_list_item_1 having a TextView as its root.
            view = activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1,
                                                        viewGroup,
                                                        false);
        }
        TextView tv = (TextView) view;
        Drawable d = ContextCompat.getDrawable(activity, item.first);
        d.setColorFilter(ContextCompat.getColor(activity, R.color.darkTextColor), PorterDuff.Mode.SRC_ATOP);
        tv.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        tv.setText(item.second);
        return view;
    }
}
