/*
 * Shows a list of ChannelInfo achievements in a RecyclerView, each row being the achievement's
 * name with a badge icon above it, and opens an info dialog with the name and description when a
 * row is tapped. onCreateViewHolder inflates the row and caches its TextView in the holder,
 * onBindViewHolder fills it and wires the tap, and openAchievement reads the list again at tap
 * time. The adapter keeps the caller's list reference, so counts and lookups follow whatever that
 * list holds at the moment.
 */
package app.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.UiUtils;
import app.data.ChannelInfo;

import co.ralvovel.ralvovel.R;

import java.util.List;

public class AchievementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ChannelInfo> achievements;
    private Activity activity;

    private static class AchievementViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;

        private AchievementViewHolder(View itemView) {
            super(itemView);
            // Looked up once per inflated row so binds of recycled rows skip findViewById.
            nameView = (TextView) itemView.findViewById(R.id.itemName);
        }
    }

    public AchievementAdapter(Activity activity, List<ChannelInfo> achievements) {
        this.activity = activity;
        this.achievements = achievements;
    }

    private void openAchievement(int position, View view) {
        // The position is the one captured at bind time; if the list has shrunk since then, the
        // tap is ignored instead of indexing past the end.
        if (position < achievements.size()) {
            ChannelInfo info = achievements.get(position);
            UiUtils.showInfoDialog(activity, info.name, info.description);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.item_profile_achievements, parent, false);
        return new AchievementViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AchievementViewHolder items = (AchievementViewHolder) holder;
        final ChannelInfo info = achievements.get(position);
        // Set on every bind because holders are recycled, replacing the listener left from the
        // row's previous position.
        items.itemView.setOnClickListener(view -> openAchievement(position, view));
        // Maps the image string to a drawable; any unrecognized value falls back to the first
        // badge, so every row gets an icon.
        switch (info.image) {
            case "AchievementBadge1":
                // The second argument is the top slot, so the badge sits above the name.
                items.nameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_achievement_badge1, 0, 0);
                break;
            case "AchievementBadge2":
                items.nameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_achievement_badge2, 0, 0);
                break;
            case "AchievementBadge3":
                items.nameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_achievement_badge3, 0, 0);
                break;
            case "AchievementBadge4":
                items.nameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_achievement_badge4, 0, 0);
                break;
            default:
                items.nameView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_achievement_badge1, 0, 0);
                break;
        }
        items.nameView.setText(info.name);
    }

    @Override
    public int getItemCount() {
        return achievements.size();
    }
}
