/*
 * Shows user search results as a flat RecyclerView list, each row with name, gender, age group,
 * location, points, avatar and an add button. Binding fills in the labels and makes the whole row
 * add the user to ContactCache and open their profile in AddReport mode. It also sets the add
 * button from the cached friend and pending sets and takes the avatar from memory, the disk cache
 * or a network ImageLoadRequest. Late image and friend-request callbacks check the holder's
 * current state so they only touch a row still showing the same user. setResults swaps the whole
 * list and redraws every row.
 */
package app.friends;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.ImageFormat;
import app.model.ScreenType;

import app.network.FriendRequest;
import app.network.ImageLoadRequest;

import app.data.UserProfile;

import java.util.ArrayList;

public class SearchResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final AppCompatActivity activity;
    /**
     * Never null: both the constructor and setResults replace a null list with an empty one, so
     * getItemCount returns 0 instead of failing.
     */
    private ArrayList<UserProfile> results;

    public SearchResultsAdapter(AppCompatActivity activity, ArrayList<UserProfile> results) {
        this.activity = activity;
        this.results = (results == null) ? new ArrayList<>() : results;
    }

    /**
     * A null ageFilter is written back into the profile as AgeRange.All, which matches no case, so
     * it yields "N/A"; only the three listed ranges get localized labels.
     */
    private String ageGroupLabel(UserProfile user) {
        if (user.ageFilter == null) {
            user.ageFilter = AgeRange.All;
        }
        switch (user.ageFilter) {
            case Above20s:
                return activity.getString(R.string.above20s);
            case In20s:
                return activity.getString(R.string.in20s);
            case Below20s:
                return activity.getString(R.string.below20s);
        }
        return "N/A";
    }

    /**
     * A null genderFilter likewise becomes GenderFilter.All on the profile and shows "N/A"; only
     * Female and Male get localized strings.
     */
    private String genderLabel(UserProfile user) {
        if (user.genderFilter == null) {
            user.genderFilter = GenderFilter.All;
        }
        switch (user.genderFilter) {
            case Female:
                return activity.getString(R.string.female);
            case Male:
                return activity.getString(R.string.male);
        }
        return "N/A";
    }

    /**
     * Adds the user to ContactCache before opening their profile in AddReport mode, so the profile
     * screen runs after the cache already holds them.
     */
    private void openAddReport(UserProfile user, View v) {
        ContactCache.getInstance().addContact(user);
        Intent intent = ProfileActivity.createIntent(activity, ProfileActivity.ProfileMode.AddReport, user.username);
        activity.startActivity(intent);
    }

    public void setResults(ArrayList<UserProfile> results) {
        this.results = (results == null) ? new ArrayList<>() : results;
        // Rebinds every visible row, because the whole list may have changed.
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final SearchViewHolder evh = (SearchViewHolder) holder;
        final UserProfile user = results.get(position);
        evh.nameView.setText(user.displayName);
        evh.genderView.setText(genderLabel(user));
        evh.ageGroupView.setText(ageGroupLabel(user));
        // The location column shows the profile's friendFilter as text.
        evh.locationView.setText(user.friendFilter.toString());
        evh.pointsView.setText(String.valueOf(user.point));
        // The listener is replaced on every bind, so a recycled row always opens the user it
        // currently shows.
        evh.itemView.setOnClickListener((v) -> openAddReport(user, v));
        bindAddButton(user, evh);
        loadProfileImage(user, evh, position);
    }

    private void loadProfileImage(final UserProfile user, final SearchViewHolder evh, final int position) {
        // Avatars come from three sources in turn: the bitmap already on the profile, the PNG
        // cached on disk under the username, and finally a network request.
        if (user.image == null) {
            user.image = MediaCache2.loadCachedBitmap(user.username, ImageFormat.PNG);
            if (user.image == null) {
                // Storing the default bitmap on the profile means later binds of this user skip
                // the cache and network and draw the rounded default, until onBitmap replaces it.
                user.image = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_default_profile_large);
                evh.profileImage.setImageResource(R.drawable.ic_default_profile_large);
                ImageLoadRequest request = new ImageLoadRequest(user.username, ImageFormat.PNG, ScreenType.Profile);
                request.setListener(new ImageLoadRequest.ImageLoadListener() {
                    @Override
                    public void onBitmap(Bitmap b) {
                        if (b != null) {
                            user.image = b;
                            // The fetched bitmap is kept on the profile and written to the disk
                            // cache as the username plus ".png", so later binds find it without a
                            // request.
                            MediaCache2.saveBitmap(user.username + ".png", b);
                            // The holder may have been rebound to another row meanwhile
                            if (evh.getAdapterPosition() != position) {
                                return;
                            }
                            evh.profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(activity.getResources(), b, 2));
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        // Errors follow the same rule: the row is reset to the default avatar only
                        // if the holder still sits at the requested position.
                        if (evh.getAdapterPosition() != position) {
                            return;
                        }
                        evh.profileImage.setImageResource(R.drawable.ic_default_profile_large);
                    }
                });
                request.send();
                return;
            }
        }
        // Reached when the profile already had a bitmap or one was found in the disk cache.
        evh.profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(activity.getResources(), user.image, 2));
    }

    private void bindAddButton(final UserProfile user, final SearchViewHolder evh) {
        // The button starts disabled for anyone already a friend or with a pending request, and
        // enabled for everyone else.
        if (ContactCache.getInstance().getPendingIds().contains(user.username) ||
                ContactCache.getInstance().getFriends().contains(user.username)) {
            evh.addButton.setEnabled(false);
        } else {
            evh.addButton.setEnabled(true);
        }
        evh.addButton.setOnClickListener((v) -> onAddFriend(evh, user, v));
    }

    private void onAddFriend(SearchViewHolder evh, UserProfile user, View b) {
        // The button is disabled up front; only the onError path below can enable it again, so
        // every early-exit branch leaves it disabled until bindAddButton runs again.
        evh.addButton.setEnabled(false);
        if (ContactCache.getInstance().getFriends().contains(user.username)) {
            UiUtils.showToast(activity, activity.getString(R.string.userexists), Toast.LENGTH_LONG);
        } else if (ContactCache.getInstance().getPendingIds().contains(user.username)) {
            UiUtils.showToast(activity, activity.getString(R.string.befriendpending), Toast.LENGTH_LONG);
        } else if (user.username.equals(ContactCache.getInstance().getCurrentUserId())) {
            UiUtils.showToast(activity, activity.getString(R.string.befriendself), Toast.LENGTH_LONG);
        } else if (ContactCache.getInstance().getPendingIds().size() > 20) {
            UiUtils.showToast(activity, activity.getString(R.string.toomanypending), Toast.LENGTH_LONG);
        } else {
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            progressDialog.show(activity.getSupportFragmentManager(), toString());
            // Unlike the accept request, this FriendRequest carries the display name as well as
            // the username.
            FriendRequest request = new FriendRequest(user.username, user.displayName);
            request.setListener(new FriendRequest.Callback() {
                @Override
                public void onSuccess() {
                    progressDialog.finishProgress();
                    UiUtils.showToast(activity, "Request sent", Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(String msg) {
                    progressDialog.finishProgress();
                    // Re-enabled so the user can retry after a failure, unless the holder now
                    // shows another user, whose bind already set the button.
                    int pos = evh.getAdapterPosition();
                    if (pos >= 0 && pos < results.size() && results.get(pos) == user) {
                        evh.addButton.setEnabled(true);
                    }
                    UiUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
                }
            });
            request.send();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        // The view is inflated with attachToRoot false because RecyclerView attaches each row
        // itself.
        View view = activity.getLayoutInflater().inflate(R.layout.item_friend_search, parent, false);
        return new SearchViewHolder(view);
    }

    /**
     * Holds only the looked-up child views of one row; all data and listeners are set by the
     * adapter on bind.
     */
    private static class SearchViewHolder extends RecyclerView.ViewHolder {

        private final ImageView profileImage;
        private final TextView nameView;
        private final TextView genderView;
        private final TextView ageGroupView;
        private final TextView locationView;
        private final TextView pointsView;
        private final Button addButton;

        public SearchViewHolder(View v) {
            super(v);
            profileImage = v.findViewById(R.id.profile);
            nameView = v.findViewById(R.id.Name);
            genderView = v.findViewById(R.id.gender);
            ageGroupView = v.findViewById(R.id.agegroup);
            locationView = v.findViewById(R.id.location);
            pointsView = v.findViewById(R.id.points);
            addButton = v.findViewById(R.id.btnAdd);
        }

    }

}
