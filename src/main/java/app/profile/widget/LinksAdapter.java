/*
 * Lists a fixed set of four link rows in constructor order, each with an icon on the left and a
 * label from string resources. Every row shares the one click listener given by the caller, and
 * onBindViewHolder stores the row index as the view's tag so that listener can tell which row was
 * tapped.
 */
package app.profile.widget;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.List;

public class LinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each pair holds a drawable resource id (first) and a string resource id (second); list order
     * is row order and so tag order.
     */
    private List<Pair<Integer, Integer>> links = new ArrayList<>();
    private View.OnClickListener clickListener;

    public LinksAdapter(View.OnClickListener clickListener) {
        links.add(new Pair<>(R.drawable.ic_sociallinks_facebook, R.string.linksFacebook));
        links.add(new Pair<>(R.drawable.ic_sociallinks_instagram, R.string.linksInstagram));
        links.add(new Pair<>(R.drawable.ic_sociallinks_snapchat, R.string.linksSnapchat));
        links.add(new Pair<>(R.drawable.ic_sociallinks_tiktok, R.string.linksTikTok));
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return links.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinkViewHolder linkHolder = (LinkViewHolder) holder;
        final Pair<Integer, Integer> pair = links.get(position);
        linkHolder.linkText.setCompoundDrawablesWithIntrinsicBounds(pair.first, 0, 0, 0);
        linkHolder.linkText.setText(pair.second);
        // Tag 0 is the first pair added in the constructor; the listener reads it back with
        // getTag().
        linkHolder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_link, parent, false);
        return new LinkViewHolder(view);
    }

    private class LinkViewHolder extends RecyclerView.ViewHolder {

        private final TextView linkText;

        private LinkViewHolder(View view) {
            super(view);
            linkText = (TextView) view.findViewById(R.id.link_item);
            view.setOnClickListener(clickListener);
        }
    }

}
