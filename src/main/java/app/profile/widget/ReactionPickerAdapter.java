/*
 * Shows seven reaction rows, each an icon above a vote count, for one Poll and highlights the row
 * matching reactionState.react. Row positions stand for reaction codes 10, 20, 30, 32, 40, 50 and
 * 60 in that order. indexOfReaction turns a code into its row, and onBindViewHolder reads each
 * code's count from media.choiceVotes. setData swaps both inputs and rebinds every row, and the
 * shared click listener finds the tapped row through the view's position tag.
 */
package app.profile.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.List;

import app.data.ActionMeta;
import app.data.Poll;

public class ReactionPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Drawable ids in row order; row i must stay aligned with the code that indexOfReaction maps
     * to i and with the code read in the matching onBindViewHolder case.
     */
    private List<Integer> reactionIcons = new ArrayList<>();
    private View.OnClickListener clickListener;
    private Poll media;
    private ActionMeta reactionState;

    public ReactionPickerAdapter(View.OnClickListener clickListener, Poll media, ActionMeta reactionState) {
        reactionIcons.add(R.drawable.ic_convo_react10);
        reactionIcons.add(R.drawable.ic_convo_react20);
        reactionIcons.add(R.drawable.ic_convo_react30);
        reactionIcons.add(R.drawable.ic_convo_react32);
        reactionIcons.add(R.drawable.ic_convo_react40);
        reactionIcons.add(R.drawable.ic_convo_react50);
        reactionIcons.add(R.drawable.ic_convo_react60);
        this.clickListener = clickListener;
        this.media = media;
        this.reactionState = reactionState;
    }

    /**
     * Replaces the poll and reaction state and rebinds all rows, since both the counts and the
     * highlight may change.
     */
    public void setData(Poll media, ActionMeta reactionState) {
        this.media = media;
        this.reactionState = reactionState;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return reactionIcons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReactionViewHolder reactionHolder = (ReactionViewHolder) holder;
        // The tag is the row position, which by the order above stands for one code, e.g. tag 3
        // for 32.
        reactionHolder.itemView.setTag(position);
        int resIc = reactionIcons.get(position);
        // The icon goes above the count text, sized to its intrinsic bounds.
        reactionHolder.reactionText.setCompoundDrawablesWithIntrinsicBounds(0,resIc,0,0);
        // If react is 32, indexOfReaction gives 3, so only row 3 takes selectedCell and the rest
        // stay black. A code without a row gives -1, which matches no position, so no row is
        // highlighted.
        reactionHolder.reactionText.setTextColor(position==indexOfReaction (reactionState.react) ? reactionHolder.itemView.getContext().getColor(R.color.selectedCell) : reactionHolder.itemView.getContext().getColor(R.color.black));
        switch (position) {
            case 0:
                // Each case reads the count for its row's code; a missing entry or a count of 0 or
                // less shows "--", e.g. 5 votes for code 10 shows "5" in row 0.
                reactionHolder.reactionText.setText(media.choiceVotes.get(10) != null && media.choiceVotes.get(10) > 0 ? String.valueOf(media.choiceVotes.get(10)):"--");
                break;
            case 1:
                reactionHolder.reactionText.setText(media.choiceVotes.get(20) != null && media.choiceVotes.get(20) > 0 ? String.valueOf(media.choiceVotes.get(20)):"--");
                break;
            case 2:
                reactionHolder.reactionText.setText(media.choiceVotes.get(30) != null && media.choiceVotes.get(30) > 0 ? String.valueOf(media.choiceVotes.get(30)):"--");
                break;
            case 3:
                reactionHolder.reactionText.setText(media.choiceVotes.get(32) != null && media.choiceVotes.get(32) > 0 ? String.valueOf(media.choiceVotes.get(32)):"--");
                break;
            case 4:
                reactionHolder.reactionText.setText(media.choiceVotes.get(40) != null && media.choiceVotes.get(40) > 0 ? String.valueOf(media.choiceVotes.get(40)):"--");
                break;
            case 5:
                reactionHolder.reactionText.setText(media.choiceVotes.get(50) != null && media.choiceVotes.get(50) > 0 ? String.valueOf(media.choiceVotes.get(50)):"--");
                break;
            case 6:
                reactionHolder.reactionText.setText(media.choiceVotes.get(60) != null && media.choiceVotes.get(60) > 0 ? String.valueOf(media.choiceVotes.get(60)):"--");
                break;
            default:
                reactionHolder.reactionText.setText("-");
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_react, parent, false);
        return new ReactionViewHolder(view);
    }

    private class ReactionViewHolder extends RecyclerView.ViewHolder {

        private TextView reactionText;

        private ReactionViewHolder(View view) {
            super(view);
            reactionText = (TextView) view.findViewById(R.id.reactView);
            view.setOnClickListener(clickListener);
        }
    }

    // Maps a reaction code to its row in the list, or -1 if it has none.
    private int indexOfReaction (int reaction) {
        switch (reaction) {
            case 10:
                return 0;
            case 20:
                return 1;
            case 30:
                return 2;
            case 32:
                return 3;
            case 40:
                return 4;
            case 50:
                return 5;
            case 60:
                return 6;
            default: {
                return -1;
            }
        }
    }

}
