/*
 * Binds a RecyclerView of comments on a social post beneath a header row. Adapter position 0 is
 * the post itself, shown by MediaViewHolder, and position n shows items[n-1] through the abstract
 * CommentViewHolder. Each comment author gets a color-and-label slot popped from a palette stack,
 * either when the adapter is built or when a comment is appended, and those slots tint anonymous
 * avatars and label rows. Image and audio bodies are split into a media key and a caption. They
 * are served from PostCache when present, otherwise fetched through Glide, and a callback is
 * dropped if its holder has since moved to another position. Both holder types share the
 * voicePlayer field, so starting a new clip releases the player that last held one.
 */
package co.ralvovel.ralvovel.ui.UIViewSocial;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.BitmapCache;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.PostCache;
import app.cache.UiUtils;

import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.data.UserProfile;

import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.MessageType;
import app.model.ScreenType;
import app.model.UserRelation;

import app.messaging2.ProfileClickListener;
import app.messaging2.ViewHighlighter;

import app.network.AudioRequestFactory;
import app.network.BaseRequestTask;
import app.network.BlockParadiseUserTask;
import app.network.BlockPonderTask;
import app.network.BlockUser;
import app.network.ImageLoadRequest;
import app.network.ImageRequestBuilder;

import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewSocialActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public abstract class SocialCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Role of the current user toward a row, stored by bindContent as the creatorBadge tag;
     * bindCreatorBadge and onCreateContextMenu read a missing tag as Stranger.
     */
    private enum CreatorRole {
        Stranger,
        PostCreator,
        CommentCreator
    }

    protected final AppCompatActivity activity;
    /**
     * Held by reference rather than copied, so the caller appends to this same list and then calls
     * appendLatest for the new row and its color slot to appear.
     */
    protected ArrayList<? extends Message> items;
    protected String threadId;
    protected String originalPosterId;
    /**
     * Unused palette entries, each a color int (first) and a label (second), popped in order as
     * new commenters appear and replaced by the long palette once exhausted.
     */
    protected Stack<Pair<Integer, String>> freeSlots;
    /**
     * Commenter id to slot; once a commenter is assigned, they keep the same color and label for
     * the lifetime of this adapter.
     */
    protected HashMap<String, Pair<Integer, String>> assignedSlots;

    /**
     * Drives redraws of whichever TextView currently hosts an animated GIF; bindContent detaches
     * it before a recycled row is rebound.
     */
    private ViewHighlighter highlighter;
    /**
     * Last player given a source by either holder type; it is released when another player loads a
     * different clip, or when stopAudio runs.
     */
    private VoicePlayerView voicePlayer;

    public SocialCommentAdapter(AppCompatActivity activity, String threadId, ArrayList<? extends Message> items, String originalPosterId) {
        this.activity = activity;
        this.items = items;
        this.threadId = threadId;
        this.originalPosterId = originalPosterId;

        freeSlots = PostCache.buildColorPalette();
        assignedSlots = new HashMap<>();
        highlighter = new ViewHighlighter(true);

        // Slots must exist before the first bind, because bindAvatar and onBindViewHolder only
        // read assignedSlots and fall back to no tint and an empty label for unknown commenters.
        assignSlots();
    }

    /**
     * Starts or pauses a comment's clip. The static loaded-media id tells whether this clip is
     * already in a player; only a different clip causes a source change, so tapping the same clip
     * again toggles between play and pause without reloading it.
     */
    private void playAudio(MediaMessage media, CommentViewHolder viewHolder, View playerView) {
        // sync current player state if selecting a new audio clip
        if (!VoicePlayerView.getLoadedMediaID().equals(media.label)) {
            // if another player is refocused, stop playback on others
            if (voicePlayer != null && voicePlayer != viewHolder.audioView) {
                // Frees the player of the previous row before this row takes over; if that player
                // is this same view, it is not released, only given the new source.
                voicePlayer.release();
            }
            viewHolder.audioView.setSource(media.toMediaDataSource(), media.getBytes());
            voicePlayer = viewHolder.audioView;
        }
        viewHolder.audioView.togglePlay();
    }

    /**
     * Shows an audio comment. The body is split at '@' into a media key and an optional caption.
     * The key becomes postText's tag, so onPostTextClick and the context menu treat the row as
     * media. The clip then comes from PostCache or, failing that, from the server.
     */
    private void bindAudio(String dbStr, CommentViewHolder viewHolder, ScreenType screen, PostCache postCache, int position) {
        String[] keys = ChatText.splitAtSign(dbStr);
        viewHolder.postText.setTag(keys[0]); // mark the row as media so a failed load can be retried
        String caption = keys.length > 1 ? keys[1] : ""; // audio captions, text following "@"
        viewHolder.postText.setText(caption);

        // reuse cached MediaMessage to prevent reloading and reduce network calls
        MediaMessage media = postCache.getFile(keys[0]);

        // A cache hit makes the player visible and wires it at once, with no loading text.
        if (media != null) {
            viewHolder.audioView.setVisibility(View.VISIBLE);
            setupAudioPlayer(viewHolder, media);
        } else {
            // The exact string '(Media loading...)' is compared by the click handlers, so any
            // change to this wording must be made there too.
            SpannableString ss =  new SpannableString("(Media loading...)");
            StyleSpan ss2 = new StyleSpan(Typeface.ITALIC);
            ss.setSpan(ss2,0,ss.length(),0);
            viewHolder.postText.setText(ss);

            // begin dynamic media loading
            ((RequestBuilder) Glide.with(activity).asFile()
                    .load(AudioRequestFactory.create(keys[0], screen))
                    .timeout(16000)
            ).into(new CustomTarget<File>() {
                @Override
                public void onResourceReady(File audio, Transition<? super File> transition) {
                    // update audio media cache for future use
                    postCache.replaceFile(keys[0], audio); // update cache

                    // conditional check to mitigate race condition, eg. bind(pos1) -> bind(pos2) -> audio1InTransit
                    if (viewHolder.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                    // The clip is read back from the cache as a MediaMessage; if that returns
                    // null, the player stays hidden and only the caption replaces the loading
                    // text.
                    MediaMessage newMedia = postCache.getFile(keys[0]);
                    if (newMedia != null) {
                        viewHolder.audioView.setVisibility(View.VISIBLE);
                        setupAudioPlayer(viewHolder, newMedia);
                    }

                    viewHolder.postText.setText(caption);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    if (viewHolder.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                    // This exact text is the retry marker: onPostTextClick matches it and calls
                    // notifyItemChanged, which rebinds the row and starts a fresh load.
                    SpannableString ss2 =  new SpannableString("(Tap to download again)");
                    UnderlineSpan u = new UnderlineSpan();
                    ss2.setSpan(u,0, ss2.length(),0);
                    viewHolder.postText.setText(ss2);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) { }
            });
        }
    }

    /**
     * Same flow as bindAudio, but for images. A cached bitmap becomes the top compound drawable
     * above the caption; otherwise a PNG request with a 16000 ms timeout fills both the cache and
     * the row.
     */
    private void bindImage(String dbStr, CommentViewHolder viewHolder, ScreenType screen, PostCache postCache, int position) {
        String[] keys = ChatText.splitAtSign(dbStr);
        String caption = keys.length > 1 ? keys[1] : ""; // captions separated by filename with '@' delimiter
        viewHolder.postText.setTag(keys[0]); // store UUID of bitmap in card meta-data

        // reuse cached bitmap to prevent reloading and reduce network calls
        Bitmap image = postCache.loadBitmap(keys[0]);

        if (image != null) {
            BitmapDrawable bmDrawable = new BitmapDrawable(activity.getResources(), image);
            // setCompoundDrawables draws with the bounds the drawable already has, so they are set
            // here to the bitmap's pixel size, for example 0,0 to 640,480.
            bmDrawable.setBounds(0, 0, image.getWidth(), image.getHeight());
            viewHolder.postText.setText(caption);
            viewHolder.postText.setCompoundDrawables(null, bmDrawable, null, null);

        } else {
            SpannableString ss =  new SpannableString("(Media loading...)");
            StyleSpan ss2 = new StyleSpan(Typeface.ITALIC);
            ss.setSpan(ss2,0,ss.length(),0);
            viewHolder.postText.setText(ss);

            // begin dynamic media loading
            ((RequestBuilder) Glide.with(activity).asBitmap()
                    .load(ImageRequestBuilder.buildImageRequest(keys[0], ImageFormat.PNG, screen))
                    .timeout(16000)
            ).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap image, Transition<? super Bitmap> transition) {
                    // update bitmap cache for future use
                    postCache.saveBitmap(keys[0], image); // update cache

                    // conditional check to mitigate race condition, eg. bind(pos1) -> bind(pos2) -> image1InTransit
                    if (viewHolder.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                    // The bitmap shown is the cached copy that was just saved, read back under the
                    // same key.
                    Bitmap bm = postCache.loadBitmap(keys[0]);
                    BitmapDrawable bmDrawable = new BitmapDrawable(activity.getResources(), bm);
                    bmDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                    viewHolder.postText.setText(caption);
                    viewHolder.postText.setCompoundDrawables(null, bmDrawable, null, null);
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    if (viewHolder.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                    SpannableString ss2 =  new SpannableString("(Tap to download again)");
                    UnderlineSpan u = new UnderlineSpan();
                    ss2.setSpan(u,0, ss2.length(),0);
                    viewHolder.postText.setText(ss2);
                }

                @Override
                public void onLoadCleared(Drawable placeholder) { }
            });
        }
    }

    /**
     * Points the player at the clip's label and kind and routes its play button to playAudio. The
     * listener captures this media, so a recycled row must call this again to play a different
     * clip.
     */
    private void setupAudioPlayer(CommentViewHolder viewHolder, MediaMessage media) {
        viewHolder.audioView.setMedia(media.label, media.kind);
        viewHolder.audioView.setPlayListener(view -> {
            playAudio(media, viewHolder, view);
        });
    }

    /**
     * Renders a GIF inline as the only content of the TextView.
     */
    private void showAnimatedText(GifDrawable anim, TextView view) {
        // reset previous animation
        anim.setCallback(null);
        // Rewinding and then stopping resets the drawable to its first frame before it restarts,
        // so a drawable handed out again begins at the start rather than mid-loop.
        anim.startFromFirstFrame();
        anim.stop();

        // The highlighter becomes the drawable's callback, so frame changes reach this view
        // instead of whatever view it was last attached to.
        highlighter.attach(view);
        anim.setCallback(highlighter);
        anim.start();

        // Clears the URL text that bindContent placed in the view.
        view.setText("");
        ImageSpan is = new ImageSpan(anim, ImageSpan.ALIGN_BOTTOM);
        // A one-character string carries the image span so that the GIF replaces the text
        // entirely; the alignment span centers it on its line.
        SpannableString spannableString = new SpannableString(" ");
        spannableString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),0,1,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(is, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        view.setText(spannableString);
    }

    /**
     * Fetches a GIF from its URL and shows it only if the holder still sits at the given position.
     * No failure override exists, so a failed load leaves the URL text from bindContent in place.
     */
    private void loadAnimatedImage(String url, CommentViewHolder viewHolder, int position) {
        Context c = viewHolder.itemView.getContext();
        Glide.with(c)
                .asGif()
                .load(url)
                .into(new CustomTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(GifDrawable img, Transition<? super GifDrawable> transition) {
                        if (viewHolder.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                        Resources r = viewHolder.itemView.getResources();
                        // The decoded drawable passes through BitmapCache, keyed by its URL,
                        // before it is displayed.
                        GifDrawable anim = BitmapCache.getInstance().prepareDrawable(r, url, img);
                        showAnimatedText(anim, viewHolder.postText);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) { }
                });
    }

    /**
     * Sets the like count, like icon and like button from the comment's score and pinned flag. The
     * icon and button carry comment.subject as their tag, which the click handlers pass to
     * openProfile.
     */
    private void bindReactions(CommentViewHolder viewHolder, Message comment) {
        // SCORE: determine display text for likes count
        if (comment.score > 0) {
            // Example: a score of 3 shows '3'; a score of 0 or less shows a single space.
            viewHolder.likeCount.setText(String.valueOf(comment.score));
        } else {
            viewHolder.likeCount.setText(" "); // render as a string for padding
        }

        // REACTIVITY STATE
        if (!comment.pinned) { // if not starred, allow tapping
            // SCORE
            viewHolder.likeCount.setTag(comment.subject);
            // Unpinned rows are fully interactive. The icon is reset to unchecked because a
            // recycled holder may still show a previous pinned state.
            viewHolder.likeCount.setEnabled(true);
            // LIKE BUTTON
            viewHolder.likeIcon.setChecked(false);
            viewHolder.likeIcon.setEnabled(true);
            viewHolder.likeIcon.setTag(comment.subject);
            // Restores the default button color, which a pinned row's binding may have changed.
            viewHolder.likeButton.setTextColor(activity.getColor(R.color.button));
            viewHolder.likeButton.setEnabled(true);
            viewHolder.likeButton.setTag(comment.subject);

        } else {
            // check if current user should be able to unpin comments
            boolean isPostCreator = ContactCache.getInstance().getCurrentUserId().equals(originalPosterId);

            // SCORE
            viewHolder.likeCount.setEnabled(false);
            // LIKE BUTTON
            viewHolder.likeIcon.setChecked(true);
            // Pinned rows show a checked icon, and only the original poster, matched by current
            // user id, can still tap the icon or the button.
            viewHolder.likeIcon.setEnabled(isPostCreator);
            viewHolder.likeIcon.setTag(comment.subject);
            // The button text takes the icon's color so the two match in the checked state.
            viewHolder.likeButton.setTextColor(viewHolder.likeIcon.getColor());
            viewHolder.likeButton.setEnabled(isPostCreator);
            viewHolder.likeButton.setTag(comment.subject);
        }
    }

    private void bindAvatar(CommentViewHolder viewHolder, String commentCreator, boolean hasProfile, boolean isCommentCreator) {
        // A recycled holder may still carry a tint from an anonymous row, so the filter is cleared
        // before anything else.
        viewHolder.avatar.clearColorFilter();
        // The tag records whose avatar this holder now shows; the async callback compares against
        // it before applying an image that arrives late.
        viewHolder.avatar.setTag(commentCreator);
        if (!hasProfile) {
            // Anonymous commenters get the app icon tinted with their slot color, so each
            // anonymous participant stays distinguishable.
            viewHolder.avatar.setImageResource(R.drawable.ic_activity_main_icon);
            // if slot hasn't been assigned yet, a default avatar icon will be used
            if (assignedSlots.containsKey(commentCreator)) {
                ImageView view = viewHolder.avatar;
                view.setColorFilter(assignedSlots.get(commentCreator).first);
            }

        } else {
            // Named commenters are looked up in the contact cache; an unknown id falls back to the
            // default profile drawable and no fetch is made.
            UserProfile profile = ContactCache.getInstance().getContacts().get(commentCreator);

            if (profile == null) {
                viewHolder.avatar.setImageResource(R.drawable.ic_default_profile_small);
            } else {
                // A cached avatar for the profile's username is shown rounded, with 2.0 passed as
                // the rounding factor.
                Bitmap remoteUserAvatar = ContactCache.getInstance().getBitmap(profile.username, true);
                if (remoteUserAvatar == null) {
                    viewHolder.avatar.setImageResource(R.drawable.ic_default_profile_small);

                    // load avatar only if it's from a remote user
                    if (!isCommentCreator) {
                        // Only other users' avatars are fetched; the current user's row keeps the
                        // default when no cached bitmap exists.
                        ImageLoadRequest req = new ImageLoadRequest(profile.username, ImageFormat.PNG, ScreenType.Profile);
                        // change comment creator's avatar async depending on if successfully retrieved or not from server
                        req.setListener(new ImageLoadRequest.ImageLoadListener() {
                            @Override
                            public void onBitmap(Bitmap avatar) {
                                // A null bitmap is ignored, leaving the default; otherwise the
                                // bitmap is cached under the commenter id before the tag check, so
                                // it is kept even if this holder has moved on.
                                if (avatar != null) {
                                    // cache image
                                    ContactCache.getInstance().setBitmap(commentCreator, avatar, ImageFormat.PNG);
                                    // ignore if the holder has been re-bound to another commenter
                                    if (!commentCreator.equals(viewHolder.avatar.getTag())) return;
                                    // show image in ui
                                    viewHolder.avatar.setImageDrawable(MediaCache2.toRoundedDrawable(activity.getResources(), avatar, 2.0F));
                                }
                            }
                            @Override
                            public void onError(String message) {
                                // do nothing, use default avatar from earlier
                            }
                        });
                        // The request runs asynchronously; the row shows the default drawable
                        // until onBitmap applies the result.
                        req.send();
                    }
                } else { // use user's avatar
                    viewHolder.avatar.setImageDrawable(MediaCache2.toRoundedDrawable(activity.getResources(), remoteUserAvatar, 2.0F));
                }
            }
        }
    }

    /* CONSTRUCTOR HELPERS */

    protected void assignSlots() {
        // Walks the initial list in order, so slots follow first appearance: with authors A, B, A,
        // C, A gets the first popped slot, B the second and C the third.
        for (int i = 0; i < items.size(); i++) {
            assignSlot(items.get(i).summary); // ensures proper color indexing
        }
    }

    public void assignSlot(String commentCreator) {
        if (!assignedSlots.containsKey(commentCreator)) { // prevent duplicates
            // An empty stack is replaced by the long palette rather than the original one, so
            // commenters beyond the first palette draw from the long one.
            if (freeSlots.size() == 0) {
                freeSlots = PostCache.buildLongColorPalette();
            }
            // Pops from the top of the stack, so the order of entries in the palette decides which
            // commenter gets which color.
            Pair<Integer, String> pair = freeSlots.pop();
            assignedSlots.put(commentCreator, pair);
        }
    }

    /* DYNAMIC CONTENT BINDING */

    protected void bindCreatorBadge(SocialCommentAdapter.CommentViewHolder viewHolder) {
        // Shows the badge only for the CommentCreator role and hides the comment number. It reads
        // the tag, so bindContent must have run on this holder first.
        CreatorRole role = viewHolder.creatorBadge.getTag() == null ? CreatorRole.Stranger : (CreatorRole) viewHolder.creatorBadge.getTag();
        viewHolder.creatorBadge.setVisibility(role == CreatorRole.CommentCreator ? View.VISIBLE : View.INVISIBLE);
        viewHolder.commentCount.setVisibility(View.INVISIBLE);
    }

    protected void bindContent(CommentViewHolder viewHolder, Message comment, boolean pinned, ScreenType screen, PostCache postCache, int position) {
        // Clears state left by an earlier binding of this recycled holder: the image drawable, the
        // audio player and its media, and any GIF highlighter attachment.
        viewHolder.postText.setCompoundDrawables(null, null, null, null);
        viewHolder.audioView.setVisibility(View.GONE);
        viewHolder.audioView.setMedia("", 0);
        highlighter.detach(viewHolder.postText);

        if (comment.mediaType == MessageKind.Image) {
            bindImage(comment.body, viewHolder, screen, postCache, position);

        } else if (comment.mediaType == MessageKind.Text) {
            // A null tag marks plain text or a sticker; it enables Copy in the context menu and
            // makes taps on postText do nothing.
            viewHolder.postText.setTag(null);
            int stickerId = ChatText.stickerResource(comment.body);

            // A nonzero resource id means the body names a sticker, which is drawn as the top
            // compound drawable with empty text.
            if (stickerId != 0) {
                Drawable sticker = ContextCompat.getDrawable(activity, stickerId);
                sticker.setBounds(0, 0, sticker.getIntrinsicWidth(), sticker.getIntrinsicHeight());
                viewHolder.postText.setText("");
                viewHolder.postText.setCompoundDrawables(null, sticker, null, null);
            } else {
                viewHolder.postText.setText(comment.body);
                // A GIF URL is first shown as text, then replaced by the animation once
                // loadAnimatedImage finishes at the holder's current adapter position.
                if (MediaCache2.isGifUrl(comment.body)) {
                    loadAnimatedImage(comment.body, viewHolder, viewHolder.getAdapterPosition());
                }
            }

        } else if (comment.mediaType == MessageKind.Audio) {
            bindAudio(comment.body, viewHolder, screen, postCache, position);
        }

        // Link detection runs for every kind, so captions under images and audio get links too.
        Linkify.addLinks(viewHolder.postText, Linkify.ALL);
        String currentUser = ContactCache.getInstance().getCurrentUserId();

        CreatorRole role;
        // The role depends on the viewer, not the comment author: the original poster gets
        // PostCreator on every row. For anyone else, the pinned argument alone chooses
        // CommentCreator over Stranger.
        if (originalPosterId.equals(currentUser)) {
            role = CreatorRole.PostCreator;
        } else { // not OP
            if (pinned) {
                role = CreatorRole.CommentCreator;
            } else {
                role = CreatorRole.Stranger;
            }
        }

        viewHolder.creatorBadge.setTag(role);
    }

    /* GENERAL ADAPTER GET/SET */

    public void appendLatest() {
        // Expects the new comment to be already at the end of the shared list; an empty or null
        // list does nothing.
        if (items != null && items.size() > 0) {
            // cache color assignment to new comments
            assignSlot(items.get(items.size()-1).summary);
            // Because of the header row, the last item's adapter position equals items.size():
            // with three comments, the new one is index 2 and row 3.
            notifyItemInserted(items.size());
        }
    }

    // Returns null if position not in bounds
    public Message getItemAt(int position) {
        // With 4 items, positions 0 to 3 return a comment and 4 or more return null.
        if (position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    public void stopAudio() {
        // Does nothing when no clip has been loaded; otherwise it releases and forgets the player,
        // so the next tap loads the clip from its source again.
        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }
    }

    @Override
    public int getItemCount() {
        // one extra row for the header at position 0
        return items.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header row is left untouched here; MediaViewHolder has its own bind method.
        if (holder instanceof MediaViewHolder) return;
        CommentViewHolder viewHolder = (CommentViewHolder) holder;
        // Row 1 maps to items[0], offset by one for the header.
        Message comment = getItemAt(position - 1);
        boolean isCurrentUser = comment.summary.equals(ContactCache.getInstance().getCurrentUserId());

        // consecutive comments by the same user share the avatar and labels of the first one
        if (position > 1 && getItemAt(position - 2).summary.equals(comment.summary)) {
            // Same author as the row above, so the avatar, badge and number are hidden and the run
            // reads as one block; for example, if rows 2 and 3 share an author id, only row 2
            // shows the avatar.
            viewHolder.avatar.setVisibility(View.INVISIBLE);
            viewHolder.creatorBadge.setVisibility(View.INVISIBLE);
            viewHolder.commentCount.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.avatar.setVisibility(View.VISIBLE);
            // The anonymous flag is inverted into hasProfile, so anonymous comments take the
            // tinted-icon path.
            bindAvatar(viewHolder, comment.summary, !comment.anonymous, isCurrentUser);
            viewHolder.commentCount.setVisibility(View.VISIBLE);
            String slotLabel;
            // A commenter without a slot gets an empty label rather than a failed lookup.
            if (assignedSlots.containsKey(comment.summary)) {
                slotLabel = assignedSlots.get(comment.summary).second;
            } else {
                slotLabel = "";
            }
            // The original poster check comes first, so the OP viewing their own thread sees 'OP'
            // and 'Original Poster' rather than '(Me)'.
            if (comment.summary.equals(originalPosterId)) {
                viewHolder.commentCount.setText("OP");
                viewHolder.creatorBadge.setVisibility(View.VISIBLE);
                viewHolder.creatorBadge.setText("Original Poster");
            } else if (isCurrentUser) {
                viewHolder.commentCount.setText(slotLabel);
                viewHolder.creatorBadge.setVisibility(View.VISIBLE);
                viewHolder.creatorBadge.setText("(Me)");
            } else {
                viewHolder.commentCount.setText(slotLabel);
                viewHolder.creatorBadge.setVisibility(View.INVISIBLE);
            }
        }
        // The pin icon shows the pin flag (flags bit 1); bindReactions uses the liked field.
        viewHolder.pinIcon.setVisibility(comment.isStarred() ? View.VISIBLE : View.INVISIBLE);
        // Reactions are bound for every comment row, including rows whose avatar is hidden.
        bindReactions(viewHolder, comment);
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is only the header at position 0; every comment row is type 1.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    /* VIEW HOLDERS */

    public abstract class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, ProfileSocialCommentDialog.CommentActionListener {
        private final TextView creatorBadge;
        private final TextView commentCount;
        private final ImageView avatar;
        private final VoicePlayerView audioView;
        private final TextView postText;
        private final MyShineButton likeIcon;
        private final Button likeButton;
        private final TextView likeCount;
        private final ImageView pinIcon;

        /**
         * Finds the row's views once and wires the click and context-menu listeners; both the row
         * and postText get the context-menu listener.
         */
        public CommentViewHolder(View itemView) {
            super(itemView);
            itemView.setOnCreateContextMenuListener(this);

            creatorBadge = itemView.findViewById(R.id.isOP);
            commentCount = itemView.findViewById(R.id.commentNumber);
            avatar = itemView.findViewById(R.id.profileImage);
            audioView = itemView.findViewById(R.id.audioView);
            postText = itemView.findViewById(R.id.postText);
            postText.setOnClickListener(this::onPostTextClick);
            postText.setOnCreateContextMenuListener(this);
            likeIcon = itemView.findViewById(R.id.likeImg);
            likeButton = itemView.findViewById(R.id.likeBtn);
            likeCount = itemView.findViewById(R.id.likeTxt);
            pinIcon = itemView.findViewById(R.id.pin);

            bindClickListeners();
        }

        /**
         * Acts only on media rows, which have a non-null tag. The retry marker rebinds the row;
         * otherwise the image preview opens once loading has ended and a top drawable is present,
         * which audio rows never have.
         */
        private void onPostTextClick(View v) {
            if (postText.getTag() != null) {
                CharSequence text = postText.getText();

                if (text.toString().equals("(Tap to download again)")) {
                    // Rebinding reruns the bind path for this position, which finds the cache
                    // empty and starts a new download.
                    SocialCommentAdapter.this.notifyItemChanged(getAdapterPosition());
                } else {
                    // open the preview only once an image has finished loading
                    if (!postText.getText().toString().equals("(Media loading...)") && postText.getCompoundDrawables()[1] != null) {
                        Intent intent = ImagePreviewActivity.createIntent(activity, (String) postText.getTag(), true);
                        activity.startActivity(intent);
                    }
                }
            }
        }

        /**
         * Avatar taps only open the comment dialog; the clicked view is not used.
         */
        private void onAvatarClick(UserRelation profileUser, MessageType topic, View v) {
            showCommentDialog(profileUser, topic);
        }

        private void onLikeCountClick(View v) {
            // The tag is comment.subject, set in bindReactions.
            openProfile((String) v.getTag());
        }

        private void onLikeIconClick(View v) {
            openProfile((String) v.getTag());
        }

        private void onLikeButtonClick(View v) {
            // The icon toggles locally before the profile opens for the button's tag.
            likeIcon.toggle();
            openProfile((String) v.getTag());
        }

        /* ACTIONS */

        // shows the options to block, message and view the profile
        private void showCommentDialog(UserRelation profileUser, MessageType topic) {
            // The adapter position minus one gives the list index, matching the header offset used
            // in onBindViewHolder.
            int position = getAdapterPosition();
            Message comment = items.get(position - 1);
            // The dialog receives the original poster id, the comment, the topic and the relation,
            // and reports the chosen action back through this holder's listener methods.
            ProfileSocialCommentDialog dialog = new ProfileSocialCommentDialog(originalPosterId, comment, topic, profileUser);
            dialog.setListener(this);
            dialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), "ProfileSocialCommentDialog");
        }

        private void bindClickListeners() {
            likeCount.setOnClickListener(this::onLikeCountClick);
            likeIcon.setOnClickListener(this::onLikeIconClick);
            likeButton.setOnClickListener(this::onLikeButtonClick);
        }

        /**
         * Subclasses decide what opening a profile means for an id taken from a view tag.
         */
        protected abstract void openProfile(String userId);

        /**
         * Customizes the like icon's shape and fill color and the like button's label on top of
         * the basic setup.
         */
        public CommentViewHolder(View itemView, int resId, int color, String tag) {
            this(itemView);
            likeIcon.setShapeResource(resId);
            likeIcon.setBtnFillColor(color);
            likeButton.setText(tag);
        }

        @Override
        public void onBlockToggled(Message comment, MessageType type, String userId) {
            // Blocking requires at least 250 points on the current contact; below that, only an
            // info dialog is shown.
            if (ContactCache.getInstance().getCurrentContact().point < 250) {
                UiUtils.showInfoDialog(
                        itemView.getContext(),
                        "Not Yet Available",
                        "Blocking users is currently reserved for elevated users. Please increase your Points and try again later.");
            } else { // function enabled
                // create a request to block the user
                BaseRequestTask<String> blockReq = createTask(comment, type, userId);
                // Types without a block request yield null, and nothing is sent.
                if (blockReq == null) return; // no such request exist for given type, abort
                blockReq.send();
            }
        }

        private BaseRequestTask<String> createTask(Message comment, MessageType type, String userId) {
            BaseRequestTask<String> req = null;
            // Only the Tips, Pulse and Ponder message types map to a block request; any other type
            // leaves req null.
            switch (type) {
                case TipsMessage: {
                    BlockParadiseUserTask request = new BlockParadiseUserTask(userId, comment.summary);
                    request.setCallback(new BlockParadiseUserTask.BlockParadiseUserCallback() {
                        @Override
                        public void onBlocked() {
                            // Each branch reports success and failure as a short toast on the
                            // activity.
                            UiUtils.showToast(activity, userId + "ed", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(String message) {
                            UiUtils.showToast(activity, message, Toast.LENGTH_SHORT);
                        }
                    });
                    req = request;
                    break;
                }
                case PulseMessage: {
                    BlockUser request = new BlockUser(userId, comment.summary);
                    request.setListener(new BlockUser.BlockCallback() {
                        @Override
                        public void onSuccess() {
                            UiUtils.showToast(activity, userId + "ed", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(String message) {
                            UiUtils.showToast(activity, message, Toast.LENGTH_SHORT);
                        }
                    });
                    req = request;
                    break;
                }
                case PonderMessage: {
                    BlockPonderTask request = new BlockPonderTask(userId, comment.summary);
                    request.setListener(new BlockPonderTask.BlockPonderListener() {
                        @Override
                        public void onSuccess() {
                            UiUtils.showToast(activity, userId + "ed", Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(String message) {
                            UiUtils.showToast(activity, message, Toast.LENGTH_SHORT);
                        }
                    });
                    req = request;
                    break;
                }
            }
            return req;
        }

        /**
         * Builds the conversation id from the commenter id and the part of postId after its first
         * '~'. For example, postId 'x~42' gives '42'; with no '~', indexOf returns -1 and the
         * whole postId is used.
         */
        @Override
        public void onPrivateMessage(Message comment, MessageType type) {
            // determine specific conversation to open
            String convoId = ConvoViewSocialActivity.withTypeSuffix(comment.summary, comment.postId.substring(comment.postId.indexOf("~") + 1), type);

            // The preview text depends on the media kind: the text body as is, labels derived from
            // the body for images and audio, and empty for anything else.
            String latestMessage = "";
            if (comment.mediaType == MessageKind.Text) {
                latestMessage = comment.body;
            } else if (comment.mediaType == MessageKind.Image) {
                latestMessage = ChatText.photoLabel(comment.body);
            } else if (comment.mediaType == MessageKind.Audio) {
                latestMessage = ChatText.audioLabel(comment.body);
            }

            // launch conversation-specific chat activity
            Intent intent = ConvoViewSocialActivity.createOgIntent(activity, convoId, type, comment.mediaType.ordinal(), latestMessage, ChatText.splitAtSign(comment.body)[0]);
            // The media key, the body's part before '@', is passed together with the preview and
            // the kind's ordinal.
            activity.startActivity(intent);
        }

        @Override
        public void onViewProfile(Message comment, UserRelation profileUser) {
            // if profile user isnt all ready in contact list
            if(!ContactCache.getInstance().getContacts().containsKey(comment.summary))
            {
                // A placeholder contact with the commenter id and relation is added only when that
                // id is not already cached, so an existing contact is never overwritten.
                ContactCache.getInstance().addContact(new UserProfile("name", comment.summary, profileUser));
            }
            Intent intent = ProfileActivity.createIntent(activity, ProfileActivity.ProfileMode.AddReport, comment.summary);
            activity.startActivity(intent);
        }

        /* CONTEXT DROPDOWN MENU */

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Long-presses on postText build no menu; menu entries are built only for the row
            // itself.
            if (v.getId() == postText.getId()) return;

            if (postText.getTag() == null) { // plain text/sticker
                // The group id is the adapter position and the item id is the view id, so the menu
                // handler can tell which row a choice came from.
                menu.add(getAdapterPosition(), v.getId(), 0, "Copy");
            }

            // Entries follow the role set by bindContent: PostCreator may pin and delete,
            // CommentCreator may delete, and anyone else may report.
            CreatorRole role = creatorBadge.getTag() == null ? CreatorRole.Stranger : (CreatorRole) creatorBadge.getTag();
            if (role == CreatorRole.PostCreator) {
                menu.add(getAdapterPosition(), v.getId(), 0, "Pin Comment");
                menu.add(getAdapterPosition(), v.getId(), 0, "Delete");
            } else if (role == CreatorRole.CommentCreator) {
                menu.add(getAdapterPosition(), v.getId(), 0, "Delete");
            } else {
                menu.add(getAdapterPosition(), v.getId(), 0, "Report");
            }
        }

        protected void bindAvatarClicks(UserRelation profileUser, MessageType topic) {
            // Special users get a listener that tells single taps from double taps; all others get
            // a plain tap that opens the comment dialog.
            if (ContactCache.isSpecialUser()) {
                avatar.setOnClickListener(new ProfileClickListener() {
                    @Override
                    public void onSingleClick() {
                        showCommentDialog(profileUser, topic);
                    }

                    @Override
                    public void onDoubleClick() { // open profile directly
                        int position = CommentViewHolder.this.getAdapterPosition();
                        // Uses the same header offset and placeholder-contact step as
                        // onViewProfile, then opens the profile directly without the dialog.
                        Message comment = items.get(position - 1);

                        // if profile user isnt all ready in contact list
                        if(!ContactCache.getInstance().getContacts().containsKey(comment.summary))
                        {
                            ContactCache.getInstance().addContact(new UserProfile("name", comment.summary, profileUser));
                        }
                        Intent intent = ProfileActivity.createIntent(activity, ProfileActivity.ProfileMode.AddReport, comment.summary);
                        activity.startActivity(intent);
                    }
                });
            } else {
                avatar.setOnClickListener(v -> onAvatarClick(profileUser, topic, v));
            }
        }
    }

    /**
     * Header row showing the post itself. It has its own versions of the image and audio loading,
     * which target this holder's views and share the adapter's voicePlayer.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder {
        private final TextView postText;
        private final VoicePlayerView audioView;

        public MediaViewHolder(View itemView) {
            super(itemView);
            postText = itemView.findViewById(R.id.postText);
            audioView = itemView.findViewById(R.id.audioView);
        }

        /**
         * Same handoff as playAudio, through the shared voicePlayer, so starting a clip in the
         * header releases a comment row's player and the reverse.
         */
        private void onPlayClick(MediaMessage media, View v) {
            // sync current player state if selecting a new audio clip
            if (!VoicePlayerView.getLoadedMediaID().equals(media.label)) {
                // if another player is refocused, stop playback on others
                if (voicePlayer != null && voicePlayer != audioView) {
                    voicePlayer.release();
                }
                audioView.setSource(media.toMediaDataSource(), media.getBytes());
                voicePlayer = audioView;
            }
            audioView.togglePlay();
        }

        /**
         * Image posts retry on the marker text or open the preview; audio posts only retry, since
         * playback goes through the player's own listener.
         */
        private void onMediaClick(Post bindedPost, View view) {
            if (bindedPost.mediaType == MessageKind.Image) {
                String[] keys = ChatText.splitAtSign(bindedPost.body);

                // check first if the media file needs to be downloaded again
                CharSequence text = postText.getText();
                if (text.toString().equals("(Tap to download again)")) {
                    SocialCommentAdapter.this.notifyItemChanged(getAdapterPosition());
                } else {
                    // check if the media file is loading still
                    if (!postText.getText().toString().equals("(Media loading...)")) {
                        Intent intent = ImagePreviewActivity.createIntent(activity, keys[0], true);
                        activity.startActivity(intent);
                    }
                }
            } else if (bindedPost.mediaType == MessageKind.Audio) {
                // undo the download error state
                if (postText.getText().toString().equals("(Tap to download again)")) {
                    SocialCommentAdapter.this.notifyItemChanged(getAdapterPosition());
                }
            }
        }

        /**
         * Same cache-then-download flow as the adapter's bindAudio, but it sets no tag on
         * postText.
         */
        private void bindAudio(String dbStr, ScreenType screen, PostCache postCache, int position) {
            String[] keys = ChatText.splitAtSign(dbStr);
            String caption = keys.length > 1 ? keys[1] : ""; // audio captions, text following "@"
            postText.setText(caption);

            // reuse cached MediaMessage to prevent reloading and reduce network calls
            MediaMessage media = postCache.getFile(keys[0]);

            if (media != null) {
                audioView.setVisibility(View.VISIBLE);
                bindAudioPlayer(media);
            } else {
                SpannableString ss =  new SpannableString("(Media loading...)");
                StyleSpan ss2 = new StyleSpan(Typeface.ITALIC);
                ss.setSpan(ss2,0,ss.length(),0);
                postText.setText(ss);

                // begin dynamic media loading
                ((RequestBuilder) Glide.with(activity).asFile()
                        .load(AudioRequestFactory.create(keys[0], screen))
                        .timeout(16000)
                ).into(new CustomTarget<File>() {
                    @Override
                    public void onResourceReady(File audio, Transition<? super File> transition) {
                        // update audio media cache for future use
                        postCache.replaceFile(keys[0], audio); // update cache

                        // conditional check to mitigate race condition, eg. bind(pos1) -> bind(pos2) -> audio1InTransit
                        if (MediaViewHolder.this.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                        MediaMessage newMedia = postCache.getFile(keys[0]);
                        if (newMedia != null) {
                            audioView.setVisibility(View.VISIBLE);
                            bindAudioPlayer(newMedia);
                        }

                        postText.setText(caption);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (MediaViewHolder.this.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                        SpannableString ss2 =  new SpannableString("(Tap to download again)");
                        UnderlineSpan u = new UnderlineSpan();
                        ss2.setSpan(u,0, ss2.length(),0);
                        postText.setText(ss2);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) { }
                });
            }
        }

        /**
         * Same as the adapter's bindImage but without a tag; the header's click listener gets the
         * post key from bind instead.
         */
        private void bindImage(String dbStr, ScreenType screen, PostCache postCache, int position) {
            String[] keys = ChatText.splitAtSign(dbStr);
            String caption = keys.length > 1 ? keys[1] : ""; // captions separated by filename with '@' delimiter

            // reuse cached bitmap to prevent reloading and reduce network calls
            Bitmap image = postCache.loadBitmap(keys[0]);

            if (image != null) {
                BitmapDrawable bmDrawable = new BitmapDrawable(activity.getResources(), image);
                bmDrawable.setBounds(0, 0, image.getWidth(), image.getHeight());
                postText.setText(caption);
                postText.setCompoundDrawables(null, bmDrawable, null, null);

            } else {
                SpannableString ss =  new SpannableString("(Media loading...)");
                StyleSpan ss2 = new StyleSpan(Typeface.ITALIC);
                ss.setSpan(ss2,0,ss.length(),0);
                postText.setText(ss);

                // begin dynamic media loading
                ((RequestBuilder) Glide.with(activity).asBitmap()
                        .load(ImageRequestBuilder.buildImageRequest(keys[0], ImageFormat.PNG, screen))
                        .timeout(16000)
                ).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap image, Transition<? super Bitmap> transition) {
                        // update bitmap cache for future use
                        postCache.saveBitmap(keys[0], image); // update cache

                        // The bitmap is already cached at this point, so a later bind of this key
                        // shows it even if this callback is dropped.
                        if (MediaViewHolder.this.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                        Bitmap bm = postCache.loadBitmap(keys[0]);
                        BitmapDrawable bmDrawable = new BitmapDrawable(activity.getResources(), bm);
                        bmDrawable.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                        postText.setText(caption);
                        postText.setCompoundDrawables(null, bmDrawable, null, null);
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        if (MediaViewHolder.this.getAdapterPosition() != position) return; // ignore asynchronous callbacks that have been re-assigned
                        SpannableString ss2 =  new SpannableString("(Tap to download again)");
                        UnderlineSpan u = new UnderlineSpan();
                        ss2.setSpan(u,0, ss2.length(),0);
                        postText.setText(ss2);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) { }
                });
            }
        }

        /**
         * The play listener captures this media; a later bind with a different clip calls this
         * again to replace it.
         */
        private void bindAudioPlayer(MediaMessage media) {
            audioView.setMedia(media.label, media.kind);
            audioView.setPlayListener(view -> {
                onPlayClick(media, view);
            });
        }

        /**
         * A null post leaves the header as it was. Otherwise this rewires the click listener with
         * this post, clears image and audio left by a previous binding, fills the content by kind,
         * and runs link detection on the result.
         */
        public void bind(Post binded, ScreenType screen, PostCache postCache, int position) {
            if (binded == null) return;
            // The listener is replaced on every bind, so taps always act on the post most recently
            // bound.
            postText.setOnClickListener(view -> onMediaClick(binded, view));
            postText.setCompoundDrawables(null, null, null, null);
            audioView.setVisibility(View.GONE);
            audioView.setMedia("", 0);
            
            if (binded.mediaType == MessageKind.Image) {
               bindImage(binded.body, screen, postCache, position);
            } else if (binded.mediaType == MessageKind.Text) {
                postText.setText(binded.body);
            } else if (binded.mediaType == MessageKind.Audio) {
                bindAudio(binded.body, screen, postCache, position);
            }

            Linkify.addLinks(postText, Linkify.ALL);
        }
    }

}
