/*
 * Shows the answers to one Ponder post and lets the user add text, image or audio answers, and
 * pin, report, flag or delete existing ones. The post id, the scroll and rotation flags, the input
 * field, the upload flag and the progress dialog are inherited from CommentsBaseActivity. Comments
 * are read from PonderCache when fresh, or fetched from the server. Each network task reports back
 * through a listener that closes the progress dialog and redraws the affected rows. ListenerHub
 * delivers comment and post updates through the TextListener callbacks, and leaving the screen
 * saves the draft and clears the post's new-answer markers.
 */
package co.ralvovel.ralvovel.ui.paradise.ponders.comments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.main.MainActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PonderCache;
import app.cache.UiUtils;

import app.model.ActivityType;
import app.model.MessageKind;
import app.model.ScreenType;
import app.model.Tab;

import app.network.AddPonderComment;
import app.network.FetchCommentsTask;
import app.network.PonderDeleteTask;
import app.network.PonderLike;
import app.network.PonderReport;

import app.data.ActionMeta;
import app.data.Message;
import app.data.MediaMessage;
import app.data.PlainRecord;
import app.data.PonderPost;

import app.comments.CommentsAdapter;

import app.messaging.Analytics;

import app.posting.CommentsBaseActivity;

import app.settings.UserPrefs;

