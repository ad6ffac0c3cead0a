/*
 * Builds the Pending section of the friends list from ContactCache. At construction it looks up
 * each pending id in the cached contacts and sorts the results by display name, ignoring case.
 * Rows bind their UserProfile as the view tag and choose their controls from contactStatus:
 * incoming requests get an Accept button that sends a FriendRequest, and outgoing ones show a
 * disabled Waiting button. Tapping an incoming request opens the profile for declining or
 * reporting, while tapping any other row offers to cancel the request through Unfriend. Each
 * network call shows a DelayedProgressDialog that both of its callbacks close with finishProgress.
 */
package app.friends;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.model.UserRelation;

import app.network.FriendRequest;
import app.network.Unfriend;

import app.data.UserProfile;

import java.util.ArrayList;
import java.util.Collections;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

public class PendingFriendsAdapter extends Section {

    /**
     * Supplies resources, the fragment manager for progress dialogs, and the context for toasts.
     */
    private AppCompatActivity activity;
    private ArrayList<UserProfile> pendingUsers;

    /**
     * The header reuses the initial-letter layout of the contacts sections but shows the fixed
     * text "Pending".
     */
    public PendingFriendsAdapter() {
        super(SectionParameters.builder().itemResourceId(R.layout.item_friend_contacts_pending).
                headerResourceId(R.layout.item_friend_contacts_initial).build());
    }

    public PendingFriendsAdapter(AppCompatActivity activity) {
        this();
        this.activity = activity;
        // The list is a snapshot taken once here; later changes to ContactCache show up only in a
        // newly built adapter.
        loadPendingUsers();
    }

    private void loadPendingUsers() {
        pendingUsers = new ArrayList<>();
        // Each pending id is resolved to its full profile from the cached contacts map; the sort
        // below then replaces the order of getPendingIds.
        for (String userId : ContactCache.getInstance().getPendingIds()) {
            pendingUsers.add(ContactCache.getInstance().getContacts().get(userId));
        }
        Collections.sort(pendingUsers, (a, b) -> compareByName(a, b));
    }

    private static int compareByName(UserProfile a, UserProfile b) {
        // Ignoring case makes "alice" sort before "Bob", whereas plain compareTo would put it
        // after, since lowercase letters follow uppercase in char order.
        return a.displayName.compareToIgnoreCase(b.displayName);
    }

