/*
 * Binds one social post into a RecyclerView row and handles taps on it. bindPost clears what the
 * previous post left, shows a placeholder if the author's posts are hidden for the current tab,
 * and otherwise renders the post as text, image or audio. For image and audio posts the body is
 * split at the at-sign into a file reference and a caption. The reference is kept as postText's
 * tag and looked up in the PostCache; on a miss, Glide downloads it with a 16-second timeout. Each
 * download callback compares getAdapterPosition with the index given to bindPost, so a recycled
 * row is not overwritten by an old download. Subclasses supply the layout, media display, retry
 * and menu actions through the abstract hooks.
 */
package co.ralvovel.ralvovel.ui.UIViewSocial;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewSocialActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import com.bumptech.glide.Glide;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.PostCache;
import app.cache.UiUtils;

import app.data.ActionMeta;
import app.data.MediaMessage;
import app.data.Post;
import app.data.UserProfile;

import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.MessageType;
import app.model.ScreenType;
import app.model.Tab;
import app.model.UserRelation;

import app.network.AudioRequestFactory;
import app.network.ImageRequestBuilder;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import java.io.File;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

/**
 * Abstract: besides the hooks declared below, onSubmit from EditSubmitListener is not implemented
 * here and is left to subclasses.
 */
public abstract class PostViewHolder extends RecyclerView.ViewHolder
    implements
            SocialEditDialog.EditSubmitListener,
            ProfileSocialPostDialog.PostActionListener{
    /**
     * Shows the body, caption or a status message; a loaded image is drawn as its top compound
     * drawable, and its tag holds the media file reference, or null for text posts.
     */
    public final TextView postText;
    public final VoicePlayerView audioPlayer;
    /**
     * The label of the selected entry picks the action run in setupMoreMenu.
     */
    public final Spinner moreMenu;

    public PostViewHolder(@NonNull View view) {
        super(view);

        postText = view.findViewById(R.id.postText);
        // Taps are handled by onPostTextClicked, which relies on the tag and the status text set
        // during binding.
        postText.setOnClickListener(this::onPostTextClicked);

        //audio
        audioPlayer = view.findViewById(R.id.audioView);

        moreMenu = view.findViewById(R.id.spinnerMore);
        setupMoreMenu();
    }

    /**
     * Only media posts act on a tap, because text posts have a null tag. Showing the failure
     * message triggers a retry at the current adapter position. Otherwise the image preview opens
     * only when a compound drawable is present, which means the image has loaded, so a tapped
     * audio post does nothing unless its download failed.
     */
    private void onPostTextClicked(View view) {
        if (postText.getTag() != null) {
            // This literal must match the failure text set in the download callbacks and the check
            // in sharePost exactly, or a retry can never be triggered.
            if (postText.getText().toString().equals("(Tap to download again)")) {
                retryDownload(getAdapterPosition());
            } else {
                if (hasDrawable(postText.getCompoundDrawables())) {
                    Intent intent = ImagePreviewActivity.createIntent(postText.getContext(), (String) postText.getTag(), true);
                    postText.getContext().startActivity(intent);
                }
            }
        }
    }

    /**
     * The first token is the file reference and becomes the tag; when the split yields a second
     * token, it is the caption, cut to the post's preview if it exceeds the preview limit, and
     * otherwise the caption stays empty. The audio player stays hidden until a file is available.
     */
    private void bindAudioPost(Context context, Post post, ScreenType origin, PostCache cache, int index) {
        String[] tokens = ChatText.splitAtSign(post.body);
        String caption = "";
        if (tokens.length > 1) {
            caption = post.exceedsPreviewLimit(tokens[1]) ? post.preview(tokens[1]) : tokens[1];
        }
        // The anonymous target below needs an effectively final copy of the caption.
        String finalCaption = caption;
        showText(caption);
        postText.setTag(tokens[0]);

        MediaMessage file = cache.getFile(tokens[0]);

        // Cache hit: the player is shown and filled right away, and the caption shown above stays
        // in place.
        if (file != null) {
            audioPlayer.setVisibility(View.VISIBLE);
            // The post's id is written into the file's mimeType field, and the callback below
            // does the same, before showMedia is called.
            file.mimeType = post.postId;
            showMedia(file);
        } else {
            // Cache miss: the loading text replaces the caption until onResourceReady restores it.
            SpannableString downloadText = new SpannableString("(Media loading...)");
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            downloadText.setSpan(italicSpan, 0, downloadText.length(), 0);
            postText.setText(downloadText);

            Glide.with(context)
                    .asFile()
                    .load(AudioRequestFactory.buildAudioRequest(tokens[0], origin))
                    .timeout(16000)
                    .into(new CustomTarget<File>() {
                        @Override
                        public void onResourceReady(@NonNull File resource, @Nullable Transition<? super File> transition) {
                            // The file is cached before the position check, so a download that
                            // finishes after the row was recycled still spares the next bind a
                            // second download.
                            cache.replaceFile(tokens[0], resource);

                            // post already rebound
                            if (PostViewHolder.this.getAdapterPosition() != index) {
                                return;
                            }

                            // The player is filled from the cached entry rather than from the
                            // downloaded file; if the cache returns null, the player stays hidden
                            // but the caption is still restored.
                            MediaMessage audioFile = cache.getFile(tokens[0]);
                            if (audioFile != null) {
                                audioFile.mimeType = post.postId;
                                audioPlayer.setVisibility(View.VISIBLE);
                                showMedia(audioFile);
                            }
                            showText(finalCaption);
                        }

                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            // post already rebound
                            if (PostViewHolder.this.getAdapterPosition() != index) {
                                return;
                            }

                            // Underlined so it reads as tappable; onPostTextClicked turns a tap on
                            // exactly this text into retryDownload.
                            SpannableString message = new SpannableString("(Tap to download again)");
                            UnderlineSpan underlineSpan = new UnderlineSpan();
                            message.setSpan(underlineSpan, 0, message.length(), 0);

                            showStatusText(message);
                        }

                        // Nothing is held from the target, so there is nothing to release.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        }
    }

    /**
     * Uses the same split as audio posts: the first token is the tag and cache key, and the
     * optional second token is the caption, cut to the preview if it is too long. The caption
     * appears only once the bitmap is drawn.
     */
    private void bindImagePost(Context context, Post post, ScreenType origin, PostCache cache, int index) {
        String caption = "";
        String[] splittext = ChatText.splitAtSign(post.body);
        if (splittext.length > 1) {
            caption = post.exceedsPreviewLimit(splittext[1]) ? post.preview(splittext[1]) : splittext[1];
        }
        String finalCaption = caption;
        postText.setTag(splittext[0]);
        Bitmap cachedImage = cache.loadBitmap(splittext[0]);
        if (cachedImage != null) {
            Drawable shareImage = new BitmapDrawable(context.getResources(), cachedImage);
            // setCompoundDrawables draws nothing unless the drawable has bounds, so the bitmap's
            // own pixel size is used.
            shareImage.setBounds(0, 0, cachedImage.getWidth(), cachedImage.getHeight());
            postText.setCompoundDrawables(null, shareImage, null, null);
            showText(caption);
        } else {
            SpannableString downloadText = new SpannableString("(Media loading...)");
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            downloadText.setSpan(italicSpan, 0, downloadText.length(), 0);
            // The caption is held back until the image arrives, so the row shows only the loading
            // text.
            showStatusText(downloadText);

            Glide.with(context)
                .asBitmap()
                .load(ImageRequestBuilder.buildImageRequest(splittext[0], ImageFormat.PNG, origin))
                .timeout(16000)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The bitmap is saved before the position check, so a late result still
                        // fills the cache for the next bind.
                        cache.saveBitmap(splittext[0], resource);

                        // post already rebound
                        if (PostViewHolder.this.getAdapterPosition() != index) {
                            return;
                        }

                        // The bitmap is read back from the cache rather than taken from the
                        // download, so the displayed image is whatever the cache returns.
                        Bitmap loaded = cache.loadBitmap(splittext[0]);
                        Drawable shareImage = new BitmapDrawable(context.getResources(), loaded);
                        shareImage.setBounds(0, 0, loaded.getWidth(), loaded.getHeight());
                        postText.setCompoundDrawables(null, shareImage, null, null);
                        showText(finalCaption);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // post already rebound
                        if (PostViewHolder.this.getAdapterPosition() != index) {
                            return;
                        }

                        // Matches the literal that onPostTextClicked and sharePost compare
                        // against.
                        SpannableString message = new SpannableString("(Tap to download again)");
                        UnderlineSpan underlineSpan = new UnderlineSpan();
                        message.setSpan(underlineSpan, 0, message.length(), 0);

                        showStatusText(message);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
        }
    }

    /**
     * Every text change goes through one of these two helpers, so the subclass can lay out the row
     * again after each one.
     */
    private void showStatusText(SpannableString message) {
        postText.setText(message);
        updateTextLayout();
    }

    private void showText(String caption) {
        postText.setText(caption);
        updateTextLayout();
    }

    /**
     * Entries are matched by their label text, so the spinner's entries must be exactly these
     * strings, and any other label is ignored. A Spinner also reports its initial selection here,
     * so a first entry that matched a case would run its action as soon as the row is laid out.
     */
    private void setupMoreMenu() {
        moreMenu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (moreMenu.getSelectedItem().toString()) {
                    case "Share":
                        onShare();
                        break;
                    case "Report":
                        onReport();
                        break;
                    case "Edit":
                        onEdit();
                        break;
                    case "Delete":
                        onDelete();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * post.summary is used as the author's id. If the contact cache does not know this author, a
     * placeholder profile with the name "name" and the given relation is added first; then the
     * profile screen opens in AddReport mode.
     */
    @Override
    public void onViewProfile(Post post, UserRelation origin) {
        if (!ContactCache.getInstance().getContacts().containsKey(post.summary)) {
            ContactCache.getInstance().addContact(new UserProfile("name", post.summary, origin));
        }
        Intent intent = ProfileActivity.createIntent(this.itemView.getContext(), ProfileActivity.ProfileMode.AddReport, post.summary);
        this.itemView.getContext().startActivity(intent);
    }

    /**
     * Returns true if any of the four compound drawables is set; postText only ever gets a top
     * drawable, when an image has been drawn.
     */
    public boolean hasDrawable(Drawable[] drawables) {
        if (drawables == null) {
            return false;
        }
        for (Drawable elem : drawables) {
            if (elem != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * The full postId is passed as the author and the part after the first "~" as the post id; for
     * example, "u1~p9" gives "p9". With no "~", indexOf returns -1 and substring(0) keeps the
     * whole id. The conversation opens with a label built for the media type, and the first token
     * of the body is passed along with it.
     */
    @Override
    public void onPrivateMessage(Post post, MessageType category) {
        String author = post.postId;
        String postid = post.postId.substring(post.postId.indexOf("~") + 1);

        String threadId = ConvoViewSocialActivity.withTypeSuffix(author, postid, category);
        String convoText;
        switch (post.mediaType) {

            case Audio:
                convoText = ChatText.audioLabel(post.body);
                break;
            case Image:
                convoText = ChatText.photoLabel(post.body);
                break;
            default:
                convoText = post.body;
                break;
        }
        String[] values = ChatText.splitAtSign(post.body);
        Intent intent = ConvoViewSocialActivity.createOgIntent(this.itemView.getContext(), threadId, category, post.mediaType.ordinal(), convoText, values[0]);
        this.itemView.getContext().startActivity(intent);
    }

    /**
     * Toggles flag B for this tab on the author's profile entry (keyed with Tab.Profile) and
     * stores it, then refreshItem rebinds the row, where bindPost's secondary-flag check decides
     * whether the post is shown.
     */
    @Override
    public void onHideToggled(Post post, Tab tab) {
        ActionMeta profile = new ActionMeta(post.summary, Tab.Profile);
        profile.toggleFlagB(tab);
        ContactCache.getInstance().upsertProfile(profile);

        refreshItem();
    }

    /**
     * The row's context must be an AppCompatActivity, or the cast throws; this holder receives the
     * dialog's actions.
     */
    protected void showProfileDialog(Post post, MessageType category, UserRelation origin) {
        ProfileSocialPostDialog dialog = new ProfileSocialPostDialog(post, category, origin);
        dialog.setListener(this);
        dialog.show(((AppCompatActivity) this.itemView.getContext()).getSupportFragmentManager(), "ProfileSocialPostDialog");
    }

    /**
     * Called after a hide toggle so the row is bound again.
     */
    protected abstract void refreshItem();

    /**
     * Called after every change to postText's text.
     */
    protected abstract void updateTextLayout();

    protected abstract void onDelete();

    protected abstract void onEdit();

    protected abstract void onReport();

    protected abstract void onShare();

    /**
     * Receives the adapter position at the time of the tap.
     */
    protected abstract void retryDownload(int position);

    /**
     * The file arrives with mimeType set to the post's id.
     */
    protected abstract void showMedia(MediaMessage audioFile);

    /**
     * Updates this Post ViewHolder with the appropriate data.
     *
     * @return true is the post was truncated because it exceeded the body length limit
     */
    public boolean bindPost(Context context, Post post, ScreenType origin, PostCache cache, int index) {
        // Holders are recycled, so the player and drawable of the previous post are cleared before
        // anything else.
        audioPlayer.setVisibility(View.GONE);
        audioPlayer.setMedia("", 0);

        postText.setCompoundDrawables(null, null, null, null);

        Tab tab;
        // Screens other than these three check the hidden flag for Tab.ALL.
        switch (origin) {
            case Pulse:
                tab = Tab.Pulse;
                break;
            case Ponder:
                tab = Tab.Ponder;
                break;
            case ParadiseTips:
                tab = Tab.Tips;
                break;
            default:
                tab = Tab.ALL;
        }

        // if the author's posts are hidden, then don't show the post
        if (ContactCache.getInstance().getProfile(post.summary).hasSecondaryFlag(tab)) {
            // The early return leaves the tag from the previous bind in place.
            SpannableString message = new SpannableString("(User Post Hidden)");
            StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
            message.setSpan(italicSpan, 0, message.length(), 0);
            showStatusText(message);
            return false;
        }

        // Only a text post cut to the body limit returns true; posts marked hidden are never cut.
        if (post.mediaType == MessageKind.Image) {
            bindImagePost(context, post, origin, cache, index);
            return false;
        } else if (post.mediaType == MessageKind.Text) {
            // A null tag makes taps on text posts do nothing.
            postText.setTag(null);
            if (!post.hidden && post.exceedsBodyLimit()) {
                showText(post.truncatedBody());
                return true;
            }

            showText(post.body);
            return false;
        } else if (post.mediaType == MessageKind.Audio) {
            // The raw body is shown first; bindAudioPost then replaces it with the caption or the
            // loading text.
            showText(post.body);
            bindAudioPost(context, post, origin, cache, index);
        }
        return false;
    }

    /**
     * Does nothing for a null post and refuses while loading or failure text is shown. A text post
     * shares its body; an image post shares the cached PNG and the second token of the body, so
     * the body must contain a caption token; an audio post only gets an info dialog.
     */
    protected void sharePost(Context context, Post post, int categoryIndex) {
        if (post != null) {
            if (!postText.getText().toString().equals("(Tap to download again)") && !postText.getText().toString().equals("(Media loading...)")) {
                // Post has been downloaded
                Bitmap shareImage  = null;
                String shareText = "";
                if (post.mediaType == MessageKind.Text) {
                    shareText = post.body;
                } else if (post.mediaType == MessageKind.Image) {
                    String[] fileData = ChatText.splitAtSign(post.body);
                    shareImage = MediaCache2.loadCachedBitmap(fileData[0], ImageFormat.PNG);
                    shareText = fileData[1];
                } else if (post.mediaType == MessageKind.Audio) {
                    UiUtils.showInfoDialog(context, "Cannot Share Item", "Audio posts cannot be shared with others currently.");
                    return;
                }
                Intent share = MediaCache2.createShareIntent(context, shareText, shareImage, categoryIndex);
                context.startActivity(Intent.createChooser(share, "Share Image"));
            } else {
                UiUtils.showToast(context, "Image Not Available", Toast.LENGTH_SHORT);
            }
        }
    }
}
