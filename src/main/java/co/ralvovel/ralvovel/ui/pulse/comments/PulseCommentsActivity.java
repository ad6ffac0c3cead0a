/*
 * Shows one Pulse post's comment list and relays each user action (post, like, pin, report, flag,
 * delete, lock and subscribe) to a network task built around the current postId. Each action
 * converts the context-menu row to a list index by subtracting one, since adapter row 0 is the
 * post itself. It then shows the shared progressDialog, sends the task and refreshes the matching
 * RecyclerView rows in the task's callback. Comments come from PulseCache when fresh, or from
 * PulseCommentsTask otherwise. The activity registers with ListenerHub in onCreate and unregisters
 * in onDestroy, where it also saves the typed draft back onto the cached post.
 */
package co.ralvovel.ralvovel.ui.pulse.comments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.main.MainActivity;
import co.ralvovel.ralvovel.ui.pulse.AdminFlagPulseDialog;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PulseCache;
import app.cache.UiUtils;

import app.messaging.Analytics;

import app.model.ActivityType;
import app.model.MessageKind;
import app.model.ScreenType;
import app.model.Tab;
import app.model.MessageType;
import app.model.UserRelation;

import app.network.DeletePulsePost;
import app.network.PulseComment;
import app.network.PulseCommentsTask;
import app.network.PulseLikeTask;
import app.network.PulseReportTask;

import app.data.ActionMeta;
import app.data.AnonymousComment;
import app.data.AnonymousReply;
import app.data.MediaMessage;

import app.posting.CommentsBaseActivity;

import app.settings.UserPrefs;

import adapter.CommentAdapter;

import org.json.JSONObject;

import java.util.ArrayList;

public class PulseCommentsActivity extends CommentsBaseActivity implements ListenerHub.DialogListener {