    @Override
    public int getContentItemsTotal() {
        return pendingUsers.size();
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final PendingViewHolder evh = (PendingViewHolder) holder;
        final UserProfile user = pendingUsers.get(position);
        evh.itemView.setTag(user);
        evh.nameView.setText(user.displayName);
        if (user.image != null) {
            evh.profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(activity.getResources(), user.image, 2));
        } else {
            evh.profileImage.setImageResource(R.drawable.ic_default_profile_small);
        }
        // Only PendingFriendIn gets an enabled Accept button with a listener; PendingFriendOut
        // gets a disabled Waiting button, and any other status leaves the button untouched by this
        // bind.
        UserRelation state = user.contactStatus;
        if (state == UserRelation.PendingFriendIn) {
            evh.acceptButton.setEnabled(true);
            evh.acceptButton.setText("Accept");
            evh.acceptButton.setOnClickListener((v) -> acceptFriend(evh, user, v));
        } else if (state == UserRelation.PendingFriendOut) {
            evh.acceptButton.setEnabled(false);
            evh.acceptButton.setText("Waiting");
        }
        // Same unseen marking as in the contacts rows: indicator plus unread background while
        // visible is true.
        if (user.visible) {
            evh.newIndicator.setVisibility(View.VISIBLE);
            evh.itemView.setBackgroundResource(R.drawable.list_selector_thread_list_unread);
        } else {
            evh.newIndicator.setVisibility(View.INVISIBLE);
            evh.itemView.setBackgroundResource(R.drawable.list_selector_thread_list_read);
        }
    }

    private void acceptFriend(PendingViewHolder evh, UserProfile user, View v) {
        // Turning clickable off blocks a second tap while the request is in flight; only onError
        // turns it back on, so after success the button stays unclickable.
        evh.acceptButton.setClickable(false);
        final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
        // The adapter's own toString() serves as the fragment tag for the progress dialog.
        progressDialog.show(activity.getSupportFragmentManager(), toString());
        // Accepting is sent as a FriendRequest carrying only the requester's username.
        FriendRequest request = new FriendRequest(user.username);
        request.setListener(new FriendRequest.Callback() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                UiUtils.showToast(activity, "Friend accepted", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String msg) {
                progressDialog.finishProgress();
                // Restores clicks so the user can try accepting again after the error toast.
                evh.acceptButton.setClickable(true);
                UiUtils.showToast(activity, msg, Toast.LENGTH_SHORT);
            }
        });
        request.send();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View v) {
        // With no pending users the library's EmptyViewHolder is used, so no "Pending" header
        // appears.
        if (pendingUsers.size() == 0) {
            return new io.github.luizgrp.sectionedrecyclerviewadapter.utils.EmptyViewHolder(v);
        } else {
            InitialViewHolder evh = new InitialViewHolder(v);
            evh.initialView.setText("Pending");
            return evh;
        }
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View v) {
        return new PendingViewHolder(v);
    }

    private static class InitialViewHolder extends RecyclerView.ViewHolder {

        private final TextView initialView;

        public InitialViewHolder(View v) {
            super(v);
            initialView = v.findViewById(R.id.initial);
        }

    }

    class PendingViewHolder extends RecyclerView.ViewHolder {

        private final ImageView profileImage;
        private final TextView newIndicator;
        private final TextView nameView;
        private final Button acceptButton;

        public PendingViewHolder(View v) {
            super(v);
            profileImage = v.findViewById(R.id.ImagePending);
            newIndicator = v.findViewById(R.id.isNew);
            nameView = v.findViewById(R.id.NamePending);
            acceptButton = v.findViewById(R.id.AcceptPending);
            // Row taps go to onItemClick; both arguments are the row view itself.
            v.setOnClickListener((view) -> onItemClick(v, view));
        }

        private void onItemClick(View v, View view) {
            // The user comes from the tag set in onBindItemViewHolder for whatever this holder
            // currently shows.
            final UserProfile user = (UserProfile) v.getTag();
            // Marks the request as seen in the cache so later binds draw the read style.
            if (user.visible) {
                user.visible = false;
                ContactCache.getInstance().updateContact(user, false);
            }

            // Incoming requests open the profile in DeclineReport mode; every other status,
            // including PendingFriendOut, gets the Waiting dialog.
            if (user.contactStatus == UserRelation.PendingFriendIn) {
                Intent intent = ProfileActivity.createIntent(activity, ProfileActivity.ProfileMode.DeclineReport, user.username);
                v.getContext().startActivity(intent);

            } else {
                AlertDialog dialog = new AlertDialog.Builder(v.getContext()).create();
                dialog.setTitle("Waiting");
                dialog.setMessage("Waiting for user to accept");
                // The neutral button cancels the request, while OK has a null listener and only
                // closes the dialog.
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Cancel Request", (diag, which) -> cancelPendingRequest(user, diag, which));
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", (DialogInterface.OnClickListener) null);
                dialog.show();
            }

        }

        /**
         * Withdraws an outgoing request by sending Unfriend with the "pending" argument for this
         * username, then dismisses the Waiting dialog only on success.
         */
        private void cancelPendingRequest(final UserProfile user, final DialogInterface dialog, int which) {
            final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
            // Here toString() belongs to the view holder, so it is the holder's string that tags
            // the progress dialog fragment.
            progressDialog.show(activity.getSupportFragmentManager(), toString());
            final Unfriend unfriend = new Unfriend(user.username, "pending");
            unfriend.setListener(new Unfriend.UnfriendListener() {
                @Override
                public void onSuccess() {
                    progressDialog.finishProgress();
                    dialog.dismiss();
                }

                @Override
                public void onError(String msg) {
                    progressDialog.finishProgress();
                    // The toast uses the application context rather than the activity.
                    UiUtils.showToast(activity.getApplicationContext(), msg, Toast.LENGTH_SHORT);
                }
            });
            unfriend.send();
        }

    }
}
