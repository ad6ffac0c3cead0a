/*
 * Shows CachedValue entries as discover cards in a RecyclerView, each with a profile image, online
 * and rank icons, a type label, linked status text and a helped-rate line. onBindViewHolder fills
 * a card from the entry at its position and loads the image from DrawableCache or through Glide,
 * storing the url in the image's tag. Clicking the image reads that tag to open a profile, and the
 * chat button finds its entry by adapter position to open a conversation. addUser and replaceUsers
 * change the list and notify the adapter.
 */
package app.discover;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.cache.ContactCache;
import app.cache.DrawableCache;
import app.cache.MediaCache2;
import app.data.CachedValue;
import app.data.UserProfile;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.model.UserRelation;
import app.network.ImageRequestBuilder;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewDiscoverActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import com.bumptech.glide.request.target.CustomTarget;

public class DiscoverAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the list that was passed in, not a copy, so addUser inserts into the caller's list.
     */
    private List<CachedValue> profiles;

    public DiscoverAdapter(List<CachedValue> user_profiles) {
        this.profiles = user_profiles;
    }

    private class DiscoverViewHolder extends RecyclerView.ViewHolder {

        private TextView typeLabel;
        private ImageView profileImage;
        private TextView statusText;
        private TextView responseRateText;
        private Button chatButton;
        private ImageView onlineIcon;
        private ImageView rankIcon;

        private DiscoverViewHolder(View view) {
            super(view);

            typeLabel = (TextView) view.findViewById(R.id.type);
            profileImage = (ImageView) view.findViewById(R.id.imageViewProfile);
            statusText = (TextView) view.findViewById(R.id.discoverStatus);
            responseRateText = (TextView) view.findViewById(R.id.responserate);
            chatButton = (Button) view.findViewById(R.id.discoverChat);
            rankIcon = (ImageView) view.findViewById(R.id.rank);
            onlineIcon = (ImageView) view.findViewById(R.id.online);
            // The profile click relies on the tag that bindProfileImage sets on profileImage to
            // know which user to open.
            profileImage.setOnClickListener(v -> openProfile(view, v));
            chatButton.setOnClickListener(v -> openConversation(view, v));
        }

        /**
         * Adds a UserProfile with the discover relation, the cached PNG image and its cache time
         * to ContactCache. It then opens ProfileActivity in AddReport mode for that id.
         */
        private static void openProfile(View view, View source_view) {
            String user_id = (String) source_view.getTag();
            UserProfile cache_user = new UserProfile(user_id, UserRelation.DiscoverUser);
            cache_user.image = MediaCache2.loadCachedBitmap(user_id, ImageFormat.PNG);
            cache_user.lastSeen = MediaCache2.getCachedImageTime(user_id, ImageFormat.PNG);
            ContactCache.getInstance().addContact(cache_user);
            Intent intent = ProfileActivity.createIntent(view.getContext(),
                    ProfileActivity.ProfileMode.AddReport, user_id);
            view.getContext().startActivity(intent);
        }

        private void openConversation(View view, View source_view) {
            // The position is read again at click time and checked against the list size, because
            // the holder may have been rebound or its item removed. An out-of-range position,
            // including RecyclerView's NO_POSITION of -1, ignores the click.
            int index = getAdapterPosition();
            String user_id;
            boolean enabled;
            if (index < profiles.size() && index >= 0) {
                user_id = profiles.get(index).url;
                enabled = profiles.get(index).enabled;
            } else {
                return;
            }

            // The conversation is opened with hashUsername of the entry's url and with the entry's
            // enabled flag.
            Intent intent = ConvoViewDiscoverActivity
                    .createIntent(view.getContext(),
                            ConvoViewDiscoverActivity
                                    .hashUsername(user_id),
                            enabled);
            view.getContext().startActivity(intent);
        }

        private void linkHashtags() {
            // Words such as #help become links whose target is HASH_SCHEME followed by the matched
            // text.
            String URL_REGEX = "[#]+[A-Za-z0-9-_]+\\b";
            String HASH_SCHEME = "content://co.ralvovel.ralvovel.ui.paradise.mixers.search/";
            Pattern pattern = Pattern.compile(URL_REGEX);
            Linkify.addLinks(statusText, pattern, HASH_SCHEME);
        }

        /**
         * Status text must be set through this method so that the hashtag links are applied to the
         * new text.
         */
        public void setStatus(String bio) {
            statusText.setText(bio);
            linkHashtags();
        }
    }

    /**
     * Inserts at the top and notifies only that position, so existing rows shift down without a
     * full rebind.
     */
    public void addUser(CachedValue user) {
        profiles.add(0, user);
        notifyItemInserted(0);
    }

    /**
     * Swaps in a new list reference; later addUser calls insert into this new list.
     */
    public void replaceUsers(ArrayList<CachedValue> users) {
        profiles = users;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    /**
     * When DrawableCache already has a drawable for url, it is shown at once. Otherwise the
     * default image is shown and a profile-sized PNG is loaded through Glide with a 16000 ms
     * timeout. The loaded bitmap is cached even if the holder has since been reused, but it is
     * displayed only when the holder's adapter position still equals the position it was bound
     * for.
     */
    private void bindProfileImage(final DiscoverViewHolder discover_holder, String url, final int position) {

        Drawable card_img = DrawableCache.getInstance().getDrawable(discover_holder.itemView.getResources(), url);
        if (card_img != null) {
            discover_holder.profileImage.setImageDrawable(card_img);
        } else {
            discover_holder.profileImage.setImageResource(R.drawable.ic_default_profile_large);
            com.bumptech.glide.Glide.with(discover_holder.itemView.getContext())
                    .asBitmap()
                    .load(ImageRequestBuilder.buildImageRequest(url, ImageFormat.PNG, ScreenType.Profile))
                    .timeout(16000)
                    .into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transitionHandler) {
                            DrawableCache.getInstance().cacheBitmap(discover_holder.itemView.getResources(), url, resource);
                            if (discover_holder.getAdapterPosition() != position) {
                                return; // holder has been re-used
                            }
                            discover_holder.profileImage.setImageDrawable(
                                    DrawableCache.getInstance().getDrawable(discover_holder.itemView.getResources(), url));
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            if (discover_holder.getAdapterPosition() != position) {
                                return; // holder has been re-used
                            }
                            discover_holder.profileImage.setImageResource(R.drawable.ic_default_profile_large);
                        }
                    });
        }
        // The tag is set on both paths, so openProfile finds the url of the entry most recently
        // bound to this holder.
        discover_holder.profileImage.setTag(url);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DiscoverViewHolder discover_holder = (DiscoverViewHolder) holder;
        CachedValue cache_value = profiles.get(position);
        String user_id = cache_value.url;
        bindProfileImage(discover_holder, user_id, position);

        // set image icons
        discover_holder.onlineIcon.setVisibility(cache_value.isFresh() ? View.VISIBLE : View.INVISIBLE);
        discover_holder.rankIcon.setVisibility(View.VISIBLE);
        // Rank thresholds on level: 40 or more shows icon 4, 30 to 39 icon 3, 20 to 29 icon 2, 10
        // to 19 icon 1, and below 10 the icon is hidden. For example, level 25 shows icon 2.
        int helped_level = cache_value.level;
        if (helped_level >= 40) {
            discover_holder.rankIcon.setVisibility(View.VISIBLE);
            discover_holder.rankIcon.setImageResource(R.drawable.ic_discover_4);
        } else if (helped_level >= 30) {
            discover_holder.rankIcon.setVisibility(View.VISIBLE);
            discover_holder.rankIcon.setImageResource(R.drawable.ic_discover_3);
        } else if (helped_level >= 20) {
            discover_holder.rankIcon.setVisibility(View.VISIBLE);
            discover_holder.rankIcon.setImageResource(R.drawable.ic_discover_2);
        } else if (helped_level >= 10) {
            discover_holder.rankIcon.setVisibility(View.VISIBLE);
            discover_holder.rankIcon.setImageResource(R.drawable.ic_discover_1);
        } else {
            discover_holder.rankIcon.setVisibility(View.INVISIBLE);
        }

        // set button state
        switch (cache_value.count) {
            case -1:
                discover_holder.typeLabel.setText("⋆Me⋆");
                discover_holder.typeLabel.setVisibility(View.VISIBLE);
                discover_holder.chatButton.setVisibility(View.INVISIBLE);
                break;
            case 1:
                discover_holder.typeLabel.setText("⋆New⋆");
                discover_holder.typeLabel.setVisibility(View.VISIBLE);
                discover_holder.chatButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                discover_holder.typeLabel.setText("⋆Popular⋆");
                discover_holder.typeLabel.setVisibility(View.VISIBLE);
                discover_holder.chatButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                discover_holder.typeLabel.setText("⋆Expert⋆");
                discover_holder.typeLabel.setVisibility(View.VISIBLE);
                discover_holder.chatButton.setVisibility(View.VISIBLE);
                break;
            case 0:
                discover_holder.typeLabel.setVisibility(View.INVISIBLE);
                discover_holder.chatButton.setVisibility(View.VISIBLE);
                break;
            default:
                discover_holder.typeLabel.setVisibility(View.INVISIBLE);
                discover_holder.chatButton.setVisibility(View.INVISIBLE);
        }

        String user_status = cache_value.label;
        discover_holder.setStatus(user_status);
        // The rate is level as a truncated percentage of total. For example, level 7 of total 9
        // gives (int) 77.7 = 77 and the text "… (7/9)". A total of 0 or less shows 100.
        int rate = cache_value.total > 0 ? (int) (cache_value.level * 1.0 / cache_value.total * 100) : 100;
        String helped_display = holder.itemView.getContext().getString(R.string.helpedCount, rate);
        String extra_info = String.format(Locale.getDefault(), "%s (%d/%d)", helped_display, cache_value.level,
                cache_value.total);
        discover_holder.responseRateText.setText(extra_info);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated without attaching to the parent, since RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_paradise_discover_user, parent, false);
        return new DiscoverViewHolder(view);
    }

}
