/*
 * Lists reported users and lets a moderator close each report. Each item is a string map with
 * username, by, reason and count; binding shows the cached avatar or a default, the formatted
 * reporter and reason, and the count. The OK and Done buttons read the reason text back from its
 * view, map it to an action name, and send a FlagReportedUserTask. When that request succeeds, the
 * first row with that username is removed. Tapping the avatar opens the user's profile.
 */
package app.admin.reports;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ContactCache;
import app.cache.DrawableCache;
import app.cache.UiUtils;
import app.data.UserProfile;
import app.model.UserRelation;
import app.network.FlagReportedUserTask;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ReportedUsersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<HashMap<String, String>> users;
    private final FragmentActivity activity;
    private boolean isAdmin;

    public ReportedUsersAdapter(FragmentActivity activity, ArrayList<HashMap<String, String>> users, boolean isAdmin) {
        this.activity = activity;
        this.users = users;
        this.isAdmin = isAdmin;
    }

    /**
     * Returns null past the end of the list; bind positions are always in range.
     */
    public HashMap<String, String> getItem(int position) {
        if (position < users.size()) {
            return users.get(position);
        }
        return null;
    }

    public void setUsers(ArrayList<HashMap<String, String>> users) {
        updateUsers(users, isAdmin);
    }

    /**
     * Swaps in a new list and rebinds every row.
     */
    public void updateUsers(ArrayList<HashMap<String, String>> users, boolean isAdmin) {
        this.isAdmin = isAdmin;
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ReportedUserViewHolder holder = (ReportedUserViewHolder) viewHolder;

        String username = getItem(position).get("username");
        String reportedBy = getItem(position).get("by");
        String reason = getItem(position).get("reason");
        String count = getItem(position).get("count");

        // Returns null when no avatar is cached for the username, which selects the default
        // profile image.
        final Drawable drawable = DrawableCache.getInstance().getDrawable(holder.itemView.getResources(), username);
        if (drawable != null) {
            holder.avatarView.setImageDrawable(drawable);
        } else {
            holder.avatarView.setImageResource(R.drawable.ic_default_profile_large);
        }

        holder.usernameView.setText(username);
        holder.reasonView.setText(formatReportBy(reportedBy, reason));
        // For a count of 3 this shows "3 Times".
        holder.countView.setText(count + " Times");

        bindClicks(holder, username);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.item_admin_user, parent, false);
        return new ReportedUserViewHolder(itemView);
    }

    protected class ReportedUserViewHolder extends RecyclerView.ViewHolder {

        protected boolean selected = false;

        private final ImageView avatarView;
        private final TextView usernameView;
        private final TextView reasonView;
        private final TextView countView;
        public final Button okButton;
        public final Button doneButton;

        public ReportedUserViewHolder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.imageViewProfile);
            usernameView = itemView.findViewById(R.id.username);
            reasonView = itemView.findViewById(R.id.reason);
            countView = itemView.findViewById(R.id.count);
            doneButton = itemView.findViewById(R.id.btnDone);
            okButton = itemView.findViewById(R.id.btnOk);
            avatarView.setOnClickListener(v -> onAvatarClicked(itemView, v));
        }

        private void onAvatarClicked(View itemView, View v) {
            // Reads the username for the holder's current position at tap time, because the holder
            // may have been rebound since it was constructed.
            String username = users.get(getAdapterPosition()).get("username");
            if (!ContactCache.getInstance().getContacts().containsKey(username)) {
                ContactCache.getInstance().addContact(new UserProfile("name", username, UserRelation.Stranger));
            }

            // launch profile activity
            Intent i = ProfileActivity.createIntent(itemView.getContext(), ProfileActivity.ProfileMode.None, username);
            itemView.getContext().startActivity(i);
        }
    }

    private void deleteUserReport(ReportedUserViewHolder holder, String tousername, String action) {
        DelayedProgressDialog dialog = new DelayedProgressDialog();
        // The adapter's toString() is used as the fragment tag.
        dialog.show(activity.getSupportFragmentManager(), toString());

        FlagReportedUserTask flagReportedTask =
                new FlagReportedUserTask(tousername, action);
        flagReportedTask.setCallback(new FlagReportedUserTask.FlagReportedUserCallback() {
            @Override
            public void onFlagged() {
                dialog.finishProgress();
                int index = -1;
                // The row is found by username rather than by position because rows can be removed
                // while the request is pending; only the first match is removed.
                for (int i = 0; i < users.size(); i++) {
                    if (tousername.equals(users.get(i).get("username"))) {
                        index = i;
                        break;
                    }
                }
                if (index >= 0) {
                    users.remove(index);
                    notifyItemRemoved(index);
                }
            }

            @Override
            public void onError(String message) {
                dialog.finishProgress();
                UiUtils.showToast(holder.itemView.getContext(), message, Toast.LENGTH_SHORT);
            }
        });
        flagReportedTask.send();
    }

    private void bindClicks(ReportedUserViewHolder holder, String username) {
        holder.okButton.setOnClickListener(v -> onOkClicked(holder, username, v));
        holder.doneButton.setOnClickListener(v -> onDoneClicked(holder, username, v));
    }

    private void onOkClicked(ReportedUserViewHolder holder, String username, View v) {
        String reason = holder.reasonView.getText().toString();
        // Rules are checked in order and the first match wins. The exact auto iReport text is
        // tested first, then the iPorno prefix, then a quoted Gallery or Monitor reason, and
        // anything else becomes mixerOk.
        String action = reason.equals(formatReportBy("ireport", "iReport - Auto")) ?
                "iReportOk" : reason.startsWith(formatShortBy("iporno", "iPorno - ")) ?
                "iPornoOk" : reason.contains("\"Gallery\"") ?
                "GalleryOk" : reason.contains("\"Monitor\"") ?
                "MonitorOk" : "mixerOk";
        deleteUserReport(holder, username, action);
    }

    private void onDoneClicked(ReportedUserViewHolder holder, String username, View v) {
        String reason = holder.reasonView.getText().toString();
        // Uses the same matching order as onOkClicked, but with the Done suffix, so the two
        // buttons only differ in the action sent.
        String action = reason.equals(formatReportBy("ireport", "iReport - Auto")) ?
                "iReportDone" : reason.startsWith(formatShortBy("iporno", "iPorno - ")) ?
                "iPornoDone" : reason.contains("\"Gallery\"") ?
                "GalleryDone" : reason.contains("\"Monitor\"") ?
                "MonitorDone" : "mixerDone";
        deleteUserReport(holder, username, action);
    }

    private String formatReportBy(String by, String reason) {
        // For by "ann" and reason "spam" this gives By: ann, a line break, then "spam" in double
        // quotes.
        return String.format("By: %s\n\"%s\"", by, reason);
    }

    private String formatShortBy(String by, String reason) {
        String text = String.format("By: %s\n\"%s\"", by, reason);
        // Drops the last two characters, which are the closing quote and the trailing space of a
        // reason ending in a space. For iporno with "iPorno - " the prefix ends at the hyphen, so
        // any reason that starts with iPorno - matches.
        return text.substring(0, text.length() - 2);
    }
}
