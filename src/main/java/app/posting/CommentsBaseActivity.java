/*
 * Shows the comments on one post and lets the user add text, image and audio comments to it. The
 * post id comes from the "pid" intent extra, and a saved bundle overrides it. Text from the
 * inherited input bar goes through sendMessage to postTextComment and then to the subclass's
 * sendComment. Images and audio are first uploaded behind a progress dialog by SendImageTask or
 * SendAudioOnly, cached in a PostCache, and then handed to sendComment as "key@caption". While the
 * screen is resumed, the shared ConversationStore's currentKey holds this post id, and
 * onCommentsUpdated reloads the list only for a key equal to postId.
 */
package app.posting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialCommentAdapter;
import co.ralvovel.ralvovel.ui.main.MainActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.cache.PostCache;
import app.cache.UiUtils;
import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.model.MessageKind;
import app.model.ScreenType;
import app.network.SendAudioOnly;
import app.network.SendImageTask;
import app.ui.dialog.ConvoActivityBase;

/**
 * Subclasses do the network work through the five abstract comment hooks. This class holds the
 * state they share: the post id, the upload guard and the input field.
 */
public abstract class CommentsBaseActivity extends ConvoActivityBase {
    protected String postId;
    /**
     * False on a fresh start and true after any restore, because onSaveInstanceState always writes
     * true.
     */
    protected boolean rotated;
    protected EditText inputText;
    /**
     * Read only from the intent here and defaults to false.
     */
    protected boolean scrollToBottom;
    /**
     * Set by uploadImageComment before it starts, and reset to false in both callbacks of either
     * upload; while it is true, further image uploads are ignored.
     */
    protected boolean commentUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_comments);

        commentUploading = false;

        Intent intent = getIntent();
        // Null if the launching intent carried no "pid" extra.
        postId = intent.getStringExtra("pid");
        scrollToBottom = intent.getBooleanExtra("scrollToBottom", false);

        if (savedInstanceState != null) {
            // The saved value wins over the intent; if the bundle lacks "pid", the intent value is
            // kept as the default.
            postId = savedInstanceState.getString("pid", postId);
            rotated = savedInstanceState.getBoolean("isRotated", false);
        } else {
            rotated = false;
        }

        // the input bar (text, media, stickers) comes from ConvoActivityBase
        setupStickerPanel();

        // This works only after setContentView, because the view must exist in
        // activity_social_comments.
        inputText = findViewById(R.id.inputText);

        // match navigation bar to background
        if(UiUtils.isGestureNavigation(this))
            getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.bgTan));
    }

    @Override
    protected void onDestroy() {
        // pause if maybe playing
        RecyclerView list = findViewById(R.id.commentsList);
        // The adapter may never have been set, so both are checked before the cast; audio is
        // stopped before super.onDestroy tears the activity down.
        if(list != null && list.getAdapter() != null) {
            SocialCommentAdapter messages = (SocialCommentAdapter) list.getAdapter();
            messages.stopAudio();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //clear id of current post on which user is commenting.
        ConversationStore.getInstance().currentKey = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which blanks the key, so currentKey names this post only while the
        // screen is in front.
        ConversationStore.getInstance().currentKey = postId;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("pid", postId);
        // Always true, so the next onCreate treats any recreation from saved state as rotated.
        savedInstanceState.putBoolean("isRotated", true);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected boolean canAttach() {
        return true;
    }

    @Override
    protected boolean hasAudioEnabled() {
        return true;
    }

    @Override
    protected boolean sendMessage(String message) {
        // Empty input is dropped without sending.
        if(message.length() == 0)
            return false;

        postTextComment(message, 0);
        // Both paths return false, so the caller gets the same result whether or not a comment was
        // sent.
        return false;
    }

    @Override
    protected void sendSticker(String name) {
        // not allowed
    }

    /**
     * For Text the message is the plain text; for Image it is "name@caption" with the bitmap; for
     * Audio it is "label@caption" with the MediaMessage. Arguments that are not used are null.
     */
    protected abstract void sendComment(String message, MessageKind kind, Bitmap content, MediaMessage audioContent);
    /**
     * Every index hook gets the context-menu group id, which is 1-based (copyComment subtracts
     * one). Report and delete run only after a confirm dialog; flag runs directly for special
     * users.
     */
    protected abstract void reportComment(int index);
    protected abstract void flagComment(int index);
    protected abstract void pinComment(int index);
    protected abstract void deleteComment(int index);

    protected void postTextComment(String message, int answerId) {
        // Every text comment goes out as MessageKind.Text with no bitmap and no audio.
        sendComment(message, MessageKind.Text,null, null);
    }

    protected void uploadImageComment(Bitmap bitmap, String caption, ScreenType screen, PostCache postCache) {
        // A second image picked while one is still uploading is ignored silently.
        if(commentUploading)
            return;
        commentUploading = true;

        // The media name joins the current user id, the image type marker and the current time in
        // milliseconds, so it is unique per user per millisecond.
        String fullName = ContactCache.getInstance().getCurrentUserId() + MediaCache2.getTypeMarker(MessageKind.Image) + ChatText.nowMillis();
        // The dialog is tagged with this activity's toString, and each callback closes it with
        // finishProgress.
        progressDialog.show(getSupportFragmentManager(), this.toString());

        // put in post cache and save to upstream after confirm server message
        SendImageTask send = new SendImageTask(bitmap, fullName, screen);
        send.setListener(new SendImageTask.SendImageListener() {
            @Override
            public void onSuccess() {
                commentUploading = false;
                progressDialog.finishProgress();
                // The bitmap is cached under the same name that the comment body carries, before
                // the comment is sent.
                postCache.saveBitmap(fullName, bitmap);
                // With name "N" and caption "hi", the comment body becomes "N@hi".
                sendComment(fullName + '@' + caption, MessageKind.Image, bitmap, null);
            }

            @Override
            public void onError(String message) {
                commentUploading = false;
                progressDialog.finishProgress();
                // Only this exact message offers a retry dialog; any other error text is shown as
                // a toast.
                if(message.equals("Connection failure, please ensure internet connection is active.")) {
                    // ask to retry
                    showImageUploadRetry(bitmap, caption);
                } else {
                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
                }
            }
        });
        send.send();
    }

    /**
     * This path neither checks nor sets commentUploading before it starts, but both callbacks
     * reset it to false.
     */
    protected void uploadAudioComment(MediaMessage message, String caption, ScreenType screen, PostCache postCache) {
        progressDialog.show(getSupportFragmentManager(), this.toString());

        SendAudioOnly send = new SendAudioOnly(message, screen);
        send.setListener(new SendAudioOnly.SendOnlyCallback() {

            @Override
            public void onSuccess() {
                commentUploading = false;
                progressDialog.finishProgress();
                // cache immediately, could be deleted
                postCache.storeFile(message.label, message);
                // The recording's label works as its media key, both in the cache and in front of
                // the '@'.
                sendComment(message.label + '@' + caption, MessageKind.Audio, null, message);
            }

            @Override
            public void onError(String msg) {
                commentUploading = false;
                progressDialog.finishProgress();
                if(msg.equals("Connection failure, please ensure internet connection is active.")) {
                    // ask to retry
                    showAudioUploadRetry(message, caption, screen, postCache);
                } else {
                    UiUtils.showToast(getApplicationContext(), msg, Toast.LENGTH_SHORT);
                }
            }
        });
        send.send();
    }

    protected void showImageUploadRetry(final Bitmap bitmap, final String caption) {
        // No dialog is attached once the activity is finishing, because its window is going away.
        if(isFinishing())
            return;

        // ask to retry
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Upload Failed");
        alert.setMessage("Failed to reach server, try again?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> onRetryImageUpload(bitmap, caption, dialog, which));
        // A null listener means Cancel only dismisses the dialog and drops the image.
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        alert.show();
    }

    private void onRetryImageUpload(Bitmap bitmap, String caption, DialogInterface dialog, int which) {
        // The retry goes back in through the inherited sendImage, not straight to
        // uploadImageComment.
        sendImage(bitmap, caption);
    }

    protected void showAudioUploadRetry(MediaMessage message, String caption, ScreenType screen, PostCache postCache) {
        if(isFinishing())
            return;

        // ask to retry
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle("Upload Failed");
        alert.setMessage("Failed to reach server, try again?");
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> onRetryAudioUpload(message, caption, screen, postCache, dialog, which));
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        alert.show();
    }

    private void onRetryAudioUpload(MediaMessage message, String caption, ScreenType screen, PostCache postCache, DialogInterface dialog, int which) {
        // The retry runs a new SendAudioOnly with the same message, caption, screen and cache.
        uploadAudioComment(message, caption, screen, postCache);
    }

    protected void updateEmptyView() {
        // The empty text shows only when getItemCount() returns exactly 1. Any other value, including 0,
        // hides it.
        int count = ((RecyclerView) findViewById(R.id.commentsList)).getAdapter().getItemCount();
        if(count == 1) {
            // show empty text view
            findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        }
    }

    /**
     * Returns true when the post is missing: in that case it has launched MainActivity and
     * finished this screen, so the caller should stop. Otherwise it returns false after matching
     * the input bar to the lock state.
     */
    protected boolean applyPostState(Post post) {
        if(post == null) {
            // redirect to main
            Intent launch = MainActivity.createLaunchIntent(this);
            // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and the
            // activities above it are cleared, instead of stacking a new instance.
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            this.startActivity(launch);
            finish();
            return true;
        }

        if(post.isLocked()) {
            // INVISIBLE keeps the input bar's space in the layout while the locked notice shows.
            findViewById(R.id.entertext).setVisibility(View.INVISIBLE);
            findViewById(R.id.locked).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.entertext).setVisibility(View.VISIBLE);
            findViewById(R.id.locked).setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * This may be called off the main thread, so the reload is posted to the UI thread, where the
     * views can be touched.
     */
    public void onCommentsUpdated(String key) {
        // reload only if key matches postId
        runOnUiThread(() -> reloadComments(key));
    }

    private void reloadComments(String key) {
        if(!key.equals(postId))
            return;

        // appendLatest pulls in new comments, and the list then scrolls toward the position equal
        // to the item count.
        RecyclerView list = findViewById(R.id.commentsList);
        (((SocialCommentAdapter)list.getAdapter())).appendLatest();
        //noinspection ConstantConditions
        list.smoothScrollToPosition(list.getAdapter().getItemCount() );

        // This is checked again after the append, because the item count may have changed.
        updateEmptyView();
    }

    private void copyComment(int index) {
        // 1-index
        RecyclerView list = findViewById(R.id.commentsList);
        SocialCommentAdapter adapter = (SocialCommentAdapter) list.getAdapter();
        // The group id is 1-based, so group 1 reads getItemAt(0).
        Message message = adapter.getItemAt(index - 1);

        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the comment body goes to the clipboard, under the label "Copied Message".
        ClipData clip = ClipData.newPlainText("Copied Message", message.body);
        clipboard.setPrimaryClip(clip);
        UiUtils.showToast(getApplicationContext(), "Copied", Toast.LENGTH_SHORT);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id carries the comment's index; 0 is the post itself and is consumed with no
        // action.
        int groupId = item.getGroupId(); // indx
        if(groupId == 0) {
            // this is post
            return true;
        }

        // The dialog is built up front, but only Report (for non-special users) and Delete show
        // it.
        final AlertDialog alert = new AlertDialog.Builder(this).create();
        // Matching is on the exact title text, so menu titles must read exactly as these cases; an
        // unknown title does nothing and still returns true.
        switch (item.getTitle().toString()) {
            case "Copy":
                copyComment(groupId);
                break;

            case "Report":
                // Special users flag at once with no dialog; everyone else confirms before
                // reportComment runs.
                if (ContactCache.isSpecialUser()) {
                    flagComment(groupId);
                } else {
                    alert.setTitle("Report Comment");
                    alert.setMessage("Report inappropriate content?");
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> onReportConfirmed(groupId, dialog, which));
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
                    alert.show();
                }
                break;

            case "Pin Comment":
                pinComment(groupId);
                break;

            case "Delete":
                alert.setTitle("Delete Comment");
                alert.setMessage("Permanently delete this comment?");
                alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> onDeleteConfirmed(groupId, dialog, which));
                alert.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
                alert.show();
        }
        return true;
    }

    private void onReportConfirmed(int groupId, DialogInterface dialog, int which) {
        reportComment(groupId);
    }

    private void onDeleteConfirmed(int groupId, DialogInterface dialog, int which) {
        deleteComment(groupId);
    }
}
