/*
 * Supplies a fixed set of reaction icons to a Flexbox-managed list. onCreateViewHolder sizes each
 * icon at twice chatReactSize and gives it the shared click listener. onBindViewHolder sets the
 * image and the position tag that the listener reads.
 */
package reactions;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;

import co.ralvovel.ralvovel.R;

/**
 * The row of message reactions. Each icon's tag is its index, which ChatText.reactionCodeForIndex
 * maps to the reaction code.
 */
public class ReactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The array order is the tag order, e.g. tag 3 is the react32 icon.
     */
    private static final int[] ICONS = {R.drawable.ic_convo_react10, R.drawable.ic_convo_react20,
            R.drawable.ic_convo_react30, R.drawable.ic_convo_react32, R.drawable.ic_convo_react40,
            R.drawable.ic_convo_react50, R.drawable.ic_convo_react60};
    private final View.OnClickListener clickListener;

    public ReactAdapter(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView icon = new ImageView(parent.getContext());
        int size = parent.getResources().getDimensionPixelSize(R.dimen.chatReactSize) * 2;
        icon.setLayoutParams(new FlexboxLayoutManager.LayoutParams(size, size));
        // The listener is set once per holder because it is the same for every icon.
        icon.setOnClickListener(clickListener);
        return new RecyclerView.ViewHolder(icon) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(ICONS[position]);
        // The tag is set on every bind, since a recycled view can come to show another position.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return ICONS.length;
    }
}
