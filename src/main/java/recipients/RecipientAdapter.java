/*
 * Feeds an autocomplete field with users. The adapter's own list holds the current matches while
 * allUsers keeps every user, so the Filter can search the full set on each keystroke and replace
 * the shown rows with the result.
 */
package recipients;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions for the share screen's recipient field: (user id, display name) pairs whose name
 * contains the typed text; each row shows the display name.
 */
public class RecipientAdapter extends ArrayAdapter<Pair<String, String>> {
    /**
     * A separate copy from the adapter's list, which publishResults clears and refills.
     */
    private final List<Pair<String, String>> allUsers;

    public RecipientAdapter(Activity activity, List<Pair<String, String>> users) {
        super(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(users));
        allUsers = new ArrayList<>(users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base row would show the Pair's toString, so the text is replaced with the display
        // name.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).second);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<Pair<String, String>> found = new ArrayList<>();
                // Matching is a case-insensitive substring test, e.g. "an" finds "Dana" and "Ann";
                // a null or empty text matches every user.
                String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                for (Pair<String, String> user : allUsers)
                    if (user.second.toLowerCase(Locale.getDefault()).contains(typed)) found.add(user);
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Results replace the shown rows entirely; a null value leaves the list empty.
                clear();
                if (results.values != null) addAll((List<Pair<String, String>>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion puts the display name, not the id, into the field.
                return ((Pair<String, String>) resultValue).second;
            }
        };
    }
}