    /**
     * Builds the launch intent with the post id under "pid" and the scroll flag under
     * "scrollToBottom". FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an instance already in the
     * task and drop the activities stacked above it, rather than piling up a second comments
     * screen.
     */
    public static Intent createIntent(Context context, String post, boolean scrollToBottom){
        Intent intent = new Intent(context,PulseCommentsActivity.class);
        intent.putExtra("pid",post);
        intent.putExtra("scrollToBottom",scrollToBottom);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void sendImage(Bitmap image, String text) {
        // Hands the image upload to the base class, tagged with the Pulse screen and cache so it
        // reaches this post's comment store.
        uploadImageComment(image, text, ScreenType.Pulse, PulseCache.getInstance());
    }

    @Override
    protected void pinComment(int selectedId) {
        final RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
        CommentAdapter adapter = ((CommentAdapter)recyclerView.getAdapter());
        // For example, a long-press on adapter row 3 reads list item 2, while the refresh below
        // still uses row 3.
        final int position = selectedId - 1; // exclude post row at top
        final AnonymousReply comment = adapter.getItem(position);
        progressDialog.show(getSupportFragmentManager(), this.toString());
        // The comment is identified by its subject field. The two booleans are the reverse of
        // those toggleLike passes for the post itself.
        PulseLikeTask task=new PulseLikeTask(postId,comment.subject,true,false);
        task.setCallback(new PulseLikeTask.PulseLikeListener() {
            @Override
            public void onDone() {
                progressDialog.dismiss();
                // Image and audio rows redraw the whole list, and text rows refresh only their own
                // row. A comment of any other kind gets no refresh after the task succeeds.
                if(comment.mediaType==MessageKind.Image) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                } else if(comment.mediaType==MessageKind.Text) {
                    // Uses selectedId, not position, because adapter rows include the post row at
                    // index 0.
                    recyclerView.getAdapter().notifyItemChanged(selectedId);
                } else if(comment.mediaType==MessageKind.Audio){
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(),error,Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    /**
     * Text rows are updated at the given position, or removed there when the comment was removed;
     * image and audio rows use j(), and any other kind does nothing.
     */
    private static void refreshCommentRow(AnonymousReply reply,RecyclerView listView,int position,boolean removed){
        if(reply.mediaType==MessageKind.Image) {
            listView.getAdapter().notifyDataSetChanged();
        } else if(reply.mediaType==MessageKind.Text) {
            // The position passed in is an adapter row, post row included, so callers pass
            // selectedId rather than the list index.
            if(removed) listView.getAdapter().notifyItemRemoved(position);
            else listView.getAdapter().notifyItemChanged(position);
        } else if(reply.mediaType==MessageKind.Audio){
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void reportComment(int selectedId) {
        final RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
        CommentAdapter adapter = ((CommentAdapter)recyclerView.getAdapter());
        int position = selectedId - 1; // exclude post row at top
        final AnonymousReply comment = adapter.getItem(position);
        progressDialog.show(getSupportFragmentManager(), this.toString());
        // Sends the comment's subject and body with "n/a" as the last argument. The list is not
        // refreshed afterwards, and only a toast confirms the report.
        PulseReportTask task=new PulseReportTask(postId,comment.subject,comment.body,"n/a");
        task.setCallback(new PulseReportTask.PulseReportListener() {
            @Override
            public void onDone() {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(),"Comment Reported",Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(),error,Toast.LENGTH_LONG);
            }
        });
        task.send();
    }

    @Override
    protected void flagComment(int selectedId) {
        final RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
        CommentAdapter adapter = ((CommentAdapter)recyclerView.getAdapter());
        final int position = selectedId - 1; // exclude post row at top
        final AnonymousReply comment = adapter.getItem(position);
        // Unlike the other row actions, no progress dialog is shown, because the admin dialog
        // carries the post and comment ids as "pid" and "cid" arguments and does its own work.
        AdminFlagPulseDialog dialog=new AdminFlagPulseDialog();
        Bundle b=new Bundle();
        b.putString("pid",postId);
        b.putString("cid",comment.subject);
        dialog.setArguments(b);
        // Once the dialog reports back, the row is refreshed in place rather than removed.
        dialog.setListener(() -> refreshCommentRow(comment,recyclerView,selectedId,false));
        dialog.show(getSupportFragmentManager(),"PulseReport");
    }

    protected void loadComments() {
        // A null result means no fresh cached list exists, so the comments are fetched over the
        // network. Otherwise the cached list is shown at once with no progress dialog.
        ArrayList<AnonymousReply> comments = PulseCache.getInstance().getCommentsIfFresh(postId);
        if(comments==null){
            progressDialog.show(getSupportFragmentManager(), this.toString());
            PulseCommentsTask cmTask=new PulseCommentsTask(postId);
            cmTask.setListener(new PulseCommentsTask.PulseCommentsListener() {
                @Override
                public void onError(String error) {
                    progressDialog.dismiss();
                    // Even on failure the empty view is updated, so the screen reflects whatever
                    // items the adapter already held.
                    updateEmptyView();
                    UiUtils.showToast(getApplicationContext(),error,Toast.LENGTH_SHORT);
                }

                @Override
                public void onComments(ArrayList<AnonymousReply> comments) {
                    progressDialog.dismiss();
                    RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
                    CommentAdapter commentAdapter =
                            ((CommentAdapter)recyclerView.getAdapter());
                    commentAdapter.setItems(comments);
                    updateEmptyView();
                    if(scrollToBottom&&comments.size()>0){
                        // With the post row at index 0, the last comment sits at adapter row
                        // comments.size(). For example, 5 comments fill rows 0 to 5, so the scroll
                        // goes to row 5.
                        recyclerView.scrollToPosition(comments.size());
                    }
                }
            });
            cmTask.send();
        } else {
            RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
            CommentAdapter commentAdapter =
                    ((CommentAdapter)recyclerView.getAdapter());
            commentAdapter.setItems(comments);
            updateEmptyView();
            if(scrollToBottom&&comments.size()>0){
                recyclerView.scrollToPosition(comments.size());
            }
        }
    }

    @Override
    public void showDialog(String pulseId) {
        // a new comment arrived for a post
        onCommentsUpdated(pulseId);
    }

    @Override
    public void showDialogFlag(String pulseId, Boolean refresh) {
        PulseCommentsActivity activity = this;
        // The hub callback may arrive off the main thread, so the menu and cache work is posted to
        // the UI thread.
        runOnUiThread(()->activity.handleDialogResult(pulseId,refresh));
    }

    private void handleDialogResult(String pulseId, Boolean refresh){
        // Results for any other post are ignored, since the hub is shared across posts.
        if(pulseId.equals(postId)){
            invalidateOptionsMenu(); // refresh menu item visibility
            // refresh is a Boolean that is unboxed here, so the cached post is reloaded only when
            // it is true.
            if(refresh)PulseCache.getInstance().refreshPost(postId);
        }
    }

    protected void toggleLike() {
        progressDialog.show(getSupportFragmentManager(), this.toString());
        // Acts on the post itself, so no comment id is passed. The menu is invalidated on success
        // so the lock item's title is rebuilt from the updated cache.
        PulseLikeTask task = new PulseLikeTask(postId,null,false,true);
        task.setCallback(new PulseLikeTask.PulseLikeListener() {
            @Override
            public void onDone() {
                progressDialog.dismiss();
                invalidateOptionsMenu();
                applyPostState(PulseCache.getInstance().findPulse(postId));
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                UiUtils.showToast(PulseCommentsActivity.this,error,Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When applyPostState returns true, onCreate stops before the list is built. Otherwise
        // pulse is dereferenced immediately for the draft and the adapter.
        AnonymousComment pulse = PulseCache.getInstance().findPulse(postId);
        if(applyPostState(pulse))return;
        inputText.setText(pulse.subject); // the comment draft
        // setup comments
        RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty and is filled by loadComments or the rotation branch.
        // pulse.summary is passed as the post's owner id, matching how onCreateOptionsMenu
        // compares it with the current user.
        CommentAdapter pulseAdapter = new CommentAdapter(this, postId, new ArrayList<AnonymousReply>(),pulse.summary) {
            @Override
            protected void sendLike(String commentId, Runnable liked, java.util.function.Consumer<String> failed) {
                // A Pulse comment is liked through the Pulse request.
                PulseLikeTask task = new PulseLikeTask(postId, commentId);
                task.setCallback(new PulseLikeTask.PulseLikeListener() {
                    @Override
                    public void onDone() {
                        // The adapter's own callbacks decide how the row changes. This override
                        // only relays success or the error message.
                        liked.run();
                    }

                    @Override
                    public void onError(String message) {
                        failed.accept(message);
                    }
                });
                task.send();
            }
        };
        // These fields are set before setAdapter so the first bind already knows it belongs to the
        // Pulse screen, cache, relation and message type.
        pulseAdapter.screen = ScreenType.Pulse; pulseAdapter.postCache = PulseCache.getInstance(); pulseAdapter.relation = UserRelation.PulseUser; pulseAdapter.topic = MessageType.PulseMessage;
        recyclerView.setAdapter(pulseAdapter);
        registerForContextMenu(recyclerView);
        // After a rotation the cached list is shown without a freshness check or a network call,
        // which avoids refetching on every configuration change.
        if(!rotated){
            loadComments();
        } else {
            ArrayList<AnonymousReply> comments = PulseCache.getInstance().getComments(postId);
            CommentAdapter commentAdapter = ((CommentAdapter)recyclerView.getAdapter());
            commentAdapter.setItems(comments);
            updateEmptyView();
            if(scrollToBottom&&comments.size()>0) recyclerView.scrollToPosition(comments.size());
        }
        // Registered last, once the list exists, so showDialog and showDialogFlag callbacks find
        // an adapter to update. onDestroy removes this registration.
        ListenerHub.setDialogListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_social_comments, menu);
        AnonymousComment pulse = PulseCache.getInstance().findPulse(postId);
        // The lock item appears only to the post's owner, meaning summary equals the current user
        // id. Its title then flips between lock and unlock based on isLocked().
        if(pulse!=null&&pulse.summary.equals(ContactCache.getInstance().getCurrentUserId())){
            menu.findItem(R.id.menu_lockpost).setVisible(true);
            if(pulse.isLocked()){
                menu.findItem(R.id.menu_lockpost).setTitle(R.string.menuunlockpost);
            } else {
                menu.findItem(R.id.menu_lockpost).setTitle(R.string.menulockpost);
            }
        } else {
            menu.findItem(R.id.menu_lockpost).setVisible(false);
        }
        ActionMeta item = PulseCache.getInstance().getPulseItem(postId);
        // Exactly one of the subscribe and unsubscribe items is visible, chosen by the cached
        // item's subbed flag.
        menu.findItem(R.id.menu_sub).setVisible(!item.subbed);
        menu.findItem(R.id.menu_unsub).setVisible(item.subbed);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy(){
        // The listener is cleared first so no hub callback reaches an activity that is being torn
        // down.
        ListenerHub.clearDialogListener(this);
        AnonymousComment pulse = PulseCache.getInstance().findPulse(postId);
        if(pulse!=null&&inputText!=null) {
            // The typed text is stored on the cached post so the next visit can restore it through
            // the setText call in onCreate.
            pulse.subject = inputText.getText().toString();
            if(pulse.edited){
                pulse.edited = false;
                PulseCache.getInstance().setPostFlag(pulse.postId,false);
                // The dictionary is read, the post's key removed, and the result written back.
                // Without the write-back the removal would stay in memory only.
                JSONObject outgoing = UserPrefs.getInstance().getNewPulseCommentsDict();
                outgoing.remove(pulse.postId);
                UserPrefs.getInstance().setNewPulseCommentsDict(outgoing);
                ListenerHub.addMediaItem(pulse.audience);
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId==R.id.menu_lockpost){
            // The lock menu item runs toggleLike, which sends the post-level task.
            toggleLike();
            return true;
        } else if(itemId==R.id.menu_sub){
            // Passes the post id as both identifiers. The toast appears at once and does not wait
            // for any result.
            Analytics.subscribe(postId,postId, Tab.Pulse);
            UiUtils.showToast(getApplicationContext(),
                    "Subscribed to post",Toast.LENGTH_SHORT);
            return true;
        } else if(itemId==R.id.menu_unsub){
            Analytics.unsubscribe(postId,postId, Tab.Pulse);
            UiUtils.showToast(getApplicationContext(),
                    "Unsubscribed from post",Toast.LENGTH_SHORT);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationManager nManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is the hash code of the PulseComment name. It clears
        // only a notification that was posted under that same id.
        nManager.cancel(ActivityType.PulseComment.toString().hashCode());
    }

    @Override
    protected void sendComment(String text,final MessageKind kind,final Bitmap image,final MediaMessage audio) {
        // The flag blocks a second send while one is in flight. Both callbacks reset it, so a
        // failure does not lock the input.
        if(commentUploading)return;
        commentUploading = true;
        progressDialog.show(getSupportFragmentManager(), this.toString());
        PulseComment task = new PulseComment(postId,text,kind);
        task.setListener(new PulseComment.PulseCommentListener() {
            @Override
            public void onError(String error) {
                commentUploading = false;
                progressDialog.dismiss();
                // The retry paths trigger only on this exact connection-failure text for image or
                // audio comments. Any other error, or a text comment, just shows a toast.
                if(kind==MessageKind.Image&&error.equals("Connection failure, please ensure internet connection is active."))
                {
                    String[] split = ChatText.splitAtSign(text);
                    // Passes the second part of the text as split by splitAtSign, not the whole
                    // string, to the retry.
                    showImageUploadRetry(image, split[1]);
                } else if(kind==MessageKind.Audio&&error.equals("Connection failure, please ensure internet connection is active."))
                {
                    String[] split = ChatText.splitAtSign(text);
                    showAudioUploadRetry(audio, split[1], ScreenType.Pulse, PulseCache.getInstance());
                } else {
                    UiUtils.showToast(getApplicationContext(),error,Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void onSuccess(AnonymousReply message) {
                commentUploading = false;
                progressDialog.dismiss();
                ((EditText)findViewById(R.id.inputText)).setText("");
                // The list is refreshed through the same path a hub notification uses.
                onCommentsUpdated(postId);
                // Analytics.subscribe runs only when auto-subscribe is on.
                if(UserPrefs.getInstance().cache.isEnableAutoSubscribe())
                    Analytics.subscribe(postId,postId, Tab.Pulse);
                AnonymousComment pulse = PulseCache.getInstance().findPulse(postId);
                // If the post is gone from the cache, this screen is replaced by the main screen,
                // since the remaining actions all look up the post by postId.
                if(pulse==null){
                    Intent intent = MainActivity.createLaunchIntent(PulseCommentsActivity.this);
                    startActivity(intent);
                    // post no longer cached
                    finish();
                } else {
                    ListenerHub.addMediaItem(pulse.audience);
                }
            }
        });
        task.send();
    }

    @Override
    protected void sendAudio(byte[] buffer, int duration, String text) {
        // Empty recordings are dropped before commentUploading is set, so they never block later
        // sends.
        if(buffer==null||buffer.length==0)return;
        if(commentUploading)return;
        commentUploading = true;
        long time = ChatText.nowMillis();
        // The id joins the current user id, the audio type marker and the current time in
        // milliseconds, so two recordings by one user differ by their timestamp.
        String id = ContactCache.getInstance().getCurrentUserId()+
                MediaCache2.getTypeMarker(MessageKind.Audio)+time;
        MediaMessage audio = new MediaMessage(id,buffer, ContactCache.getInstance().getCurrentUserId(),time, duration);
        uploadAudioComment(audio, text, ScreenType.Pulse, PulseCache.getInstance());
    }

    @Override
    protected void deleteComment(int selectedId) {
        final RecyclerView recyclerView=(RecyclerView)findViewById(R.id.commentsList);
        CommentAdapter adapter = ((CommentAdapter)recyclerView.getAdapter());
        final int position = selectedId - 1; // exclude post row at top
        final AnonymousReply comment = adapter.getItem(position);
        progressDialog.show(getSupportFragmentManager(), this.toString());
        // Deletion targets the comment by its subject field within this post.
        DeletePulsePost task = new DeletePulsePost(postId,comment.subject);
        task.setListener(new DeletePulsePost.DeleteCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                // DeletePulsePost took the comment out of the cached list the adapter shows.
                refreshCommentRow(comment,recyclerView,selectedId,true);
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(),error,Toast.LENGTH_SHORT);
            }
        });
        task.send();
    }
}
