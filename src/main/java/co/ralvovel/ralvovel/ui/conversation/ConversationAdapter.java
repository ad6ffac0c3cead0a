/*
 * Binds a conversation's message list to chat rows inflated from item_convo, handling text,
 * stickers, images, GIF links and voice clips. onBindViewHolder runs a fixed sequence for each
 * row: date header, avatar, content with bubble style, delivery status, then reaction icon.
 * loadAvatar chooses one avatar drawable and the showSenderName flag from the conversation type;
 * every received row and the profile dialogs share them. reloadAttempted lets image and audio rows
 * reload the media caches once between them, and playingPlayer tracks the one voice view that
 * holds a loaded clip. The inner holder wires taps, the context menu, profile dialogs and user
 * blocking back to the activity and the shared stores.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.cache.BitmapCache;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.cache.ShopInventory;
import app.cache.SoundPlayer;
import app.cache.UiUtils;

import app.model.ConversationType;
import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.Perspective;

import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.data.UserProfile;

import app.network.QuestionBlock;

import app.settings.UserPrefs;

import app.ui.dialog.SocialProfileDialog;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.messaging2.ProfileClickListener;
import app.messaging2.ViewHighlighter;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class ConversationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives single and double taps on rows with the adapter position and the text shown in the
     * row; it is the activity passed to the constructor.
     */
    private final MessageActionListener listener;
    /**
     * Set by loadAvatar from the conversation type and passed to both profile dialogs when they
     * are opened.
     */
    public boolean showSenderName;
    /**
     * Holds the caller's list itself rather than a copy, so changes the caller makes appear here
     * once the adapter is notified.
     */
    private List<ChatMessage> messages;
    /**
     * The voice view whose source was last set; it is released when another view loads a different
     * clip, or through releaseVoicePlayer.
     */
    private VoicePlayerView playingPlayer;
    /**
     * Once true, missing images or clips no longer trigger a cache reload; nothing in this class
     * sets it back to false after construction.
     */
    private boolean reloadAttempted;
    /**
     * Serves as the drawable callback for animated GIF spans; it is attached to the text view
     * showing the GIF and detached again on every content bind.
     */
    private ViewHighlighter textHighlighter;
    /**
     * Pixel sizes converted once from dp; reactOffset is negative so the reaction icon is pulled
     * up to overlap the bubble above it.
     */
    private final int gapSmall;
    private final int gapMedium;
    private final int marginLarge;
    private final int reactOffset;
    private final int reactMargin;
    private final int reactSize;
    /**
     * True when the first message's username marks an auto-admin contact; received bubbles then
     * get the centered admin style.
     */
    private boolean isAdminThread;

    public ConversationAdapter(ConversationActivity activity, List<ChatMessage> items) {
        messages = items;
        reloadAttempted = false;
        showSenderName = true;
        listener = activity;
        textHighlighter = new ViewHighlighter(true);
        gapSmall = MediaCache2.dpToPx(activity.getResources(), 2);
        gapMedium = MediaCache2.dpToPx(activity.getResources(), 5);
        marginLarge = MediaCache2.dpToPx(activity.getResources(), 30);
        reactOffset = MediaCache2.dpToPx(activity.getResources(), -12);
        reactMargin = MediaCache2.dpToPx(activity.getResources(), 12);
        reactSize = (int) activity.getResources().getDimension(R.dimen.chatReactSize);

        // The first message's username serves as the conversation ID for both the avatar and the
        // admin check; with an empty list both are left for later binds or refreshAdminFlag.
        if (getItemCount() > 0) {
            loadAvatar(items.get(0).username, activity);
            isAdminThread = ContactCache.isAutoAdmin(ContactCache.firstSegment(items.get(0).username));
        } else {
            isAdminThread = false;
        }
    }

    /**
     * Called with position + 1, so it compares a message with the one after it. It returns true
     * for the same speaker within 300000 ms (5 minutes): t=0 and t=299999 group, t=0 and t=300000
     * do not. The last row passes count as position and gets false. Grouped rows get a tailless
     * bubble and a hidden avatar.
     */
    private boolean isGroupedWithNext(ChatMessage message, int position) {
        if (position < this.getItemCount()) {
            ChatMessage next = messages.get(position);
            return message.speaker == next.speaker && Math.abs(message.time - next.time) < 300000L;
        }
        return false;
    }

    /**
     * Lets callers free the active voice player; the field is cleared so the next playAudio starts
     * fresh.
     */
    public void releaseVoicePlayer() {
        if (playingPlayer != null) {
            playingPlayer.release();
            playingPlayer = null;
        }
    }

    private void playAudio(MediaMessage audio, VoicePlayerView view, View v) {
        // VoicePlayerView keeps the loaded media ID statically, so a second tap on the same clip
        // skips reloading and only toggles play or pause.
        if (!VoicePlayerView.getLoadedMediaID().equals(audio.label)) {
            // The previous view is released only when it is a different view, so reloading a new
            // clip into the same view does not release it first.
            if (playingPlayer != null && playingPlayer != view) {
                playingPlayer.release();
            }
            view.setSource(audio.toMediaDataSource(), audio.getBytes());
            playingPlayer = view;
        }
        view.togglePlay();
    }

    /**
     * Runs posted after layout so the widths are measured. If the holder was rebound to another
     * position in the meantime, it does nothing. The left margin is bubble width plus avatar width
     * minus icon size; for example 200 + 40 - 24 = 216 px places the icon's right edge at the
     * bubble's right edge.
     */
    private void positionReact(MessageViewHolder holder, int position) {
        if (holder.getAdapterPosition() != position) {
            return;
        }
        holder.reactView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(reactSize, reactSize);
        int pull = holder.textContainer.getWidth() + holder.profileImage.getWidth() - reactSize;
        params.setMargins(pull, reactOffset, 0, 0);
        holder.reactView.setLayoutParams(params);
    }

    public ChatMessage getMessage(int position) {
        // Returns null at or beyond the end of the list instead of throwing.
        return position < getItemCount() ? messages.get(position) : null;
    }

    private MediaMessage findAudio(String username, String label) {
        // Sounds are grouped per username and then keyed by label; a missing user map or label
        // gives null.
        HashMap<String, MediaMessage> sounds = SoundPlayer.getInstance().getSounds().get(username);
        return sounds != null && sounds.containsKey(label) ? sounds.get(label) : null;
    }

    private Bitmap findBitmap(String username, String label) {
        // Same two-level lookup as findAudio, against the bitmap cache.
        HashMap<String, Bitmap> bitmaps = BitmapCache.getInstance().getBitmaps().get(username);
        boolean isCached = bitmaps != null && bitmaps.containsKey(label);
        return isCached ? bitmaps.get(label) : null;
    }

    private void showAnimatedEmoji(GifDrawable drawable, TextView emojiText) {
        // Restart the animation with the highlighter as callback and show it as a single inline span
        drawable.setCallback(null);
        drawable.startFromFirstFrame();
        drawable.stop();
        textHighlighter.attach(emojiText);
        drawable.setCallback(textHighlighter);
        drawable.start();

        // The text is cleared first; the single space then carries the GIF as an image span, so
        // only the animation shows.
        emojiText.setText("");
        ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
        SpannableString spanString = new SpannableString(" ");
        spanString.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        emojiText.setText(spanString);
    }

    private void bindAudio(ChatMessage message, MessageViewHolder holder) {
        VoicePlayerView voicePlayerView = holder.audioView;
        TextView caption = holder.convoText;

        // Part 0 of the split is the stored clip's label; part 1, if present and non-empty, is a
        // caption.
        String[] splits = ChatText.splitAtSign(message.text);
        String filename = splits[0];

        MediaMessage audio = findAudio(message.username, filename);
        // On the first miss in this adapter, both bitmap and sound caches are reloaded for this
        // user from the first message's time, and the lookup is retried once. Because the flag is
        // shared with image rows, at most one reload happens however many rows are missing.
        if (audio == null && !reloadAttempted) {
            BitmapCache.getInstance().loadCache(message.username, messages.get(0).time);
            SoundPlayer.getInstance().loadSounds(message.username, messages.get(0).time);
            audio = findAudio(message.username, filename);
            reloadAttempted = true;
        }
        // A found entry still counts as missing when its data is null.
        boolean isAvailable = audio != null && audio.data != null;

        if (isAvailable) {
            final MediaMessage audioFinal = audio;
            voicePlayerView.setMedia(audioFinal.label, audioFinal.kind);
            // The listener captures this clip and view, so a recycled holder gets a new listener
            // on the next bind.
            voicePlayerView.setPlayListener(
                    v -> playAudio(audioFinal, voicePlayerView, v));

            String captionText = "";
            // The caption stays empty, and the view hidden, when there is no second part or it is
            // empty.
            if (splits.length > 1 && splits[1].length() > 0) {
                captionText = splits[1];
            }
            caption.setText(captionText);
            caption.setVisibility(captionText.length() > 0 ? View.VISIBLE : View.GONE);
        } else {
            // The player is hidden and its media cleared so a recycled view keeps no old clip. The
            // underlined prompt becomes the row text that row taps report.
            voicePlayerView.setVisibility(View.GONE);
            voicePlayerView.setMedia("", 0);

            SpannableString content = new SpannableString("(Tap to download again)");
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            caption.setText(content);
            caption.setVisibility(View.VISIBLE);
        }

        // Runs in both branches, so links in a caption become clickable.
        Linkify.addLinks(caption, Linkify.ALL);
    }

    private void bindDate(ChatMessage message, TextView dateText, int position) {
        // The date line is shown only on rows that start a time group.
        if (isFirstInGroup(message, position)) {
            dateText.setVisibility(View.VISIBLE);
            dateText.setText(message.formatDisplayTime());
        } else {
            dateText.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the GIF at the URL the message text holds; the position passed in lets the
     * asynchronous callback detect a rebound holder.
     */
    private void loadGif(String gifData, MessageViewHolder holder, int position) {
        final String gifDataFinal = gifData;
        final MessageViewHolder holderFinal = holder;
        final int positionFinal = position;
        com.bumptech.glide.Glide.with(holder.itemView.getContext())
                .asGif()
                .load(gifData)
                .into(new CustomTarget<GifDrawable>() {
                    @Override
                    public void onResourceReady(GifDrawable resource, Transition<? super GifDrawable> transition) {
                        // The load is asynchronous. If the holder's getAdapterPosition() no longer matches the
                        // position it was started for, the holder has been rebound and the result
                        // is dropped.
                        if (holderFinal.getAdapterPosition() != positionFinal) {
                            return;
                        }

                        // The first time a GIF key loads for a received message that has a
                        // reaction, the key is recorded and the row is rebound instead of drawn.
                        // The rebind starts a new load whose key is now known, so that load takes
                        // the else branch. Posting keeps notifyItemChanged out of the current
                        // callback.
                        if (!BitmapCache.getInstance().getLoadedKeys().contains(gifDataFinal) &&
                                positionFinal < getItemCount() && getMessage(positionFinal).reaction != 0
                                && getMessage(positionFinal).speaker != Perspective.Self) {
                            BitmapCache.getInstance().getLoadedKeys().add(gifData);
                            holderFinal.itemView.post(() -> notifyItem(positionFinal));
                        } else {
                            // The cache builds the drawable to show from the loaded resource and
                            // key, and the result replaces the row text as an inline animated
                            // span.
                            GifDrawable drawable = BitmapCache.getInstance()
                                    .prepareDrawable(holderFinal.itemView.getResources(), gifDataFinal, resource);
                            showAnimatedEmoji(drawable, holderFinal.convoText);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable errorDrawable) {

                    }

                    private void notifyItem(int p) {
                        ConversationAdapter.this.notifyItemChanged(p);
                    }
                });
    }

    /**
     * Received rows in an admin thread get the admin background, centered layout, pink text and no
     * avatar, whatever isLarge and isGrouped are. Otherwise stickers (isLarge) have no background,
     * grouped rows a tailless bubble, and the rest a tailed bubble. Received rows sit at the start
     * and sent rows at the end.
     */
    private void styleBubble(ChatMessage message, MessageViewHolder holder, boolean isGrouped, boolean isLarge) {
        TextView convoText = holder.convoText;
        LinearLayout textContainer = holder.textContainer;
        LinearLayout rowContainer = holder.rowContainer;
        if (message.speaker == Perspective.Other) {
            if (isAdminThread) {
                textContainer.setBackgroundResource(R.drawable.chat_admin);
                rowContainer.setGravity(Gravity.CENTER);
                convoText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.lightPink));
                holder.profileImage.setVisibility(View.GONE);
            } else {
                if (isLarge) {
                    // Resource 0 removes the background, so a sticker shows without a bubble.
                    textContainer.setBackgroundResource(0);
                } else if (isGrouped) {
                    textContainer.setBackgroundResource(R.drawable.chat_other_tailless_xml);
                } else {
                    textContainer.setBackgroundResource(R.drawable.chat_other_xml);
                }

                rowContainer.setGravity(Gravity.START);
                convoText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.darkTextColor));
            }
        } else {
            if (isLarge) {
                textContainer.setBackgroundResource(0);
            } else if (isGrouped) {
                textContainer.setBackgroundResource(R.drawable.chat_self_tailless_xml);
            } else {
                textContainer.setBackgroundResource(R.drawable.chat_self_xml);
            }
            rowContainer.setGravity(Gravity.END);
            convoText.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.white));
        }

        // Margins mirror by speaker: a received row gets 5dp on the left and 30dp on the right,
        // and a sent row the reverse, leaving room on the far side.
        int leftMargin = message.speaker == Perspective.Other ? gapMedium : marginLarge;
        int rightMagin = message.speaker == Perspective.Other ? marginLarge : gapMedium;
        // Fresh layout params on every bind overwrite whatever a recycled row had.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(leftMargin, gapSmall, rightMagin, gapSmall);
        textContainer.setLayoutParams(containerParams);
        // Top padding is 3 × 2dp = 6dp and bottom 5 × 2dp = 10dp; the existing left padding is
        // reused on the right.
        textContainer.setPadding(textContainer.getPaddingLeft(), gapSmall * 3, textContainer.getPaddingLeft(), gapSmall * 5);
    }

    private void bindStatus(ChatMessage message, TextView sentView, int position) {
        // A message still "Sending" after 60000 ms is marked failed in the store and in memory.
        // For example, one sent 61 seconds ago flips on its next bind.
        if (message.status.equals("Sending") &&
                message.time < ChatText.nowMillis() - 60000L) {
            ConversationStore.getInstance().editMessage(message.username, position, "Failed (tap to retry)");
            message.status = "Failed (tap to retry)";
        }

        sentView.setText(message.status);
        // An empty status on the last row stays INVISIBLE to keep its space; on other rows it
        // collapses with GONE.
        if (message.status.length() == 0) {
            if (position == getItemCount() - 1) {
                sentView.setVisibility(View.INVISIBLE);
            } else {
                sentView.setVisibility(View.GONE);
            }
        } else {
            sentView.setVisibility(View.VISIBLE);
        }

        // Only the failed status is drawn red; any other status uses the light text color.
        if (message.status.equals("Failed (tap to retry)")) {
            sentView.setTextColor(Color.RED);
        } else {
            sentView.setTextColor(ContextCompat.getColor(sentView.getContext(), R.color.lightestTextColor));
        }
    }

    /**
     * Row 0 always starts a group. Any later row starts one when it is 5 minutes or more after the
     * previous message, or when its position is a multiple of 20. Position 20 therefore shows a
     * date even one minute after row 19.
     */
    private boolean isFirstInGroup(ChatMessage message, int position) {
        if (position == 0) {
            return true;
        }
        ChatMessage previous = messages.get(position - 1);
        return Math.abs(message.time - previous.time) >= 300000L ||
                position % 20 == 0;
    }

    /**
     * Grouped received rows use INVISIBLE so the avatar's width still aligns their bubbles; sent
     * rows drop the avatar with GONE. The shared drawable is loaded lazily the first time it is
     * missing.
     */
    private void bindAvatar(ChatMessage message, ImageView profileImage, boolean isGrouped) {
        if (message.speaker == Perspective.Other) {
            if (isGrouped) {
                profileImage.setVisibility(View.INVISIBLE);
            } else {
                profileImage.setVisibility(View.VISIBLE);
                if (profileDrawable == null) {
                    loadAvatar(message.username, profileImage.getContext());
                }
                profileImage.setImageDrawable(profileDrawable);
            }
        } else {
            profileImage.setVisibility(View.GONE);
        }
    }

    /**
     * The reaction code maps to a pair whose first element is used as the icon's drawable
     * resource.
     */
    private void bindReaction(ChatMessage message, MessageViewHolder holder, int position) {
        if (message.reaction != 0) {
            // On sent rows the icon gets a fixed right margin at once.
            if (message.speaker == Perspective.Self) {
                holder.reactView.setImageResource(ChatText.reactionForCode(message.reaction).first);
                holder.reactView.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(reactSize, reactSize);
                params.setMargins(0, reactOffset, reactMargin, 0);
                holder.reactView.setLayoutParams(params);
            } else {
                // On received rows the icon stays INVISIBLE, keeping its layout space, until
                // positionReact runs after layout and knows the bubble width.
                holder.reactView.setVisibility(View.INVISIBLE);
                holder.reactView.setImageResource(ChatText.reactionForCode(message.reaction).first);
                holder.textContainer.post(() -> positionReact(holder, position));
            }
        } else {
            holder.reactView.setVisibility(View.GONE);
        }
    }

    /**
     * Holders are recycled, so each bind first resets the shared views: audio hidden and cleared,
     * text shown, compound drawables removed, highlighter detached. Content is then set by media
     * type. isLarge marks stickers so styleBubble drops the bubble.
     */
    private void bindContent(ChatMessage message, MessageViewHolder holder, boolean isGrouped) {
        TextView convoText = holder.convoText;
        holder.audioView.setVisibility(View.GONE);
        holder.audioView.setMedia("", 0);
        holder.convoText.setVisibility(View.VISIBLE);
        holder.convoText.setCompoundDrawables(null, null, null, null);
        textHighlighter.detach(holder.convoText);
        boolean isLarge = false;

        if (message.mediaType == MessageKind.Image) {
            // Image text uses the same split as audio: a stored filename, then an optional
            // caption.
            String[] splits = ChatText.splitAtSign(message.text);
            String filename = splits[0];
            Bitmap bitmap = findBitmap(message.username, filename);
            // Shares the once-only cache reload with audio rows through reloadAttempted.
            if (bitmap == null && !reloadAttempted) {
                BitmapCache.getInstance().loadCache(message.username, messages.get(0).time);
                SoundPlayer.getInstance().loadSounds(message.username, messages.get(0).time);
                bitmap = findBitmap(message.username, filename);
                reloadAttempted = true;
            }

            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(convoText.getResources(), bitmap);
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                String caption = "";
                if (splits.length > 1 && splits[1].length() > 0) {
                    caption = splits[1];
                }
                convoText.setText(caption);
                // The bitmap is drawn at its own pixel size above the caption, as the top compound
                // drawable.
                convoText.setCompoundDrawables(null, drawable, null, null);
            } else {
                SpannableString content = new SpannableString("(Tap to download again)");
                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                convoText.setText(content);
            }
            Linkify.addLinks(convoText, Linkify.ALL);
        } else if (message.mediaType == MessageKind.StickerGift) {
            // A gift code maps to a drawable resource; the row counts as large only when that ID
            // is nonzero.
            int resourceId = ShopInventory.drawableForCode(message.text);
            Drawable drawable = ContextCompat.getDrawable(convoText.getContext(), resourceId);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            convoText.setText("");
            convoText.setCompoundDrawables(null, drawable, null, null);
            isLarge = resourceId != 0;
        } else if (message.mediaType == MessageKind.Text) {
            // Text that matches a sticker is shown as its drawable with no text. Any other text is
            // shown linkified, and a GIF link also starts an async load that replaces the text
            // when ready.
            int id = ChatText.stickerResource(message.text);
            if (id != 0) {
                Drawable drawable = ContextCompat.getDrawable(convoText.getContext(), id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                convoText.setText("");
                convoText.setCompoundDrawables(null, drawable, null, null);
            } else {
                convoText.setText(message.text);
                Linkify.addLinks(convoText, Linkify.ALL);
                if (MediaCache2.isGifUrl(message.text)) {
                    // The current adapter position is captured here so loadGif's callback can tell
                    // whether the holder was rebound.
                    loadGif(message.text, holder, holder.getAdapterPosition());
                }
            }
            isLarge = id != 0;
        } else if (message.mediaType == MessageKind.Audio) {
            // The audio view is shown before bindAudio, which hides it again when the clip is
            // missing.
            holder.audioView.setVisibility(View.VISIBLE);
            bindAudio(message, holder);
        }

        // Styling runs last because it needs isLarge from the branch above.
        styleBubble(message, holder, isGrouped, isLarge);
    }

    /**
     * One avatar drawable is shared by every received row, since all rows belong to the same
     * conversation.
     */
    private Drawable profileDrawable;

    /**
     * Recomputes the admin flag the same way as the constructor, for callers whose first message
     * may have changed.
     */
    public void refreshAdminFlag() {
        if (getItemCount() > 0) {
            isAdminThread = ContactCache.isAutoAdmin(ContactCache.firstSegment(getMessage(0).username));
        } else {
            isAdminThread = false;
        }
    }

    /**
     * Picks showSenderName and the avatar from the conversation type. Named types use the
     * contact's rounded image, looked up by the part of convoID given by firstSegment. Anonymous
     * and system types use a fixed icon. When the store has no conversation, showSenderName and
     * any earlier drawable are left unchanged.
     */
    public void loadAvatar(String convoID, Context context) {
        ConversationStore store = ConversationStore.getInstance();
        Conversation convo = store.getConversation(convoID);
        if (convo != null) {
            switch (convo.type) {
                case Friend:
                    showSenderName = true;
                    String contactID = ContactCache.firstSegment(convoID);
                    UserProfile contact = ContactCache.getInstance().getContacts().get(contactID);
                    if (contact != null && contact.image != null) {
                        profileDrawable = MediaCache2.toRoundedDrawable(context.getResources(),
                                contact.image, 2.0f);
                    } else {
                        profileDrawable = null;
                    }
                    break;
                case FriendAnonymousSent:
                    showSenderName = true;
                    String anonContactID = ContactCache.firstSegment(convoID);
                    UserProfile anonContact = ContactCache.getInstance().getContacts().get(anonContactID);
                    if (anonContact != null && anonContact.image != null) {
                        profileDrawable = MediaCache2.toRoundedDrawable(context.getResources(),
                                anonContact.image, 2.0f);
                    } else {
                        profileDrawable = null;
                    }
                    break;
                case FriendAnonymousRecived:
                    showSenderName = false;
                    profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_anonymously_friend);
                    break;
                case PulseConvo:
                    showSenderName = false;
                    profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_pulse);
                    break;
                case TipsConvo:
                    showSenderName = false;
                    profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_tips);
                    break;
                case PonderConvo:
                    showSenderName = false;
                    profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_ponder);
                    break;
                case DiscoverPrivateChatSent:
                case DiscoverPrivateChatReceived:
                    // Sent discover chats always show the contact; received ones do only once the
                    // conversation is archived.
                    if (convo.archived || convo.type == ConversationType.DiscoverPrivateChatSent) {
                        showSenderName = true;
                        String sentContactID = ContactCache.firstSegment(convoID);
                        UserProfile sentContact = ContactCache.getInstance().getContacts().get(sentContactID);
                        if (sentContact != null && sentContact.image != null) {
                            profileDrawable = MediaCache2.toRoundedDrawable(context.getResources(),
                                    sentContact.image, 2.0f);
                        } else {
                            profileDrawable = null;
                        }
                    } else {
                        showSenderName = false;
                        profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_discover);
                    }
                    break;
                case Nearby:
                    showSenderName = false;
                    profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_nearby);
                    break;
                case WorldAnonymousPulled:
                case WorldAnonymousRecived:
                case WorldAnonymousSent:
                    // World anonymous chats reveal the contact only when archived.
                    if (convo.archived) {
                        showSenderName = true;
                        String answerContactID = ContactCache.firstSegment(convoID);
                        UserProfile answerContact = ContactCache.getInstance().getContacts().get(answerContactID);
                        if (answerContact != null && answerContact.image != null) {
                            profileDrawable = MediaCache2.toRoundedDrawable(context.getResources(),
                                    answerContact.image, 2.0f);
                        } else {
                            profileDrawable = null;
                        }
                    } else {
                        showSenderName = false;
                        profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_anonymous_world);
                    }
                    break;
                default:
                    showSenderName = false;
                    profileDrawable = ContextCompat.getDrawable(context, R.drawable.notification_anonymous_world);
                    break;
            }
        }

        // Falls back to a cached PNG stored under the conversation ID, then to the default profile
        // icon.
        if (profileDrawable == null) {
            Bitmap avatar = MediaCache2.loadCachedBitmap(convoID, ImageFormat.PNG);
            if (avatar != null) {
                profileDrawable = MediaCache2.toRoundedDrawable(context.getResources(), avatar, 2.0f);
            } else {
                profileDrawable = ContextCompat.getDrawable(context, R.drawable.ic_default_profile_small);
            }
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * The bind order matters: bindContent must run before bindReaction, which positions its icon
     * from the bubble width, and bindStatus may rewrite a stale "Sending" status before it is
     * shown.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageHolder = (MessageViewHolder) holder;
        ChatMessage message = messages.get(position);
        bindDate(message, messageHolder.convoDate, position);

        // Passes position + 1 so the message is compared with the one after it.
        boolean isGrouped = isGroupedWithNext(message, position + 1);
        bindAvatar(message, messageHolder.profileImage, isGrouped);
        bindContent(message, messageHolder, isGrouped);
        bindStatus(message, messageHolder.convoSentDetail, position);
        bindReaction(message, messageHolder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_convo, parent, false);
        return new MessageViewHolder(v);
    }

    //region Inner Classes
    private class MessageViewHolder extends RecyclerView.ViewHolder
            implements View.OnCreateContextMenuListener, VoicePlayerView.OnDurationLoadedListener,
            ProfileConvoBaseDialog.ProfileActionListener {

        private final LinearLayout rowContainer;
        private final LinearLayout textContainer;
        private final ImageView profileImage;
        private final ImageView reactView;
        private final TextView convoText;
        private final TextView convoDate;
        private final TextView convoSentDetail;
        private final VoicePlayerView audioView;

        public MessageViewHolder(View itemView) {
            super(itemView);

            // The holder itself supplies the long-press context menu for the row.
            itemView.setOnCreateContextMenuListener(this);
            rowContainer = itemView.findViewById(R.id.convoTextRowItemContainer);
            textContainer = itemView.findViewById(R.id.textContainer);
            profileImage = itemView.findViewById(R.id.profileImage);
            reactView = itemView.findViewById(R.id.reactView);
            convoText = itemView.findViewById(R.id.convoText);
            convoDate = itemView.findViewById(R.id.convoDate);
            convoSentDetail = itemView.findViewById(R.id.convoSentDetail);
            audioView = itemView.findViewById(R.id.audioView);
            // Clip durations report back through onDurationLoaded so they are saved in the sound
            // store.
            audioView.setOnDurationLoadedListener(this);
            // For special users a single tap on the avatar opens the profile dialog and a double
            // tap opens the report screen for the current conversation; other users only get the
            // dialog.
            if (ContactCache.isSpecialUser()) {
                profileImage.setOnClickListener(new ProfileClickListener() {
                    @Override
                    public void onSingleClick() {
                        showProfileDialog();
                    }

                    @Override
                    public void onDoubleClick() {
                        String convoUserID = ContactCache.firstSegment(ConversationStore.getInstance().currentKey);
                        Intent i = ProfileActivity.createIntent(MessageViewHolder.this.itemView.getContext(),
                                ProfileActivity.ProfileMode.AddReport, convoUserID);
                        MessageViewHolder.this.itemView.getContext().startActivity(i);
                    }
                });
            } else {
                profileImage.setOnClickListener(v -> onAvatarClick(v));
            }

            // Row taps report the current adapter position and the displayed text: a single tap
            // goes to onItemClick and a double tap to onItemLongClick.
            itemView.setOnClickListener(new ProfileClickListener() {
                @Override
                public void onSingleClick() {
                    listener.onItemClick(MessageViewHolder.this.getAdapterPosition(), convoText.getText().toString());
                }

                @Override
                public void onDoubleClick() {
                    listener.onItemLongClick(MessageViewHolder.this.getAdapterPosition(), convoText.getText().toString());
                }
            });
        }

        private void onAvatarClick(View v) {
            showProfileDialog();
        }

        /**
         * Shows a progress dialog tagged with this holder's string form and sends the block
         * request. Both outcomes close the progress first, then show either the success dialog or
         * a toast with the error. The cast needs a row hosted in an AppCompatActivity.
         */
        private void onBlockConfirmed(String contactID, DialogInterface dialog, int which) {
            DelayedProgressDialog progress = new DelayedProgressDialog();
            progress.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), this.toString());
            QuestionBlock block = new QuestionBlock(contactID);
            block.setListener(new QuestionBlock.BlockListener() {
                @Override
                public void onSuccess() {
                    progress.finishProgress();
                    UiUtils.showInfoDialog(MessageViewHolder.this.itemView.getContext(), "Success", "User is blocked from " +
                            "answering your future questions. Use menu options above to " +
                            "\"Report Inappropriate Content\" or \"End Conversation\" if needed. " +
                            "(To clear blocked-list, go to More->Questions->Blocked Users->Clear)");
                }

                @Override
                public void onFailure(String errorMsg) {
                    progress.finishProgress();
                    UiUtils.showToast(MessageViewHolder.this.itemView.getContext(), errorMsg, Toast.LENGTH_SHORT);
                }
            });
            block.send();
        }

        /**
         * Reads the conversation from the store's current key rather than from the row, and
         * returns silently when there is none. World anonymous types open the question dialog and
         * all others the social dialog, with this holder handling block and report.
         */
        private void showProfileDialog() {
            ConversationStore store = ConversationStore.getInstance();
            Conversation convo = store.getConversation(ConversationStore.getInstance().currentKey);
            if (convo == null) {
                return;
            }

            if (convo.type == ConversationType.WorldAnonymousRecived ||
                    convo.type == ConversationType.WorldAnonymousSent ||
                    convo.type == ConversationType.WorldAnonymousPulled) {
                ProfileQuestionDialog profileDialog = new ProfileQuestionDialog(showSenderName, convo);
                profileDialog.setListener(this);
                profileDialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(),
                        "ProfileConvoQuestionDialog");
            } else {
                SocialProfileDialog profileDialog = new SocialProfileDialog(showSenderName, convo);
                profileDialog.setListener(this);
                profileDialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(),
                        "ProfileConvoSocialDialog");
            }
        }

        @Override
        public void onBlockUser(String contactID) {
            // Blocking requires at least 250 points; a user with 249 sees the info dialog and
            // nothing is sent.
            if (ContactCache.getInstance().getCurrentContact().point < 250) {
                UiUtils.showInfoDialog(itemView.getContext(), "Not Yet Available", "Blocking users " +
                        "is currently reserved for elevated users. Please increase your Points " +
                        "and try again later.");
                return;
            }

            // The confirmation text includes the block limit from preferences, formatted in the
            // default locale. Only "Yes" sends the block; "Cancel" has no listener and just
            // dismisses.
            int maxBlocks = UserPrefs.getInstance().getQuestionBlockLimit();
            AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getContext());
            AlertDialog dialog = builder.create();
            dialog.setTitle("Are you sure?");
            dialog.setMessage(String.format(Locale.getDefault(),
                    "Block this user from answering all your future questions? You can block up " +
                            "to %d users at a time, the earliest blocked user will be allowed if " +
                            "you add additional users to your blocked-list. Are you sure?", maxBlocks));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog1, which12) -> onBlockConfirmed(contactID, dialog1, which12));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            dialog.show();
        }

        @Override
        public void onReportUser() {
            // The reported user is the current conversation key reduced by firstSegment, the same
            // ID the double-tap path uses.
            String convoUserID = ContactCache.firstSegment(ConversationStore.getInstance().currentKey);
            Intent i = ProfileActivity.createIntent(itemView.getContext(),
                    ProfileActivity.ProfileMode.AddReport, convoUserID);
            itemView.getContext().startActivity(i);
        }

        @Override
        public void onDurationLoaded(int duration, String loadedID) {
            // The range check skips callbacks for a detached holder, whose adapter position is -1,
            // and for positions past a shrunken list.
            int position = getAdapterPosition();
            if (position < getItemCount() && position >= 0) {
                ChatMessage message = messages.get(position);
                SoundPlayer.getInstance().setStatus(message.username, loadedID, duration);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // Every item uses the row index as its group ID and the current menu size as both item
            // ID and order, so IDs run 0, 1, 2 in insertion order and a handler can recover the
            // row from the group.
            final int index = getAdapterPosition();
            if (index < 0 || index >= getItemCount()) {
                return;
            }

            ChatMessage message = messages.get(index);
            // The reaction item appears only when the store allows it; its label depends on the
            // default-reaction preference and on whether the message already has a reaction.
            if (ConversationStore.getInstance().canRetract(message.username, index, -1)) {
                if (UserPrefs.getInstance().cache.getMsgReactDefault() == 0) {
                    menu.add(index, menu.size(), menu.size(), "\uD83D\uDC4D\u2764");
                } else if (message.reaction != 0) {
                    menu.add(index, menu.size(), menu.size(), "Remove \uD83D\uDC4D");
                } else {
                    menu.add(index, menu.size(), menu.size(), "\uD83D\uDC4D");
                }
            }

            // Row 0 gets at most a Copy item, and only for text. Later media, sticker, marker-text
            // or admin messages get Delete only, and other text gets Copy then Delete. An image at
            // index 0 thus gets no items beyond the reaction.
            if (index == 0) {
                if (message.mediaType == MessageKind.Text) {
                    menu.add(index, menu.size(), menu.size(), "Copy");
                }
            } else if (message.mediaType == MessageKind.Image || message.mediaType == MessageKind.Audio ||
                    message.mediaType == MessageKind.StickerGift || ChatText.isStickerText(message.text) ||
                    message.text.equals("\u2606Deanonymize Requested\u2606") ||
                    ContactCache.isAutoAdmin(ContactCache.firstSegment(message.username))) {
                menu.add(index, menu.size(), menu.size(), "Delete");
            } else if (message.mediaType == MessageKind.Text) {
                String[] menuItems = new String[]{"Copy", "Delete"};
                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(index, menu.size(), menu.size(), menuItems[i]);
                }
            }

            // The header shows the message's display time.
            menu.setHeaderTitle(message.formatDisplayTime());
        }

    }

    /**
     * Implemented by ConversationActivity, which the constructor stores as the listener; row taps
     * call it with the adapter position and the text shown in the row.
     */
    public interface MessageActionListener {
        void onItemLongClick(int position, String text);

        void onItemClick(int position, String text);
    }
}
