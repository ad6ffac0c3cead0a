/*
 * Supplies a marker's bubble to the map. Because getInfoWindow returns null, the map keeps its
 * default frame and asks getInfoContents for the inside: a row with the category icon beside the
 * title and snippet.
 */
package maps;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.ralvovel.ralvovel.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The bubble over a nearby marker: the marker's category icon (its index is kept in the marker's
 * z-index, in the order of NearbyEditActivity), its name and its description.
 */
public class NearbyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Order matters: the marker's z-index selects an entry, so index 2 picks the cinema icon.
     */
    private static final int[] ICONS = {R.drawable.ic_categorythoughtpressed, R.drawable.ic_categoryfoodpressed,
            R.drawable.ic_categorycinemapressed, R.drawable.ic_categoryheartpressed,
            R.drawable.ic_categorygamepressed, R.drawable.ic_categorylifestylepressed};
    private final Context context;

    public NearbyInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(context);
        // The float z-index is truncated to an int, e.g. 3.0 gives 3. Any value outside 0 to 5
        // falls back to the first icon rather than failing.
        int index = (int) marker.getZIndex();
        icon.setImageResource(ICONS[index >= 0 && index < ICONS.length ? index : 0]);
        row.addView(icon);
        TextView text = new TextView(context);
        text.setText(marker.getTitle() + "\n" + marker.getSnippet());
        text.setPadding(16, 0, 0, 0);
        row.addView(text);
        return row;
    }
}
