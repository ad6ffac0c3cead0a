package adapter;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import co.ralvovel.ralvovel.R;

/**
 * The marker over a selected spoke of the personality chart: the trait (the entry's data) and its
 * score.
 */
public class RadarMarkerView extends MarkerView {
    private final TextView content;

    public RadarMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        content = findViewById(R.id.markerContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        content.setText(e.getData() + " " + (int) e.getY());
        super.refreshContent(e, highlight);
    }
}
