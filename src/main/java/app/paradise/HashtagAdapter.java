/*
 * Shows a list of NameCount entries as hashtag rows in a RecyclerView, with or without their
 * counts, and turns a tap on a row into a ListenerHub.pairNotify call carrying that row's name
 * under the key searchTerm. The view holders read the adapter's current list directly, so a new
 * list must go through setHashtags to have the rows rebound.
 */
package app.paradise;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.ListenerHub;
import app.data.NameCount;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.Locale;

public class HashtagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<NameCount> hashtags;
    private boolean showCounts;

    public HashtagAdapter(ArrayList<NameCount> contacts, boolean showCounts) {
        hashtags = contacts;
        this.showCounts = showCounts;
    }

    /**
     * Returns null for an index at or past the end instead of throwing; bind positions come from
     * getItemCount, so they stay in range.
     */
    public NameCount getHashtag(int position) {
        if (position < hashtags.size())
            return hashtags.get(position);
        return null;
    }

    /**
     * Keeps the caller's list itself rather than a copy, then rebinds every row.
     */
    public void setHashtags(ArrayList<NameCount> contacts) {
        hashtags = contacts;
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return hashtags.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        HashtagViewHolder vh = (HashtagViewHolder) holder;
        NameCount item = getHashtag(position);
        if (showCounts) {
            // For name food and count 12 the row reads food (12).
            vh.label.setText(String.format(Locale.getDefault(), "%s (%d)", item.name, item.count));
        } else {
            vh.label.setText(String.format(Locale.getDefault(), "%s", item.name));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_paradise_searchhashtag, parent, false);
        return new HashtagViewHolder(itemView);
    }

    private class HashtagViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;

        public HashtagViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.searchText);
            itemView.setOnClickListener(this::onHashtagClick);
        }

        private void onHashtagClick(View v) {
            // NO_POSITION comes back while the row is no longer bound to an item, for example
            // after removal and before the next layout, so such a click is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            String search = hashtags.get(position).name;
            ListenerHub.pairNotify(search, "searchTerm");
        }
    }
}
