/*
 * Renders one alphabetical section of a contact list for the sectioned RecyclerView adapter
 * library. The section has a header showing its initial letter and one row per contact with name,
 * points, crown icon, avatar and a new-contact marker. Each bound row stores its UserProfile as
 * the view tag, and the row's click and context-menu handlers read that tag back instead of
 * holding the profile themselves. Tapping a row clears the contact's visible flag through
 * ContactCache before opening its profile, so the next bind draws it as read. Long-pressing offers
 * three menu actions, each carrying an Intent built from the username.
 */
package app.friends;

import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.ContactCache;
import app.cache.MediaCache2;

import app.data.UserProfile;

import java.util.ArrayList;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

public class ContactsAdapter extends Section {

    /**
     * Supplies resources for avatars and the color of the context menu header; it stays null when
     * only the no-argument constructor runs.
     */
    private AppCompatActivity activity;
    private ArrayList<UserProfile> contacts;
    private Character initial;

    /**
     * Fixes the row and header layouts; the data fields are set only by the three-argument
     * constructor, which chains here first.
     */
    public ContactsAdapter() {
        super(SectionParameters.builder().itemResourceId(R.layout.item_friend_contacts).
                headerResourceId(R.layout.item_friend_contacts_initial).build());
    }

    public ContactsAdapter(AppCompatActivity activity, Character initial, ArrayList<UserProfile> contacts) {
        this();
        this.activity = activity;
        this.initial = initial;
        this.contacts = contacts;
    }

    @Override
    public int getContentItemsTotal() {
        return contacts.size();
    }

    @Override
    public void onBindItemViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final ContactViewHolder evh = (ContactViewHolder) holder;
        final UserProfile user = contacts.get(position);
        // The tag is how the click and context-menu handlers learn which contact this recycled
        // view currently shows.
        evh.itemView.setTag(user);
        evh.nameView.setText(user.displayName);
        evh.pointsView.setText(String.valueOf(user.point));
        evh.crownView.setImageResource(ContactCache.crownIcon(user.point));
        // A loaded bitmap is drawn rounded through MediaCache2; without one, the bundled small
        // default icon is used.
        if (user.image != null) {
            evh.profileImage.setImageDrawable(MediaCache2.toRoundedDrawable(activity.getResources(), user.image, 2));
        } else {
            evh.profileImage.setImageResource(R.drawable.ic_default_profile_small);
        }
        // A visible contact counts as unseen and gets the indicator and unread background;
        // INVISIBLE rather than GONE keeps the indicator's space in the layout.
        if (user.visible) {
            evh.newIndicator.setVisibility(View.VISIBLE);
            evh.itemView.setBackgroundResource(R.drawable.list_selector_thread_list_unread);
        } else {
            evh.newIndicator.setVisibility(View.INVISIBLE);
            evh.itemView.setBackgroundResource(R.drawable.list_selector_thread_list_read);
        }
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View v) {
        // An empty section gets the library's EmptyViewHolder, so no letter header is drawn;
        // otherwise the initial is upper-cased, so 'a' shows as "A".
        if (contacts.size() == 0) {
            return new io.github.luizgrp.sectionedrecyclerviewadapter.utils.EmptyViewHolder(v);
        } else {
            InitialViewHolder evh = new InitialViewHolder(v);
            evh.initialView.setText(String.valueOf(initial).toUpperCase());
            return evh;
        }
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View v) {
        return new ContactViewHolder(v);
    }

    private static class InitialViewHolder extends RecyclerView.ViewHolder {

        private final TextView initialView;

        public InitialViewHolder(View v) {
            super(v);
            initialView = v.findViewById(R.id.initial);
        }

    }

    class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

        private final ImageView profileImage;
        private final TextView newIndicator;
        private final TextView nameView;
        private final TextView pointsView;
        private final ImageView crownView;

        public ContactViewHolder(View v) {
            super(v);
            profileImage = v.findViewById(R.id.Image);
            newIndicator = v.findViewById(R.id.isNew);
            nameView = v.findViewById(R.id.Name);
            pointsView = v.findViewById(R.id.Point);
            crownView = v.findViewById(R.id.Crown);
            // Both views handed to openProfile are this same row; the tag is read from the first.
            v.setOnClickListener((view) -> openProfile(v, view));
            v.setOnCreateContextMenuListener(this);
        }

        private static void openProfile(View v, View view) {
            // Reads the contact set by onBindItemViewHolder; a row that was never bound has no tag
            // and the click does nothing.
            final UserProfile user = (UserProfile) v.getTag();
            if (user != null) {
                // Clearing the flag before updating the cache marks the contact as seen, so later
                // binds show the read style.
                if (user.visible) {
                    user.visible = false;
                    ContactCache.getInstance().updateContact(user, false);
                }
                Intent intent = ProfileActivity.createIntent(v.getContext(), ProfileActivity.ProfileMode.MsgDelete, user.username);
                v.getContext().startActivity(intent);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Item ids are the array indexes 0 to 2, so a selection handler can tell Message,
            // Message Anonymously and Remove apart by item id.
            String[] menuItems = {"Message", "Message Anonymously", "Remove"};
            final UserProfile user = (UserProfile) itemView.getTag();
            if (user != null) {
                String dname = user.displayName;
                SpannableString s = new SpannableString(dname);
                // The header title is the display name tinted lightestTextColor across its whole
                // length.
                ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.lightestTextColor));
                s.setSpan(fcs, 0, s.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                menu.setHeaderTitle(s);
                for (int i = 0; i < menuItems.length; i++) {
                    // The group id is the long-pressed view's id, and both the item id and order
                    // are i, which is what lets findItem(i) return the item just added.
                    menu.add(v.getId(), i, i, menuItems[i]);
                    // Each item's intent carries the contact's user id
                    MenuItem current = menu.findItem(i);
                    current.setIntent(new Intent(user.username));
                }
            }
        }

    }

}
