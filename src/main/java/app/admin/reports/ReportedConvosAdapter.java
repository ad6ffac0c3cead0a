/*
 * Shows reported posts in a RecyclerView and lets a moderator pick an action for each one. Each
 * item is a string map with the keys username, text, convoType and socialType; socialType chooses
 * the post cache and header, and convoType chooses text, image or audio rendering. A checked radio
 * choice plus the action button either saves a local skip marker in QuestionCache and rebinds the
 * row, or sends a FlagReportedSocialTask that removes the row when it succeeds. The currentPlayer
 * field is shared by every row, so only the most recently loaded voice player stays active, and
 * stopPlayback releases it.
 */
package app.admin.reports;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.PonderCache;
import app.cache.PostCache;
import app.cache.PulseCache;
import app.cache.QuestionCache;
import app.cache.UiUtils;
import app.data.ActionMeta;
import app.data.MediaMessage;
import app.data.UserProfile;
import app.messaging2.ProfileClickListener;
import app.model.ImageFormat;
import app.model.ScreenType;
import app.model.Tab;
import app.model.UserRelation;
import app.network.AudioRequestFactory;
import app.network.FlagReportedSocialTask;
import app.network.ImageRequestBuilder;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ReportedConvosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final FragmentActivity activity;
    /**
     * Backing list, mutated in place when a flag request succeeds, so the host's list reference
     * changes with it.
     */
    private ArrayList<HashMap<String, String>> items;
    /**
     * In admin view the radio choices are hidden and disabled, and the action button only works
     * for special users.
     */
    private boolean adminView;
    /**
     * The player whose source was last set in playVoice; it is released when another item plays,
     * when an action targets its user, or in stopPlayback.
     */
    private VoicePlayerView currentPlayer;

    public ReportedConvosAdapter(FragmentActivity activity, ArrayList<HashMap<String, String>> items, boolean adminView) {
        this.activity = activity;
        this.items = items;
        this.adminView = adminView;
    }

    /**
     * Returns null for positions past the end; positions passed by RecyclerView during binding are
     * always in range.
     */
    public HashMap<String, String> getItem(int position) {
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setItems(ArrayList<HashMap<String, String>> items) {
        updateItems(items, adminView);
    }

    /**
     * Replaces the whole list and rebinds every row, so both the new list and the new adminView
     * flag take effect on visible rows at once.
     */
    public void updateItems(ArrayList<HashMap<String, String>> items, boolean adminView) {
        this.adminView = adminView;
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        ReportedConvoViewHolder holder = (ReportedConvoViewHolder) viewHolder;

        // getItem is looked up once per key; the text value holds the message body or, for media,
        // the stored media reference with an optional caption.
        String username = getItem(position).get("username");
        String img = getItem(position).get("text");
        String postType = getItem(position).get("convoType");
        String socialType = getItem(position).get("socialType");

        ScreenType screenType;
        PostCache postCache;

        // Values 1, 2 and 3 select Pulse, Tips and Ponder; any other value falls back to the same
        // cache, screen type and icon as 1.
        switch (socialType) {
            case "1":
                screenType = ScreenType.Pulse;
                postCache = PulseCache.getInstance();
                holder.profileImage.setImageResource(R.drawable.notification_pulse);
                holder.isMeLabel.setText("Pulse");
                break;
            case "2":
                screenType = ScreenType.ParadiseTips;
                postCache = DataStore.getInstance();
                holder.profileImage.setImageResource(R.drawable.notification_tips);
                holder.isMeLabel.setText("Tips");
                break;
            case "3":
                screenType = ScreenType.Ponder;
                postCache = PonderCache.getInstance();
                holder.profileImage.setImageResource(R.drawable.notification_ponder);
                holder.isMeLabel.setText("Ponder");
                break;
            default:
                screenType = ScreenType.Pulse;
                postCache = PulseCache.getInstance();
                holder.profileImage.setImageResource(R.drawable.notification_pulse);
                holder.isMeLabel.setText("Pulse");
                break;
        }

        // special users can open the reported user's profile in AddReport mode
        if (ContactCache.isSpecialUser()) {
            // Resolved before the listener is created so the double-click handler opens the
            // profile for the segment, not the full stored username.
            final String segment = ContactCache.firstSegment(username);
            holder.profileImage.setOnClickListener(new ProfileClickListener() {
                @Override
                public void onSingleClick() {}

                @Override
                public void onDoubleClick() {
                    // The profile screen is given a contact entry to work with, so an unknown user
                    // is added first as a Stranger with a placeholder name.
                    if (!ContactCache.getInstance().getContacts().containsKey(segment)) {
                        ContactCache.getInstance().addContact(new UserProfile("name", segment, UserRelation.Stranger));
                    }

                    // handling the create reports
                    Intent i = ProfileActivity.createIntent(activity, ProfileActivity.ProfileMode.AddReport, segment);
                    activity.startActivity(i);
                }
            });
        }

        // default state
        holder.skipButton.setChecked(false);
        holder.doNothingButton.setChecked(false);
        holder.downgradeButton.setChecked(false);
        holder.removeQuestionButton.setChecked(false);
        holder.removeDisciplineButton.setChecked(false);
        // Holders are recycled, so without this reset a radio choice made on an earlier row would
        // still be checked on the new one.
        holder.actionGroup.clearCheck();

        // the action choices are only shown outside the admin view
        setActionsEnabled(holder, !adminView);

        // Runs after setActionsEnabled because a skipped row disables the choices again inside
        // bindContent.
        bindContent(holder, postType, img, username, screenType, postCache);

        bindActionButton(holder, username, socialType);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.item_admin_social_reported, parent, false);
        return new ReportedConvoViewHolder(itemView);
    }

    private void setActionsEnabled(ReportedConvoViewHolder holder, boolean enabled) {
        holder.skipButton.setEnabled(enabled);

        holder.doNothingButton.setEnabled(enabled);

        holder.downgradeButton.setEnabled(enabled);

        holder.removeQuestionButton.setEnabled(enabled);

        holder.removeDisciplineButton.setEnabled(enabled);

        holder.skipButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        holder.doNothingButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        holder.downgradeButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        holder.removeQuestionButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        holder.removeDisciplineButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private void bindActionButton(ReportedConvoViewHolder holder, String username, String socialType) {
        // Equivalent to !adminView || isSpecialUser(); the text color is then switched to match,
        // so a disabled button is grey.
        holder.actionButton.setEnabled(!adminView || (adminView && ContactCache.isSpecialUser()));

        if (holder.actionButton.isEnabled())
            holder.actionButton.setTextColor(activity.getColor(R.color.colorAccent));
        else
            holder.actionButton.setTextColor(activity.getColor(R.color.lightgray));
        holder.actionButton.setOnClickListener(v -> onActionChosen(holder, username, socialType, v));
    }

    private void onActionChosen(ReportedConvoViewHolder holder, String tousername, String socialType, View v) {
        String action = "";
        // Returns -1 when nothing is checked, which falls to the default case below.
        int checkedId = holder.actionGroup.getCheckedRadioButtonId();
        switch (checkedId) {
            case R.id.skip:
                action = "skip";
                break;
            case R.id.removeDiscipline:
                action = "removeDiscipline";
                break;
            case R.id.downgrade:
                action = "downgrade";
                break;
            case R.id.removeQuestion:
                action = "removeQuestion";
                break;
            case R.id.doNothing:
                action = "doNothing";
                break;
            default:
                // nothing checked: special users fall back to removing the question
                if (ContactCache.isSpecialUser()) action = "removeQuestion";
                break;
        }

        // Skip works only on this device: it saves an ActionMeta flagged for Tab.Question under
        // the reported username in QuestionCache and rebinds the row, and no request is sent.
        if (action.equals("skip")) {
            ActionMeta meta = new ActionMeta(tousername, Tab.Question);
            meta.toggleFlagB(Tab.Question);
            QuestionCache.getInstance().saveItem(meta);
            notifyItemChanged(holder.getAdapterPosition());
        } else if (action.length() > 0) {
            // The map is captured before the request starts, so the callback can find the row by
            // content even if rows above it are removed in the meantime.
            final HashMap<String, String> reported = getItem(holder.getAdapterPosition());
            DelayedProgressDialog dialog = new DelayedProgressDialog();
            // The adapter's own toString() is used as the fragment tag for the dialog.
            dialog.show(activity.getSupportFragmentManager(), toString());

            FlagReportedSocialTask flagReportedTask =
                    new FlagReportedSocialTask(tousername, action, socialType);
            flagReportedTask.setCallback(new FlagReportedSocialTask.FlagReportedSocialCallback() {
                @Override
                public void onFlagged() {
                    dialog.finishProgress();
                    // indexOf matches by map equality; a -1 result means the row is already gone,
                    // and the removal is then skipped.
                    int index = items.indexOf(reported);
                    if (index >= 0) {
                        items.remove(index);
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

        // stop the player if it holds this user's audio
        if (currentPlayer != null && tousername.equals((String) currentPlayer.getTag())) {
            // The tag holds the username: bindAudio stores the username in mediaItem.mimeType, and
            // playVoice copies that value into the player's tag.
            currentPlayer.release();
            currentPlayer = null;
        }
    }

    /**
     * Saves another ActionMeta with the same toggle for this username and rebinds, so bindContent
     * checks the secondary flag again on the next bind.
     */
    private void onSkipClicked(String tousername, ReportedConvoViewHolder holder, View view) {
        ActionMeta meta = new ActionMeta(tousername, Tab.Question);
        meta.toggleFlagB(Tab.Question);
        QuestionCache.getInstance().saveItem(meta);
        notifyItemChanged(holder.getAdapterPosition());
    }

    private void bindContent(ReportedConvoViewHolder holder, String postType, final String img, final String username, final ScreenType screenType, final PostCache postCache) {
        // Clears everything a previous binding could have left: the click listener, the image
        // drawable and the audio player.
        holder.postText.setOnClickListener(null);
        holder.postText.setCompoundDrawables(null, null, null, null);
        holder.audioView.setVisibility(View.GONE);
        holder.audioView.setMedia("", 0);
        // Captured now so the asynchronous download callbacks can ignore results after the holder
        // has been rebound to another row.
        final int position = holder.getAdapterPosition();

        // The skipped check comes before the content type, so a skipped row shows only the
        // placeholder and never loads media.
        if (QuestionCache.getInstance().getItem(username).hasSecondaryFlag(Tab.Question)) {
            holder.postText.setText("(Skipped, tap to unhide)");
            setActionsEnabled(holder, false);
            holder.postText.setOnClickListener(v -> onSkipClicked(username, holder, v));
        } else if (postType.equals("convomessage")) {
            holder.postText.setText(img);
        } else if (postType.equals("convoimage")) {
            bindImage(holder, img, screenType, postCache, position);
        } else if (postType.equals("convoaudio")) {
            bindAudio(holder, img, screenType, postCache, position, username);
        }
    }

    private void bindImage(final ReportedConvoViewHolder holder, String img, final ScreenType screenType, final PostCache postCache, final int position) {
        // The first part is the image reference used as both cache key and download name; the
        // second part, if present, is the caption, and it is empty otherwise.
        String[] imgCaption = ChatText.splitAtSign(img);
        final String caption = imgCaption.length > 1 ? imgCaption[1] : "";

        Bitmap imagebm = postCache.loadBitmap(imgCaption[0]);
        if (imagebm != null) {
            // use local cache
            BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), imagebm);
            // setCompoundDrawables draws a drawable using its existing bounds, so they are set to
            // the bitmap's pixel size or nothing would appear.
            bitmapDrawable.setBounds(0, 0, imagebm.getWidth(), imagebm.getHeight());
            holder.postText.setText(caption);
            holder.postText.setCompoundDrawables(null, bitmapDrawable, null, null);
        } else {
            // download the image
            SpannableString ss = new SpannableString("(Media loading...)");
            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);
            holder.postText.setText(ss);

            final String imgUrl = imgCaption[0];
            // Downloads as a bitmap with a 16000 ms timeout; the italic loading text stays until
            // one of the callbacks below replaces it.
            Glide.with(activity)
                    .asBitmap()
                    .load(ImageRequestBuilder.buildImageRequest(imgUrl, ImageFormat.PNG, screenType))
                    .timeout(16000).into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                    // The bitmap is cached before the position check, so a row that was recycled
                    // still gets a cache hit the next time it binds.
                    postCache.saveBitmap(imgUrl, bitmap);
                    // The holder now shows another row, so it must not be given this image.
                    if (holder.getAdapterPosition() != position) return;
                    Bitmap imagebm = postCache.loadBitmap(imgUrl);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), imagebm);
                    bitmapDrawable.setBounds(0, 0, imagebm.getWidth(), imagebm.getHeight());
                    holder.postText.setText(caption);
                    holder.postText.setCompoundDrawables(null, bitmapDrawable, null, null);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    if (holder.getAdapterPosition() != position) return;
                    holder.postText.setText("Failed to Download");
                }
            });
        }
    }

    /**
     * postIndex receives the username from bindContent; it is stored on the media item so the
     * player can later be matched to the user it plays.
     */
    private void bindAudio(final ReportedConvoViewHolder holder, String encodedImgCaption, final ScreenType screenType, final PostCache postCache, final int position, final String postIndex) {
        String[] imgCaption = ChatText.splitAtSign(encodedImgCaption);
        final String imgCaptionFin = imgCaption.length > 1 ? imgCaption[1] : "";
        final String mediaLabel = imgCaption[0];

        holder.postText.setText(imgCaptionFin);
        MediaMessage mediaItem = postCache.getFile(mediaLabel);

        if (mediaItem != null) {
            holder.audioView.setVisibility(View.VISIBLE);
            // The mimeType field is reused to carry the username; it ends up as the player's tag
            // in playVoice.
            mediaItem.mimeType = postIndex;
            setupVoicePlayer(holder.audioView, mediaItem);
        } else {
            // download the audio
            SpannableString ss = new SpannableString("(Media loading...)");
            ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, ss.length(), 0);
            holder.postText.setText(ss);

            final String audioUrl = mediaLabel;
            Glide.with(activity)
                    .asFile()
                    .load(AudioRequestFactory.create(audioUrl, screenType))
                    .timeout(16000).into(new CustomTarget<File>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                    // do nothing for image loading placeholders
                }

                @Override
                public void onResourceReady(File resource, Transition<? super File> transition) {
                    // save in social list cache
                    postCache.replaceFile(mediaLabel, resource);
                    // The downloaded file is already stored under mediaLabel; only the view update
                    // is skipped when the holder has moved on.
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }

                    // The file is read back from the cache as a MediaMessage; if the cache returns
                    // null, no player is shown and only the caption is restored.
                    MediaMessage mediaItem = postCache.getFile(mediaLabel);
                    if (mediaItem != null) {
                        mediaItem.mimeType = postIndex;
                        holder.audioView.setVisibility(View.VISIBLE);
                        setupVoicePlayer(holder.audioView, mediaItem);
                    }

                    holder.postText.setText(imgCaptionFin);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    if (holder.getAdapterPosition() != position) {
                        return;
                    }
                    holder.postText.setText("Failed to Download");
                }
            });
        }
    }

    private void setupVoicePlayer(VoicePlayerView voicePlayerView, MediaMessage mediaItem) {
        voicePlayerView.setMedia(mediaItem.label, mediaItem.kind);
        // Loading is deferred until the first play tap, where playVoice sets the data source.
        voicePlayerView.setPlayListener(v -> playVoice(mediaItem, voicePlayerView, v));
    }

    private void playVoice(MediaMessage item, VoicePlayerView playerView, View view) {
        // When this item is already the loaded media in the library's static state, only
        // togglePlay runs, so a tap pauses or resumes instead of reloading.
        if (!VoicePlayerView.getLoadedMediaID().equals(item.label)) {
            if (currentPlayer != null && currentPlayer != playerView) {
                currentPlayer.release();
            }

            // Any other active player is released first, so at most one player in this adapter
            // holds a loaded source.
            playerView.setSource(item.toMediaDataSource(), item.getBytes());
            currentPlayer = playerView;
            // Tags the player with the username so onActionChosen can stop it when that user's
            // report is acted on.
            playerView.setTag(item.mimeType);
        }
        playerView.togglePlay();
    }

    /**
     * Looks up every child view once per inflated row; binding only changes their state and
     * listeners.
     */
    public static class ReportedConvoViewHolder extends RecyclerView.ViewHolder {

        protected boolean selected = false;

        private final ImageView profileImage;
        private final TextView isMeLabel;
        private final TextView postText;

        private final RadioGroup actionGroup;
        private final RadioButton skipButton;
        private final RadioButton doNothingButton;
        private final RadioButton downgradeButton;
        private final RadioButton removeQuestionButton;
        private final RadioButton removeDisciplineButton;
        public final Button actionButton;

        private final VoicePlayerView audioView;

        public ReportedConvoViewHolder(View itemView) {
            super(itemView);

            profileImage = itemView.findViewById(R.id.profileImage);
            isMeLabel = itemView.findViewById(R.id.isME);
            postText = itemView.findViewById(R.id.postText);

            actionGroup = itemView.findViewById(R.id.radioGroup);
            skipButton = itemView.findViewById(R.id.skip);
            doNothingButton = itemView.findViewById(R.id.doNothing);
            downgradeButton = itemView.findViewById(R.id.downgrade);
            removeQuestionButton = itemView.findViewById(R.id.removeQuestion);
            removeDisciplineButton = itemView.findViewById(R.id.removeDiscipline);
            actionButton = itemView.findViewById(R.id.btnAct);

            audioView = itemView.findViewById(R.id.audioView);
        }
    }

    /**
     * Releases the active player and clears the reference, so the next play tap loads its source
     * again.
     */
    public void stopPlayback() {
        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
    }
}
