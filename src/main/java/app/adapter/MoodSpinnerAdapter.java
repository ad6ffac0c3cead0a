package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralvovel.ralvovel.R;

/**
 * Spinner of moods for a new Pulse post: each row shows a mood's icon and name. The names and
 * icons are paired by index; getItem gives the name.
 */
public class MoodSpinnerAdapter extends ArrayAdapter<String> {
    private final int layout;
    private final int[] icons;

    public MoodSpinnerAdapter(Context context, int layout, String[] names, int[] icons) {
        super(context, layout, names);
        this.layout = layout;
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layout, parent, false);
        ((ImageView) row.findViewById(R.id.moodIcon)).setImageResource(icons[position]);
        ((TextView) row.findViewById(R.id.moodName)).setText(getItem(position));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
