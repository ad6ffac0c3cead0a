/*
 * Shows one conversation from ConversationStore in a RecyclerView and handles message taps,
 * context-menu actions, room events, reporting, favorites, search and gift stickers. onCreate
 * takes the conversation key from the intent or from saved state, publishes it as
 * ConversationStore.currentKey and builds the list; onResume registers this activity as the
 * ListenerHub room listener and onDestroy clears it. The room callbacks hop onto the UI thread and
 * then refresh the list, play a sound, show a dialog or finish. Each network task shows
 * progressDialog and closes it in both its success and error callbacks. Subclasses must set
 * layoutResId before this onCreate runs, and the class calls sendMessage, sendImage, sendAudio and
 * setupStickerPanel, which it does not define itself.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;
import co.ralvovel.ralvovel.ui.conversation.search.ConvoViewSearchActivity;
import co.ralvovel.ralvovel.ui.conversation.viewmedia.ConvoViewMediaActivity;

import app.cache.BitmapCache;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.ShopInventory;
import app.cache.SoundPlayer;
import app.cache.UiUtils;

import app.model.ConversationType;
import app.model.ImageFormat;
import app.model.MessageKind;
import app.model.NotificationSound;
import app.model.Perspective;
import app.model.ReadState;
import app.model.ScreenType;
import app.model.UserRelation;

import app.network.AudioDownload;
import app.network.ConvoReportTask;
import app.network.FlagConvo;
import app.network.ImageLoadRequest;
import app.network.MessageReactTask;
import app.network.SendGiftTask;

import app.settings.UserPrefs;

import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.data.UserProfile;

import app.ui.dialog.ConvoActivityBase;

import java.util.HashMap;
import java.util.List;
import com.plattysoft.leonids.ParticleSystem;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public abstract class ConversationActivity extends ConvoActivityBase  implements ListenerHub.RoomListener, ReportInappropriateDialog.ReportListener, ConversationAdapter.MessageActionListener, MoreMenuPopup.ActionListener {
    /**
     * Key of the conversation in ConversationStore: taken from the "username" intent extra,
     * replaced by saved state when present, and read back from currentKey in onPause.
     */
    protected String username;
    /**
     * Last search term, passed to the search screen and saved across recreation; it becomes ""
     * when a search returns without a result.
     */
    protected String searchTerm;
    /**
     * Index of the last visible row, saved in onSaveInstanceState and restored once in
     * setupConvoList; -1 means no position to restore.
     */
    private  int scrollPosition;
    /**
     * Never null after onCreate, because an empty Conversation stands in when the store has none;
     * reloadConversation may swap it for the stored one.
     */
    protected Conversation convo;
    protected popup.ReactionPopup reactionPopup;
    protected RecyclerView convoList;
    /**
     * Static, so one flag is shared by every instance of the activity; it blocks a second
     * sendSticker until the running gift task reports back.
     */
    private static boolean sendInProgress;
    /**
     * Passed to setContentView in onCreate, so a subclass must assign it before calling
     * super.onCreate.
     */
    protected int layoutResId;

    /**
     * Runs the two store calls for this username first, then dismisses the dialog and closes the
     * screen.
     */
    private void deleteConvo(final String username, DialogInterface dialog, int which) {
        ConversationStore.getInstance().spawnReplyThread(username, false);
        ConversationStore.getInstance().removeConversation(username);
        dialog.dismiss();
        finish();
    }

    /**
     * Asks for confirmation: Ok deletes the conversation through deleteConvo, while No has no
     * listener and only closes the dialog, keeping the thread.
     */
    private void threadRemoved(final String username) {
        AlertDialog alert;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alert = builder.create();
        alert.setTitle("Remove Thread?");
        alert.setMessage("Conversation has ended, remove thread?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE,"Ok", (DialogInterface.OnClickListener) (dialog, which) -> deleteConvo(username, dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE,"No", (DialogInterface.OnClickListener) null);
        alert.show();
    }

    @Override
    public void onItemClick(int position, String className) {
        // The bounds check ignores taps whose position no longer matches the message list, for
        // example after a delete.
        if (position >= 0 && position < convo.messages.size()) {
            ChatMessage message =convo.messages.get(position);
            // A failed message is matched by its exact status text; each retry branch deletes the
            // failed entry before resending, so the resent message is added as a new entry rather
            // than beside the old one.
            if(message.status.equals("Failed (tap to retry)")){
                if(message.mediaType == MessageKind.Text){
                    ConversationStore.getInstance().deleteMessage(convo.username, position, true);
                    sendMessage(message.text);
                }else if(message.mediaType == MessageKind.Image){
                    // As used here, splitAtSign gives the media key in [0] and the caption in [1].
                    String[] arr = ChatText.splitAtSign(message.text);
                    Bitmap bm = BitmapCache.getInstance().loadBitmap(arr[0]);
                    String caption = arr[1];
                    ConversationStore.getInstance().deleteMessage(convo.username, position, true);
                    sendImage(bm, caption);
                }else if(message.mediaType == MessageKind.Audio){
                    String[] parts = ChatText.splitAtSign(message.text);
                    // The sound map is keyed first by conversation username and then by the
                    // recording key from the message text.
                    HashMap<String, MediaMessage> sounds = (HashMap<String, MediaMessage>) SoundPlayer.getInstance().getSounds().get(convo.username);
                    MediaMessage mediaMessage = new MediaMessage();
                    // If the recording is not in the per-conversation sound map, the failed
                    // message is kept and nothing is sent.
                    if(sounds!=null &&sounds.containsKey(parts[0])){
                        mediaMessage = sounds.get(parts[0]);
                        ConversationStore.getInstance().deleteMessage(convo.username, position, true);
                        sendAudio(mediaMessage.getBytes(), mediaMessage.kind, parts[1]);
                    }
                }
            } else if (message.mediaType == MessageKind.Image) {
                // className carries the label of the tapped view; this label marks an image that
                // is not available locally and must be fetched again.
                if(className.equals("(Tap to download again)")){
                    this.progressDialog.show(getSupportFragmentManager(), toString());
                    final String[] parts = ChatText.splitAtSign(message.text);
                    ImageLoadRequest loadRequest = new ImageLoadRequest(parts[0], ImageFormat.PNG, ScreenType.Convo);
                    loadRequest.setListener(new ImageLoadRequest.ImageLoadListener() {
                        public void onError(String error) {
                            ConversationActivity.this.progressDialog.finishProgress();
                            UiUtils.showToast(ConversationActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT);
                        }

                        public void onBitmap(Bitmap bm) {
                            ConversationActivity.this.progressDialog.finishProgress();
                            if (bm == null) {
                                // A null bitmap counts as a failure: the key is dropped from
                                // ImageLoadRequest.pendingKeys before the toast.
                                ImageLoadRequest.pendingKeys.remove(parts[0]);
                                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), "Image failed to download", Toast.LENGTH_SHORT);
                                return;
                            }
                            // Friend conversations also copy the image to the gallery when the
                            // auto-save preference is on.
                            if(ConversationActivity.this.convo.type == ConversationType.Friend &&
                                    UserPrefs.getInstance().cache.isAutoSavePhotoFriends()){
                                MediaCache2.getInstance().saveImageToGallery(bm, ConversationActivity.this);
                            }
                            BitmapCache.getInstance().storeBitmap(message, bm, false);
                            // The whole list is redrawn, since the row that shows this image is
                            // not looked up.
                            ConversationActivity.this.convoList.getAdapter().notifyDataSetChanged();
                        }
                    });
                    loadRequest.send();
                }else{
                    final String[] imageParts = ChatText.splitAtSign(message.text);
                    // A normal image tap opens the preview for the image key.
                    if(imageParts.length>0){
                        Intent imagePreviewScreen = ImagePreviewActivity.createIntent(this, imageParts[0], false);
                        startActivity(imagePreviewScreen);
                    }
                }
            } else if (message.mediaType == MessageKind.Audio) {
                // Audio has no branch for a normal tap here; only the re-download label starts a
                // fetch.
                if(className.equals("(Tap to download again)")){
                    this.progressDialog.show(getSupportFragmentManager(), toString());
                    final String[] parts = ChatText.splitAtSign(message.text);
                    AudioDownload audioLoader = new AudioDownload(parts[0], ScreenType.Convo);
                    audioLoader.setListener(new AudioDownload.AudioDownloadListener() {
                            public void onError(String error) {
                                ConversationActivity.this.progressDialog.finishProgress();
                                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT);
                            }

                            public void onDownloaded(byte[] bytes) {
                                ConversationActivity.this.progressDialog.finishProgress();
                                if (bytes == null) {
                                    AudioDownload.pendingUrls.remove(parts[0]);
                                    UiUtils.showToast(ConversationActivity.this.getApplicationContext(), "Audio failed to download", Toast.LENGTH_SHORT);
                                    return;
                                }
                                // Wraps the downloaded bytes with the key, conversation username
                                // and original message time so SoundPlayer can bind them to this
                                // message.
                                MediaMessage audioMsg = new MediaMessage(parts[0], bytes, username, message.time, 0);
                                SoundPlayer.getInstance().storeAudio(message, audioMsg);
                                ConversationActivity.this.convoList.getAdapter().notifyDataSetChanged();
                            }
                        });
                    audioLoader.send();
                }
            } else if (message.mediaType == MessageKind.StickerGift) {
                // Replays the gift animation with delay set, so the one-time gift notice may
                // follow.
                showGiftAnimation(message.speaker, message.text, true);
            }
        }
    }

    @Override
    public void say(String username) {
        // Builds the dialog on the UI thread whichever thread delivers this callback.
        runOnUiThread(() -> showRemoveContactDialog());
    }

    private void showRemoveContactDialog() {
        AlertDialog alert;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        alert = builder.create();
        alert.setTitle("Remove Contact?");
        alert.setMessage("No longer friends with user, remove contact and all associated messages?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE,"Ok", this::onRemoveContactConfirmed);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE,"No", (DialogInterface.OnClickListener) null);
        alert.show();
    }

    /**
     * Confirming only shows a toast and closes the screen.
     */
    private void onRemoveContactConfirmed(DialogInterface dialog, int which) {
        UiUtils.showToast(getApplicationContext(), "User Removed", Toast.LENGTH_SHORT);
        finish();
    }

    private void refreshConvoList() {
        // The adapter is null when the conversation was empty at creation, because setupConvoList
        // attaches one only for a non-empty list.
        if(this.convoList!=null && this.convoList.getAdapter()!=null) {
            ((ConversationAdapter)this.convoList.getAdapter()).loadAvatar(convo.username, this);
            this.convoList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void dropIn() {
        runOnUiThread(() -> refreshConvoList());
    }

    private void showGiftNotice(Perspective who) {
        // UiUtils.dialogCount is used as bit flags, so each notice is shown once while its bit
        // stays set: starting from 0, a received gift sets it to 2 and shows the dialog, a second
        // received gift sees 2 & 2 != 0 and skips, and a sent gift then makes it 2 | 4 = 6.
        if(who == Perspective.Other && (((UiUtils.dialogCount & 2)==0))) {
            UiUtils.dialogCount = UiUtils.dialogCount | 2;
            UiUtils.showInfoDialog(this, "About Gifts","Congratulations you received a Gift! You can either re-gift the item to others, or sell it back to the shop.");
        }else if (who == Perspective.Self && (((UiUtils.dialogCount & 4)==0))) {
            UiUtils.dialogCount = UiUtils.dialogCount | 4;
            UiUtils.showInfoDialog(this, "About Gifts","You sent a Gift! The receiver can either re-gift the item to others, or sell it back to the shop.");
        }
    }

    protected void scrollToBottomIfNearEnd() {
         LinearLayoutManager llm = (LinearLayoutManager) this.convoList.getLayoutManager();
        // Auto-scrolls only when the second-to-last row was the last one visible, so a new message
        // follows a reader at the bottom without pulling away one who scrolled up: with 10 rows
        // and row 8 visible the list moves to row 9, while with row 5 last visible it stays put.
        if (llm.findLastVisibleItemPosition() == this.convoList.getAdapter().getItemCount() - 2) {
            convoList.scrollToPosition(this.convoList.getAdapter().getItemCount() - 1);
        }
    }

    /**
     * Posted from reloadConversation when the list is mid-layout, so the refresh and scroll run
     * after that pass.
     */
    private void scrollToLatestAfterLayout() {
        this.convoList.getAdapter().notifyDataSetChanged();
        scrollToBottomIfNearEnd();
    }

    private void reloadConversation() {
            // An empty local list may be the placeholder from onCreate, so the conversation is
            // fetched again by currentKey and a new adapter is attached when the store has it.
            if (this.convo.messages.size() == 0) {
                Conversation loaded = ConversationStore.getInstance().getConversation(ConversationStore.getInstance().currentKey);
                if (loaded != null) {
                    this.convo = loaded;
                    this.convoList.setAdapter(new ConversationAdapter(this, this.convo.messages));
                    this.username = this.convo.username;
                }
            }
            if(this.convoList.getAdapter()==null){
                // No adapter yet, so there is nothing to refresh.
            }else if(!this.convoList.isComputingLayout()){
                this.convoList.getAdapter().notifyDataSetChanged();
                scrollToBottomIfNearEnd();
            }else {
                this.convoList.post(this::scrollToLatestAfterLayout);
            }
         checkPendingGift();
         // Rebuilds the options menu so items such as the favorite title follow the reloaded
         // state.
         invalidateOptionsMenu();

    }

    @Override
    public void end() {
            // Plays the incoming-message sound, muted when the sound preference is off.
            runOnUiThread(() -> playIncomingSound());
    }

    private void playIncomingSound() {
        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_in, UserPrefs.getInstance().cache.isEnableSound());
    }

    protected void checkPendingGift() {
        if(this.convo.messages.size()>0) {
            final List<ChatMessage> messages = this.convo.messages;
            // Only the newest message is checked.
            ChatMessage cm = messages.get(messages.size() - 1); //grab last one
            if(cm.mediaType == MessageKind.StickerGift) {
                final Perspective speaker = cm.speaker;
                final String sticker = cm.text;
                // Posting to convoList runs the animation after pending layout; this path passes
                // no delay, so no gift notice is shown.
                this.convoList.post((() -> playGiftAnimation(speaker, sticker)));
            }else if(cm.mediaType == MessageKind.Text && (ChatText.isStickerText(cm.text)) && (!cm.text.equals("(No Thanks)"))) {
                // Sticker text other than "(No Thanks)" triggers the onMessagesLoaded hook after
                // layout.
                this.convoList.post((() -> onMessagesLoaded()));
            }
        }
    }

    // Subclasses may override this
    protected void onMessagesLoaded() {
        // Default does nothing.
        return;
    }


    protected void showGiftAnimation(final Perspective agent, final String text, boolean delay) {
        // Leonids particle system with up to 50 particles, each living 3000 ms, drawn with the
        // sticker's drawable.
        ParticleSystem fallingAnim = new ParticleSystem(this, 50, ShopInventory.drawableForCode(text),3000);
        fallingAnim.setScaleRange(0.3f, 1f);
        // Particles start at 0.2 to 0.4 speed in the 230 to 310 degree band and accelerate toward
        // 90 degrees without spinning.
        fallingAnim.setSpeedModuleAndAngleRange(0.2f, 0.4f, 230, 310);
        fallingAnim.setRotationSpeedRange(0f, 0f);
        fallingAnim.setAcceleration(0.00013f, 90);
        long duration = 750L;
        fallingAnim.setFadeOut(duration, new AccelerateInterpolator());
        //setup Gift fall view
        View giftView = this.findViewById(R.id.viewGift);
        // Emits 20 particles per second from the viewGift view for 2500 ms, each fading over its
        // last 750 ms.
        fallingAnim.emit(giftView, 20, 2500);
        if(delay){
            // The notice waits 750 + 2000 = 2750 ms, which is 250 ms after emission stops.
            new Handler().postDelayed(() -> showGiftNotice(agent), duration+2000L);
        }
    }

    /**
     * Used for gifts found on load, which animate without the notice.
     */
    private void playGiftAnimation(final Perspective agent, final String text) {
        showGiftAnimation(agent,text, false);
    }

    private void playReactSound() {
       SoundPlayer.getInstance().playSound(this, NotificationSound.msg_react, UserPrefs.getInstance().cache.isEnableSound());
    }

    @Override
    public void leave() {
        // Plays the reaction sound on the UI thread; applyReaction also calls this directly.
        runOnUiThread(() -> playReactSound());
    }


    protected String favoriteMenuTitle() {
        // convo.deleted is read as the favorite state here: true gives the remove title.
        return (this.convo != null && this.convo.deleted) ?  "Remove from Favorites" : "Add to Favorites \u2605";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item's group id carries the message index.
        int index = item.getGroupId();
        if(index < convo.messages.size()){
            ChatMessage m = convo.messages.get(index);
            final String title = item.getTitle().toString();
            // Actions are chosen by exact title text, so these strings must match the titles the
            // menu was built with; an in-range index returns true even when no title matches.
            switch (title) {
                case "Delete":
                    if(m.mediaType == MessageKind.Audio){
                        String[] audioParts = ChatText.splitAtSign(m.text);
                       if(convoList!=null && convoList.getAdapter()!=null) {
                           // Releases the voice player first when it holds the recording being
                           // deleted, so playback does not keep using removed media.
                           if(VoicePlayerView.getLoadedMediaID().equals(audioParts[0])){
                               ((ConversationAdapter)convoList.getAdapter()).releaseVoicePlayer();
                            }
                        }
                    }
                    ConversationStore.getInstance().deleteMessage(m.username, index, false);
                    break;
                case "Copy":
                    if (m.mediaType == MessageKind.Text) {
                        ClipboardManager clipManager = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("Copied Message", m.text);
                        clipManager.setPrimaryClip(clipData);
                        UiUtils.showToast(getApplicationContext(), "Copied", Toast.LENGTH_SHORT);
                    }
                    break;
                case "\uD83D\uDC4D\u2764": {
                    @SuppressLint("InflateParams") View reactionView = getLayoutInflater().inflate(R.layout.fragment_convo_react, null, false);
                    // Anchors to the message row when it is bound, otherwise to the list itself.
                    View anchorView = this.convoList.findViewHolderForAdapterPosition(index)!=null?  this.convoList.findViewHolderForAdapterPosition(index).itemView : this.convoList;
                    this.reactionPopup = new popup.ReactionPopup(reactionView, this.reactionClickListener(index));
                    // The reaction popup opens 10 dp to the right of the anchor.
                    this.reactionPopup.showAsDropDown(anchorView, MediaCache2.dpToPx(this.getResources(),10), 0);
                    break;
                }
                case "\uD83D\uDC4D":
                    applyReaction(index,  UserPrefs.getInstance().cache.getMsgReactDefault());
                    break;
                case "Remove \uD83D\uDC4D":
                    // Reaction 0 removes the reaction.
                    applyReaction(index, 0);
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void onReactionClick (final int index, View v){
        // Each reaction button's tag must be an Integer index, which reactionCodeForIndex maps to
        // the reaction code.
        int reaction = ChatText.reactionCodeForIndex((Integer)v.getTag());
        this.applyReaction(index,reaction);
    }

    private View.OnClickListener reactionClickListener (final int index){
        return v -> this.onReactionClick(index,  v);
    }

    private void applyReaction(final int index, final int reaction) {
        // Nothing happens unless the index is valid and the store allows this reaction on the
        // message.
        if(index >= 0 && index < convo.messages.size() && ConversationStore.getInstance().canRetract(convo.username, index, reaction)){
            this.leave();
            // Updates the message locally and redraws that row before the request is sent, so the
            // reaction shows at once.
            ConversationStore.getInstance().setMessageStatus(convo, index, reaction);
            convoList.getAdapter().notifyItemChanged(index);

            ChatMessage message =this.convo.messages.get(index);
            MessageReactTask task = new MessageReactTask(this.convo.username, message.text, reaction);
            task.setListener(new MessageReactTask.MessageReactListener() {
                public void onSuccess() {
                }

                public void onError(String msg) {
                    // On failure the reaction is reset to 0, not to any earlier one, and only if
                    // the store allows clearing it.
                    if(ConversationStore.getInstance().canRetract(convo.username, index, 0)) {
                        ConversationStore.getInstance().setMessageStatus(convo, index, 0);
                        convoList.getAdapter().notifyItemChanged(index);
                    }
                    UiUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                }
            });
            task.send();
        }
    }

    @Override
    public void onItemLongClick(final int position, final String extraInfo) {
        // A long press applies the user's default reaction.
        this.applyReaction(position, UserPrefs.getInstance().cache.getMsgReactDefault());
    }

    private void restoreScrollPosition() {
        this.convoList.scrollToPosition(this.scrollPosition);
    }

    protected void setupConvoList() {
        this.convoList = findViewById(R.id.convoList);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Stacking from the end keeps short conversations at the bottom and opens at the newest
        // message.
        llm.setStackFromEnd(true);
        this.convoList.setLayoutManager(llm);
        // An empty conversation gets no adapter here; reloadConversation attaches one once
        // messages exist.
        if(this.convo.messages.size()>0){
            this.convoList.setAdapter(new ConversationAdapter(this, this.convo.messages));
            if(this.scrollPosition!=-1){
                // The restore is posted so it runs after the first layout, and it is skipped when
                // the saved row no longer exists.
                if(this.scrollPosition < convoList.getAdapter().getItemCount())
                 this.convoList.post((() -> restoreScrollPosition()));
            }
            checkPendingGift();
        }

        this.convoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
                    int positionInWhole = layoutManager.findFirstVisibleItemPosition();
                    int totalItems = layoutManager.getItemCount();
                     // Every scroll hides the load-earlier button, which comes back only at the
                     // top of the list.
                     ConversationActivity.this.findViewById(R.id.btnLoadEalier).setVisibility(View.GONE);
                    // The button is offered only once at least 75 rows are loaded, the first row
                    // is visible and history has not been loaded yet: with 80 rows scrolled to row
                    // 0 it appears and remembers 80.
                    if (!convo.selected && totalItems >= 75 &&
                            positionInWhole == 0) {
                        showLoadEarlierButton(totalItems);
                    }
                }
            });
        // Enables the long-press context menu that onContextItemSelected handles.
        registerForContextMenu(this.convoList);
    }

    private void setupBackground() {
        View parentLayout = this.findViewById(R.id.bg);
        View root = parentLayout.getRootView();
        // Colors the window's root view, not only the bg view.
        root.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this,
                R.color.backgroundTint));
    }

    protected void focusInputAfterDelay(final int delay) {
        // Skips focusing while the text entry area is hidden or the sticker window is open, so the
        // keyboard does not cover them.
        if (this.findViewById(R.id.entertext).getVisibility() != View.VISIBLE || this.findViewById(R.id.stickerWindow).getVisibility() == View.VISIBLE)
            return;
        final EditText text = this.findViewById(R.id.inputText);
        // delay is in milliseconds.
        text.postDelayed((() -> this.focusInputText(text)), delay);
    }

    private void focusInputText(EditText text) {
        UiUtils.focusAndShowKeyboard(this, text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        this.username = getIntent().getStringExtra("username");
        this.searchTerm = "";
        if (savedInstanceState != null) {
            // Saved state wins over the intent extra when the activity is recreated.
            this.username = savedInstanceState.getString("havingConvoWithUsername", this.username);
            this.searchTerm = savedInstanceState.getString("searchTerm", this.searchTerm);
            this.scrollPosition = savedInstanceState.getInt("convoListPosition", -1);
        }else{
            scrollPosition = -1;
        }
        // The key is published before the conversation is fetched and the list is built, since
        // setupConvoList reads convo.
        ConversationStore.getInstance().currentKey = this.username;
        this.convo = ConversationStore.getInstance().getConversation(this.username);
        if (this.convo == null) this.convo = new Conversation();
        this.setupConvoList();
        this.setupStickerPanel();
        this.setupBackground();
        ((EditText)this.findViewById(R.id.inputText)).setText(this.convo.nickname);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ListenerHub.setRoomListener(this);
        // Restores the key that onPause cleared.
        ConversationStore.getInstance().currentKey = this.username;
        ((NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(this.username.hashCode());
        // An unread conversation jumps to its last row on resume.
        if (ConversationActivity.this.convo.status == ReadState.Unread && this.convoList != null &&
                this.convoList.getAdapter() != null
        )
            this.convoList.scrollToPosition(this.convoList.getAdapter().getItemCount() - 1);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // findLastVisibleItemPosition returns -1 when no row is visible, which matches the
        // no-restore value.
        scrollPosition = ((LinearLayoutManager)this.convoList.getLayoutManager()).findLastVisibleItemPosition();
        savedInstanceState.putString("havingConvoWithUsername", this.username);
        savedInstanceState.putString("searchTerm", this.searchTerm);
        savedInstanceState.putInt("convoListPosition", scrollPosition);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Copies currentKey back into username before clearing it to "" while the screen is
        // paused.
        this.username = ConversationStore.getInstance().currentKey;
        ConversationStore.getInstance().currentKey = "";
        super.onPause();
    }

    @Override
    protected void onStop() {
        String nick = ((EditText)this.findViewById(R.id.inputText)).getText().toString();
        // Writes the input field back to convo.nickname only when it differs.
        if (!this.convo.nickname.equals(nick)) {
            this.convo.nickname = nick;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters this activity and releases the voice player before destruction.
        ListenerHub.clearRoomListener(this);
        if(this.convoList!=null && this.convoList.getAdapter()!=null){
            ((ConversationAdapter)this.convoList.getAdapter()).releaseVoicePlayer();
        }
        super.onDestroy();
    }

    @Override
    public void sendText(final String thread) {
        // Shows the thread-ended dialog on the UI thread.
        runOnUiThread(() -> threadRemoved(thread));
    }

    private void showLoadEarlierButton(int totalItems) {
        this.findViewById(R.id.btnLoadEalier).setVisibility(View.VISIBLE);
        // The click handler keeps the row count from when the button was shown, which
        // onLoadEarlierClick uses to find the old top row.
        this.findViewById(R.id.btnLoadEalier).setOnClickListener(v -> onLoadEarlierClick(totalItems, v));
    }

    @Override
    public void disconnect() {
        // Closes the screen on the UI thread.
        this.runOnUiThread(this::finish);
    }

    private void onLoadEarlierClick(int totalItems, View v) {
        v.setVisibility(View.GONE);
        // Setting selected stops the scroll listener from offering the button again.
        convo.selected = true;
        ConversationStore.getInstance().loadHistory(convo);
        // Reloads the list; from the UI thread runOnUiThread runs this at once, so the new rows
        // are counted below.
        acknowledge();
        final LinearLayoutManager llayoutManager = (LinearLayoutManager) this.convoList.getLayoutManager();
        // New count minus old count is the index of the previously top message, kept 100 px from
        // the top: 75 rows growing to 200 scrolls to row 125.
        llayoutManager.scrollToPositionWithOffset(Math.max(0, llayoutManager.getItemCount() - totalItems), 100);
        // The one-pixel scroll there and back nets zero movement but fires onScrolled for the new
        // layout.
        this.convoList.scrollBy(0, 1);
        this.convoList.scrollBy(0, -1);
    }

    @Override
    public void acknowledge() {
        // Reloads the conversation on the UI thread.
        runOnUiThread(() -> reloadConversation());
    }

    @Override
    public void onReportWithAdminAction(String reason, String action) {
        // Only the exact action texts "Demote" and "Remove" set their flags.
        boolean demote = action.equals("Demote");
        boolean remove = action.equals("Remove");
        this.progressDialog.show(getSupportFragmentManager(), this.toString());
        // Sends the first message's text, so the conversation must have at least one message.
        FlagConvo task = new FlagConvo(this.username, "", false, remove, demote ,convo.messages.get(0).text);
        task.setReasonAction(reason, action);
        task.setListener(new FlagConvo.FlagConvoListener() {
            @Override
            public void onError(String error) {
                ConversationActivity.this.progressDialog.finishProgress();
                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), error, Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccess() {
                ConversationActivity.this.progressDialog.finishProgress();
                // On success the conversation is removed locally before the screen closes.
                ConversationStore.getInstance().removeConversation(ConversationActivity.this.username);
                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), "Question Reported", Toast.LENGTH_SHORT);
                ConversationActivity.this.finish();
            }
        });
        task.send();
    }

    @Override
    public void onViewMedia() {
        if(convo!=null){
            Intent media = ConvoViewMediaActivity.createIntent(this, convo.username );
            startActivity(media);
        }
    }

    @Override
    public void onSearch() {
        if(convo!=null){
            Intent search = ConvoViewSearchActivity.createIntent(this,convo.username, searchTerm);
            // Request code 654 is matched in onActivityResult.
            this.startActivityForResult(search, 654);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 654) {
            // The search screen returns the message index as the data string and the search term
            // as the action; a cancel or missing data clears the term.
            if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
                if(!data.getDataString().isEmpty()){
                    this.searchTerm = data.getAction();
                    // parseInt throws if the data string is not a number.
                    final int index = Integer.parseInt(data.getDataString());
                    LinearSmoothScroller scroller = new LinearSmoothScroller(ConversationActivity.this) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            // Snapping to the start places the matched message at the top of the
                            // list.
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };
                    scroller.setTargetPosition(index);
                    convoList.getLayoutManager().startSmoothScroll(scroller);
                }
            }else{
                this.searchTerm = "";
            }
        }
    }

    @Override
    public void onFavorite() {
        // The toast text is chosen from the state before toggling, and setStarred gets the
        // opposite state.
        String text = this.convo.deleted? "Removed from Favorites" : "Added to Favorites \u2605";
        ConversationStore.getInstance().setStarred(this.convo.username, !this.convo.deleted);
        invalidateOptionsMenu();
        UiUtils.showToast(getApplicationContext(), text, Toast.LENGTH_SHORT);
    }

    @Override
    public void onReport() {
        // Two anonymous world types count as questions.
        boolean question = this.convo.type == ConversationType.WorldAnonymousPulled || this.convo.type == ConversationType.WorldAnonymousRecived;
        // Special users reporting a question get the admin dialog with the target username and
        // first message; everyone else gets the report dialog with this activity as listener.
        if(ContactCache.isSpecialUser() && question){
            AdminFlagRemoveDialog dialog = new AdminFlagRemoveDialog();
            Bundle args = new Bundle();
            args.putString("tousername",username);
            args.putString("text",convo.messages.get(0).text);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "Reporting Options");
        }else {
            ReportInappropriateDialog reportDialog = new ReportInappropriateDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isQuestion", question);
            reportDialog.setArguments(bundle);
            reportDialog.setListener(this);
            reportDialog.show(getSupportFragmentManager(), "ReportConvoDialog");
        }
    }

    public void reportConversation() {
        // Reports the conversation without a reason or message summary.
        this.progressDialog.show(getSupportFragmentManager(), this.toString());
        ConvoReportTask task = new ConvoReportTask(this.username);
        task.setListener(new ConvoReportTask.ConvoReportListener() {
            public void onError(String error) {
                ConversationActivity.this.progressDialog.finishProgress();
                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), error, Toast.LENGTH_LONG);
            }

            public void onSuccess() {
                ConversationActivity.this.progressDialog.finishProgress();
                ConversationActivity.this.finish();
                // The toast uses the application context, so it still shows after finish.
                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), "Conversation Ended", Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    @Override
    public void onReport(String reason) {
        this.progressDialog.show(getSupportFragmentManager(), this.toString());
        // Unlike reportConversation, this sends the reason and a JSON summary of the messages.
        String summary = ConvoReportTask.messagesToJson(convo);
        ConvoReportTask task = new ConvoReportTask(this.username, reason, summary);
        task.setListener(new ConvoReportTask.ConvoReportListener() {
            public void onError(String error) {
                ConversationActivity.this.progressDialog.finishProgress();
                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), error, Toast.LENGTH_LONG);
            }

            public void onSuccess() {
                ConversationActivity.this.progressDialog.finishProgress();
                UiUtils.showToast(ConversationActivity.this.getApplicationContext(), "Reported", Toast.LENGTH_SHORT);
                ConversationActivity.this.finish();
            }
        });
        task.send();
    }

    @Override
    protected void sendSticker(final String giftCode) {
        if(!sendInProgress){
            sendInProgress = true;
            //extra layer of restriction on double clicks
            SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());
            this.progressDialog.show(getSupportFragmentManager(), this.toString());
            // Stores the other user as a Stranger contact, using the screen title as the display
            // name.
            ContactCache.getInstance().addContact(new UserProfile(this.getTitle().toString(), this.username, UserRelation.Stranger));   // add the user
            SendGiftTask sendTask = new SendGiftTask(this.username,giftCode, ContactCache.firstSegment(this.username), this.convo);
            sendTask.setCallback(new SendGiftTask.SendGiftListener() {
                public void onError(String error) {
                    // The flag is cleared on both outcomes, so another sticker can be sent
                    // afterward.
                    sendInProgress = false;
                    ConversationActivity.this.progressDialog.finishProgress();
                    UiUtils.showToast(ConversationActivity.this.getApplicationContext(), error, Toast.LENGTH_LONG);
                }

                public void onDone() {
                    sendInProgress = false;
                    ConversationActivity.this.progressDialog.finishProgress();
                    ListenerHub.resetRun();
                }
            });
            sendTask.send();
        }
    }
}