import ponder.ui.AdminFlagPonderDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class PonderCommentsActivity extends CommentsBaseActivity implements ListenerHub.TextListener {

    private static void refreshCommentItem(PlainRecord comment, RecyclerView commentsView, int idx) {
        // Image and audio rows redraw the whole list, while a text row is notified only at idx.
        if (comment.mediaType == MessageKind.Image) {
            commentsView.getAdapter().notifyDataSetChanged();
        } else if (comment.mediaType == MessageKind.Text) {
            commentsView.getAdapter().notifyItemRemoved(idx);
            commentsView.getAdapter().notifyItemChanged(idx);
        } else if (comment.mediaType == MessageKind.Audio) {
            commentsView.getAdapter().notifyDataSetChanged();
        }
    }

    private void onPostUpdated(String post_id, Boolean deleted) {
        // Updates for other posts are ignored. For this post the options menu is rebuilt so the
        // subscribe items are read again, and a deletion also marks the post seen in PonderCache.
        if (post_id.equals(postId)) {
            invalidateOptionsMenu();
            if (deleted) {
                PonderCache.getInstance().markSeen(postId);
            }
        }
    }

    public static Intent getStartIntent(Context context, String postId, boolean scrollToEnd) {
        Intent intent = new Intent(context, PonderCommentsActivity.class);
        // "pid" and "scrollToBottom" are the extra keys. CLEAR_TOP finishes any activities above
        // an existing instance of this screen instead of stacking on top of them.
        intent.putExtra("pid", postId);
        intent.putExtra("scrollToBottom", scrollToEnd);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void updateLockedState(PonderPost post) {
        // A null post does nothing. An answered post hides the input and shows the answered note.
        // Any other post gets the locked text, and the base applyPostState decides what is shown.
        if (post == null) {
            return;
        }
        if (post.answered) {
            UiUtils.hideKeyboard(this);
            findViewById(R.id.entertext).setVisibility(android.view.View.INVISIBLE);
            ((TextView) findViewById(R.id.locked)).setText("Your answer has been added");
            findViewById(R.id.locked).setVisibility(android.view.View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.locked)).setText("Post has been locked.");
            super.applyPostState(post);
        }
    }


    @Override
    protected void sendImage(final Bitmap imagePreview, final String caption) {
        // Image answers use the shared base upload with the Ponder screen type and cache.
        super.uploadImageComment(imagePreview, caption, ScreenType.Ponder, PonderCache.getInstance());
    }

    @Override
    protected void pinComment(final int itemPosition) {
        final RecyclerView recyclerView = findViewById(R.id.commentsList);
        // Adapter positions run one ahead of the data index, so position 3 reads item 2. The
        // notifications below use the adapter position.
        int idx = itemPosition - 1;
        final PlainRecord comment = ((CommentsAdapter) recyclerView.getAdapter()).getItem(idx);

        progressDialog.show(getSupportFragmentManager(), this.toString());
        // On success the row is redrawn: the whole list for image and audio, and only the pinned
        // row for text.
        PonderLike ponderLike = new PonderLike(postId, comment.subject, true, false);
        ponderLike.setListener(new PonderLike.LikeListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                if (comment.mediaType == MessageKind.Image) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else if (comment.mediaType == MessageKind.Text) {
                    recyclerView.getAdapter().notifyItemChanged(itemPosition);
                }else if (comment.mediaType == MessageKind.Audio) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
            }

        });
        ponderLike.send();
    }

    @Override
    protected void reportComment(final int itemPosition) {
        RecyclerView recyclerView = findViewById(R.id.commentsList);
        Message comment = ((CommentsAdapter) recyclerView.getAdapter()).getItem(itemPosition - 1);

        progressDialog.show(getSupportFragmentManager(), this.toString());
        // Sends the post id with the comment's subject and body. Success only shows a toast and
        // leaves the list unchanged.
        PonderReport report = new PonderReport(postId, comment.subject, comment.body, "n/a");
        report.setListener(new PonderReport.ReportListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), "Comment Reported", Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_LONG);
            }
        });
        report.send();
    }

    @Override
    protected void flagComment(final int itemPosition) {
        final RecyclerView recyclerView = findViewById(R.id.commentsList);
        int idx = itemPosition - 1;
        final PlainRecord comment = ((CommentsAdapter) recyclerView.getAdapter()).getItem(idx);

        final AdminFlagPonderDialog fragment = new AdminFlagPonderDialog();
        Bundle bundle = new Bundle();
        // The admin dialog receives the post id under "pid" and the comment's subject under "cid".
        // When its listener fires, the row is redrawn through refreshCommentItem.
        bundle.putString("pid", postId);
        bundle.putString("cid", comment.subject);
        fragment.setArguments(bundle);
        fragment.setListener(() -> refreshCommentItem(comment, recyclerView, itemPosition));
        fragment.show(getSupportFragmentManager(), "AdminFlagPonderDialog");
    }

    protected void loadComments() {
        ArrayList<PlainRecord> cached = PonderCache.getInstance().getCommentsIfFresh(postId);
        // A null result means no fresh cached list exists, so comments are fetched from offset 0.
        // Otherwise the cached list is shown without a network call.
        if (cached == null) {
            progressDialog.show(getSupportFragmentManager(), this.toString());
            FetchCommentsTask fetchComments = new FetchCommentsTask(postId, 0);
            fetchComments.setCallback(new FetchCommentsTask.FetchCommentsListener() {
                @Override
                public void onError(String error) {
                    progressDialog.finishProgress();
                    updateEmptyView();
                    UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
                }

                @Override
                public void onLoaded(ArrayList<PlainRecord> comments) {
                    progressDialog.finishProgress();
                    RecyclerView view = findViewById(R.id.commentsList);
                    ((CommentsAdapter) view.getAdapter()).setItems(comments);
                    updateEmptyView();
                    // With data at adapter position index + 1, position comments.size() is the
                    // last comment. For example, 4 comments sit at positions 1 to 4 and the list
                    // scrolls to 4. An empty list does not scroll.
                    if (scrollToBottom && comments.size() > 0) {
                        view.scrollToPosition(comments.size());
                    }
                    // Status is reset only after a server fetch, not on the cached path.
                    ListenerHub.resetStatus();
                }
            });
            fetchComments.send();
        } else {
            RecyclerView view = findViewById(R.id.commentsList);
            ((CommentsAdapter) view.getAdapter()).setItems(cached);
            updateEmptyView();
            if (scrollToBottom && cached.size() > 0) {
                view.scrollToPosition(cached.size());
            }
        }
    }


    @Override
    public void showText(String post_id) {
        onCommentsUpdated(post_id);
    }

    @Override
    public void showTextFlag(String post_id, Boolean deleted) {
        // The update rebuilds the menu, so it is posted to the UI thread.
        runOnUiThread(()->onPostUpdated(post_id, deleted));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.emptyTextView)).setText("No answers yet");
        setTitle("Public Answers");

        final PonderPost post = PonderCache.getInstance().findPonder(postId);
        // If applyPostState returns true, setup ends here. Past this point the post's fields are
        // read directly.
        if (applyPostState(post)) return;
        // Restores the draft that onDestroy saved into post.editor.
        inputText.setText(post.editor);
        updateLockedState(post);

        // restore comments
        RecyclerView view = findViewById(R.id.commentsList);
        view.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is set before any load, because both branches below cast it to
        // CommentsAdapter.
        view.setAdapter(new CommentsAdapter(this, postId, new ArrayList<>(), post.summary));
        registerForContextMenu(view);

        // After rotation the whole cached list is shown, with no freshness check and no fetch.
        if (rotated) {
            ArrayList<PlainRecord> cached = PonderCache.getInstance().getComments(postId);
            ((CommentsAdapter) view.getAdapter()).setItems(cached);
            updateEmptyView();
            if (scrollToBottom && cached.size() > 0) {
                view.scrollToPosition(cached.size());
            }
        } else {
            loadComments();
        }
        // Removed again in onDestroy through clearTextListener.
        ListenerHub.setTextListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_social_comments, menu);
        // Locking is never offered here. Subscribe and unsubscribe appear as opposites, based on
        // the cached subbed flag.
        menu.findItem(R.id.menu_lockpost).setVisible(false);

        ActionMeta item = PonderCache.getInstance().getPonderItem(postId);
        menu.findItem(R.id.menu_unsub).setVisible(item.subbed);
        menu.findItem(R.id.menu_sub).setVisible(!item.subbed);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    protected void onDestroy() {
        // The listener is removed first so that no update arrives while the screen is torn down.
        ListenerHub.clearTextListener(this);
        PonderPost p = PonderCache.getInstance().findPonder(postId);
        if (p != null && inputText != null) {
            // The draft is saved on every exit. When the post was marked edited, its flag is
            // cleared in the cache and its id is removed from the stored new-comments dictionary.
            // ListenerHub then resets status and runs the session.
            p.editor = inputText.getText().toString();
            if (p.edited) {
                p.edited = false;
                PonderCache.getInstance().setPostFlag(p.postId, false);
                JSONObject dict = UserPrefs.getInstance().getNewParadiseCommentsDict();
                dict.remove(p.postId);
                UserPrefs.getInstance().setNewParadiseCommentsDict(dict);
                ListenerHub.resetStatus();
                ListenerHub.sessionRun();
            }
        }

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sub:
                Analytics.subscribe(postId, postId, Tab.Ponder);
                UiUtils.showToast(getApplicationContext(), "Subscribed to post", Toast.LENGTH_SHORT);
                return true;
            case R.id.menu_unsub:
                Analytics.unsubscribe(postId, postId, Tab.Ponder);
                UiUtils.showToast(getApplicationContext(), "Unsubscribed from post", Toast.LENGTH_SHORT);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the hashCode of the PonderComment type's string, so only a
        // notification posted under that same id is cancelled.
        notificationManager.cancel(ActivityType.PonderComment.toString().hashCode());
    }

    @Override
    protected void sendComment(final String comment, final MessageKind msgKind, final Bitmap imagePreview, final MediaMessage audioComment) {
        // Repeat sends are dropped while commentUploading is set. Both callbacks clear it.
        if (commentUploading) {
            return;
        }
        commentUploading = true;
        progressDialog.show(getSupportFragmentManager(), this.toString());

        AddPonderComment addPonderComment = new AddPonderComment(postId, comment, msgKind);
        addPonderComment.setListener(new AddPonderComment.AddCommentCallback() {
            @Override
            public void onError(String error) {
                commentUploading = false;
                progressDialog.finishProgress();
                // Only the exact connection-failure text offers a retry for image or audio,
                // passing split[1] from ChatText.splitAtSign along. Every other error becomes a
                // toast.
                if (msgKind == MessageKind.Image && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String[] split = ChatText.splitAtSign(comment);
                    showImageUploadRetry(imagePreview, split[1]);
                } else if (msgKind == MessageKind.Audio && error.equals("Connection failure, please ensure internet connection is active.")) {
                    String[] split = ChatText.splitAtSign(comment);
                    showAudioUploadRetry(audioComment, split[1], ScreenType.Ponder, PonderCache.getInstance());
                } else {
                    UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onCommentAdded(PlainRecord comment) {
                commentUploading = false;
                progressDialog.finishProgress();
                ((EditText) findViewById(R.id.inputText)).setText("");
                onCommentsUpdated(postId);

                PonderPost p = PonderCache.getInstance().findPonder(postId);
                if (p == null) {
                    Intent launchMainActivity = MainActivity.createLaunchIntent(PonderCommentsActivity.this);
                    startActivity(launchMainActivity);
                    finish();
                } else {
                    updateLockedState(p);
                    ListenerHub.resetStatus();
                }
            }
        });
        addPonderComment.send();
    }

    @Override
    protected void sendAudio(final byte[] audio, int seconds, final String caption) {
        // Missing or empty audio, or an upload already in progress, is ignored. The flag is set
        // before the base upload starts.
        if (audio == null || audio.length == 0 || commentUploading) {
            return;
        }
        commentUploading = true;

        long now = ChatText.nowMillis();
        // The media id is the current user id, the audio type marker and the timestamp, and the
        // same timestamp is stored in the message.
        String mediaId = ContactCache.getInstance().getCurrentUserId() + MediaCache2.getTypeMarker(MessageKind.Audio) + now;
        MediaMessage audioMessage = new MediaMessage(mediaId, audio, ContactCache.getInstance().getCurrentUserId(), now, seconds);
        uploadAudioComment(audioMessage, caption, ScreenType.Ponder, PonderCache.getInstance());
    }

    @Override
    protected void deleteComment(final int itemPosition) {
        final RecyclerView recyclerView = findViewById(R.id.commentsList);
        int idx = itemPosition - 1;
        final PlainRecord comment = ((CommentsAdapter) recyclerView.getAdapter()).getItem(idx);

        progressDialog.show(getSupportFragmentManager(), this.toString());
        PonderDeleteTask deleteTask = new PonderDeleteTask(postId, comment.subject);
        deleteTask.setListener(new PonderDeleteTask.PonderDeleteListener() {
            @Override
            public void onSuccess() {
                progressDialog.finishProgress();
                // The rows are redrawn the same way as after a pin, with the text row notified at
                // its adapter position.
                if (comment.mediaType == MessageKind.Image) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else if (comment.mediaType == MessageKind.Text) {
                    recyclerView.getAdapter().notifyItemRemoved(itemPosition);
                    recyclerView.getAdapter().notifyItemChanged(itemPosition);
                } else if (comment.mediaType == MessageKind.Audio) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                // When the comment's summary equals the current user id, the flag is cleared for
                // the post and the lock state is applied again from the cached post.
                if (comment.summary.equals(ContactCache.getInstance().getCurrentUserId())) {
                    PonderCache.getInstance().setFlagged(comment.postId, false);
                    PonderPost post = PonderCache.getInstance().findPonder(postId);
                    updateLockedState(post);
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
            }
        });
        deleteTask.send();
    }


}
