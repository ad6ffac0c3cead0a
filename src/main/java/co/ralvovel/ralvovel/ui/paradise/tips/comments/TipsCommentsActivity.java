/*
 * Shows and manages the comments of one tips post. onCreate looks up the post in DataStore,
 * restores the saved draft into the input field and fills a RecyclerView with a CommentAdapter.
 * The comments come from DataStore after a rotation, and otherwise through loadComments, which
 * uses a fresh cache or fetches them over the network. Each comment action (pin, report, flag,
 * delete) turns the row position into an adapter item, sends a network task and refreshes the list
 * in the callback. The activity registers itself as the alert listener in onCreate and removes
 * itself in onDestroy, which also saves the draft and clears the post's unread marker.
 */
package co.ralvovel.ralvovel.ui.paradise.tips.comments;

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
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.UiUtils;
import app.messaging.Analytics;
import app.model.ActivityType;
import app.model.MessageKind;
import app.model.ScreenType;
import app.model.Tab;
import app.network.AddTipCommentTask;
import app.network.DeleteParadiseTipTask;
import app.network.LikeTip;
import app.network.ParadiseCommentsTask;
import app.network.ReportTip;
import app.data.ActionMeta;
import app.data.MediaMessage;
import app.data.Message;
import app.data.PostEntry;
import app.data.TipsPost;
import app.posting.CommentsBaseActivity;
import app.settings.UserPrefs;
import adapter.CommentAdapter;
import tips.ui.AdminFlagTipsDialog;
import co.ralvovel.ralvovel.ui.main.MainActivity;

import org.json.JSONObject;

import java.util.ArrayList;

public class TipsCommentsActivity extends CommentsBaseActivity implements ListenerHub.AlertListener {

	/**
	 * Chooses the adapter notification by media type. Image and audio comments redraw the whole
	 * list. A text comment gets a removal and then a change at the same position, so the row that
	 * moves into that slot is rebound. Any other kind gets no notification.
	 */
	private static void refreshCommentItem(final PostEntry entry, final RecyclerView commentsList, final int position) {
		if(entry.mediaType == MessageKind.Image) {
			commentsList.getAdapter().notifyDataSetChanged();
		}
		else if(entry.mediaType == MessageKind.Text) {
			commentsList.getAdapter().notifyItemRemoved(position);
			commentsList.getAdapter().notifyItemChanged(position);
		}
		else if(entry.mediaType == MessageKind.Audio) {
			commentsList.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Alerts for other posts are ignored. Rebuilding the options menu refreshes the lock and
	 * subscribe items. Dropping the cached comments when commentUpdate is true makes the next
	 * getCommentsIfFresh return null, so the comments are fetched again.
	 */
	private void onPostUpdated(String pid, Boolean commentUpdate) {
		if(pid.equals(postId)) {
			invalidateOptionsMenu();
			if(commentUpdate) {
				DataStore.getInstance().clearComments(postId);
			}
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this screen in
	 * the task instead of stacking a second copy.
	 */
	public static Intent createIntent(Context context, String pid, boolean scrollToEnd) {
		Intent intent = new Intent(context, TipsCommentsActivity.class);
		intent.putExtra("pid", pid);
		intent.putExtra("scrollToBottom", scrollToEnd);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	@Override
	protected void sendImage(Bitmap image, String compPid) {
		super.uploadImageComment(image, compPid, ScreenType.ParadiseTips, DataStore.getInstance());
	}

	@Override
	protected void sendAudio(byte[] audio, int duration, String compPid) {
		// Empty or null recordings are dropped. The commentUploading flag stops a second upload
		// from starting while one is still running.
		if(audio == null || audio.length == 0) return;
		if(commentUploading) return;
		commentUploading = true;

		long tstamp = ChatText.nowMillis();
		// The local message id joins the user id, the audio type marker and the millisecond
		// timestamp, so two recordings by the same user differ only by their time.
		String lmid = ContactCache.getInstance().getCurrentUserId() + MediaCache2.getTypeMarker(MessageKind.Audio) + tstamp;
		MediaMessage msg = new MediaMessage(lmid, audio, ContactCache.getInstance().getCurrentUserId(), tstamp, duration);
		uploadAudioComment(msg, compPid, ScreenType.ParadiseTips, DataStore.getInstance());
	}

	@Override
	protected void pinComment(final int index) {
        final RecyclerView commentsList = findViewById(R.id.commentsList);
        final CommentAdapter adapter = (CommentAdapter) commentsList.getAdapter();
        // Item indexes sit one below row positions, so row 3 reads item 2. The notify calls in the
        // callback use the row position, index.
        final PostEntry entry = adapter.getItem(index - 1);
		progressDialog.show(getSupportFragmentManager(), toString());
		// The same request class is used by lockPost, with the two flags swapped and no comment
		// id.
		LikeTip likeComment = new LikeTip(postId, entry.subject, true, false);
		likeComment.setListener(new LikeTip.Callback() {
			@Override
			public void onSuccess() {
				progressDialog.dismiss();
				final RecyclerView commentsList = findViewById(R.id.commentsList);
				// Same media-type branching as refreshCommentItem, except that a text comment only
				// gets a change notification, because pinning leaves it in place.
				if(entry.mediaType == MessageKind.Image) {
					commentsList.getAdapter().notifyDataSetChanged();
				}
				else if(entry.mediaType == MessageKind.Text) {
					commentsList.getAdapter().notifyItemChanged(index);
				}
				else if(entry.mediaType == MessageKind.Audio) {
					commentsList.getAdapter().notifyDataSetChanged();
				}
			}

			@Override
			public void onError(String error) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
			}
		});
		likeComment.send();
	}

	@Override
	protected void reportComment(final int index) {
        final RecyclerView commentsList = findViewById(R.id.commentsList);
        final CommentAdapter adapter = (CommentAdapter) commentsList.getAdapter();
		Message comment = adapter.getItem(index - 1);
		progressDialog.show(getSupportFragmentManager(), toString());
		// The report sends the comment's id and body, with a fixed "n/a" as the fourth argument.
		ReportTip reportComment = new ReportTip(postId, comment.subject, comment.body, "n/a");
		reportComment.setListener(new ReportTip.Callback() {
			@Override
			public void onSuccess() {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), "Comment Reported", Toast.LENGTH_SHORT);
			}

			@Override
			public void onError(String error) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_LONG);
			}
		});
		reportComment.send();
	}

	@Override
	protected void flagComment(final int index) {
        final RecyclerView commentsList = (RecyclerView) findViewById(R.id.commentsList);
        final CommentAdapter adapter = (CommentAdapter) commentsList.getAdapter();
        final PostEntry entry = adapter.getItem(index-1);
		// The dialog receives the post and comment ids as arguments. Its listener refreshes the
		// row that was captured when the dialog opened.
		AdminFlagTipsDialog dialog = new AdminFlagTipsDialog();
		Bundle args = new Bundle();
		args.putString("pid", postId);
		args.putString("cid", entry.subject);
		dialog.setArguments(args);
		dialog.setListener(() -> refreshCommentItem(entry, commentsList, index));
		dialog.show(getSupportFragmentManager(), "AdminFlagTipsDialog");
	}

	@Override
	protected void deleteComment(final int index) {
        final RecyclerView commentsList = (RecyclerView) findViewById(R.id.commentsList);
        final CommentAdapter adapter = (CommentAdapter) commentsList.getAdapter();
        final PostEntry entry = adapter.getItem(index - 1);
		// The progress dialog stays up until the delete task reports success or failure, and both
		// callbacks dismiss it.
		progressDialog.show(getSupportFragmentManager(), toString());
		DeleteParadiseTipTask task = new DeleteParadiseTipTask(postId, entry.subject);
		task.setCallback(new DeleteParadiseTipTask.DeleteParadiseTipCallback() {
			@Override
			public void onDeleted() {
				progressDialog.dismiss();
				final RecyclerView commentsList = findViewById(R.id.commentsList);
				if(entry.mediaType == MessageKind.Image) {
					commentsList.getAdapter().notifyDataSetChanged();
				}
				else if(entry.mediaType == MessageKind.Text) {
					commentsList.getAdapter().notifyItemRemoved(index);
					commentsList.getAdapter().notifyItemChanged(index);
				}
				else if(entry.mediaType == MessageKind.Audio) {
					commentsList.getAdapter().notifyDataSetChanged();
				}
			}
			@Override
			public void onError(String error) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
			}
		});
		task.send();
	}

	/**
	 * getCommentsIfFresh returns null when there is no usable cached list. In that case the
	 * comments are fetched starting at offset 0, and updateEmptyView runs even when the fetch
	 * fails.
	 */
	protected void loadComments() {
		ArrayList<PostEntry> comments = DataStore.getInstance().getCommentsIfFresh(postId);
		if(comments == null) {
			progressDialog.show(getSupportFragmentManager(), toString());
			ParadiseCommentsTask loadComments = new ParadiseCommentsTask(postId, 0);
			loadComments.setListener(new ParadiseCommentsTask.ParadiseCommentsListener() {
				@Override
				public void onError(String error) {
					progressDialog.dismiss();
					updateEmptyView();
					UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
				}
				@Override
				public void onComments(ArrayList<PostEntry> comments) {
					progressDialog.dismiss();
                    final RecyclerView commentsList = findViewById(R.id.commentsList);
					((CommentAdapter) commentsList.getAdapter()).setComments(comments);
					updateEmptyView();
					// The scroll target is comments.size() rather than size minus one because of
					// the one-row offset. With 5 comments the rows run from 0 to 5, and row 5
					// holds the last comment.
					if(scrollToBottom && comments.size() > 0) {
						commentsList.scrollToPosition(comments.size());
					}
				}
			});
			loadComments.send();
		}
		else {
            final RecyclerView commentsList = findViewById(R.id.commentsList);
			((CommentAdapter)commentsList.getAdapter()).setComments(comments);
			updateEmptyView();
			if(scrollToBottom && comments.size() > 0) {
				commentsList.scrollToPosition(comments.size());
			}
		}
	}

	@Override
	public void showAlert(String pid) {
		onCommentsUpdated(pid);
	}

	@Override
	public void showAlertFlag(String pid, Boolean commentUpdate) {
		// The menu and cache work is posted to the main thread, so this alert may arrive on any
		// thread.
		runOnUiThread(() -> onPostUpdated(pid, commentUpdate));
	}

	/**
	 * Sends the lock request for the whole post, with no comment id. On success it rebuilds the
	 * menu and passes the updated DataStore post to applyPostState, ignoring that method's return
	 * value.
	 */
	protected void lockPost() {
		progressDialog.show(getSupportFragmentManager(), toString());
		LikeTip likeComment = new LikeTip(postId, null, false, true);
		likeComment.setListener(new LikeTip.Callback() {
			@Override
			public void onSuccess() {
				progressDialog.dismiss();
				invalidateOptionsMenu();
				TipsPost post = DataStore.getInstance().getPost(postId);
				applyPostState(post);
			}
			@Override
			public void onError(String error) {
				progressDialog.dismiss();
				UiUtils.showToast(TipsCommentsActivity.this, error, Toast.LENGTH_SHORT);
			}
		});
		likeComment.send();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// postId is read only after super.onCreate. When applyPostState returns true, setup stops
		// before any field of the post is used.
		TipsPost post = DataStore.getInstance().getPost(postId);
		if(applyPostState(post)) {
			return;
		}

		// Restores the draft that onDestroy saved into post.editor.
		inputText.setText(post.editor);

		final RecyclerView commentsList = (RecyclerView) findViewById(R.id.commentsList);
		commentsList.setLayoutManager(new LinearLayoutManager(this));
		// The adapter starts empty and gets its list below. post.summary is the same value that
		// onCreateOptionsMenu compares with the current user id.
		commentsList.setAdapter(new CommentAdapter(TipsCommentsActivity.this, postId, new ArrayList<>(), post.summary));
		registerForContextMenu(commentsList);

		// After a rotation the stored comments are reused directly, with no freshness check and no
		// network call.
		if(rotated) {
			ArrayList<PostEntry> comments = DataStore.getInstance().getComments(postId);
			((CommentAdapter)commentsList.getAdapter()).setComments(comments);
			updateEmptyView();
			if(scrollToBottom && comments.size() > 0) {
				commentsList.scrollToPosition(comments.size());
			}
		}
		else {
			loadComments();
		}

		// Registered last and cleared in onDestroy, so alerts reach only a screen that has
		// finished setting up.
		ListenerHub.setAlertListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_social_comments, menu);
		menu.findItem(R.id.menu_unsub).setVisible(false);

		// Only the owner may lock the post
		Message post = DataStore.getInstance().getPost(postId);
		// The lock item is shown only when the post's summary equals the current user id. Its
		// title switches between lock and unlock according to isLocked.
		if(post != null && post.summary.equals(ContactCache.getInstance().getCurrentUserId())) {
			menu.findItem(R.id.menu_lockpost).setVisible(true);
			if(post.isLocked()) {
				menu.findItem(R.id.menu_lockpost).setTitle(R.string.menuunlockpost);
			}
			else {
				menu.findItem(R.id.menu_lockpost).setTitle(R.string.menulockpost);
			}
		}
		else {
			menu.findItem(R.id.menu_lockpost).setVisible(false);
		}
		// Subscribe and unsubscribe are mutually exclusive and follow the post's subbed flag.
		ActionMeta pad = DataStore.getInstance().getActionMeta(postId);
		menu.findItem(R.id.menu_sub).setVisible(!pad.subbed);
		menu.findItem(R.id.menu_unsub).setVisible(pad.subbed);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
    protected void onDestroy() {
		// Unregistered first so that no alert reaches the activity while it is being torn down.
		ListenerHub.clearAlertListener(this);

		// Save draft comment and ensure marked as read if post not deleted
		TipsPost post = DataStore.getInstance().getPost(postId);
		if(post != null && inputText != null) {
			post.editor = inputText.getText().toString();
			// An edited post is marked as read here: the flag is cleared, the post is marked
			// unsaved, its id is removed from the stored new-comments map and the listener hub is
			// told to refresh.
			if(post.edited) {
				post.edited = false;
				DataStore.getInstance().setPostSaved(post.postId, false);
				JSONObject newMessageMap = UserPrefs.getInstance().getNewParadiseCommentsDict();
				newMessageMap.remove(post.postId);
				UserPrefs.getInstance().setNewParadiseCommentsDict(newMessageMap);
				ListenerHub.noticeReset();
				ListenerHub.sessionRun();
			}
		}

		super.onDestroy();
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == R.id.menu_sub) {
			Analytics.subscribe(postId, postId, Tab.Tips);
			UiUtils.showToast(getApplicationContext(), "Subscribed to post", Toast.LENGTH_SHORT);
			return true;
		}
		else if(id == R.id.menu_unsub) {
			Analytics.unsubscribe(postId, postId, Tab.Tips);
			UiUtils.showToast(getApplicationContext(), "Unsubscribed from post", Toast.LENGTH_SHORT);
			return true;
		}
		else if(id == R.id.menu_lockpost) {
			lockPost();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Cancels the notification whose id is the hash of the TipsComment activity type name; the
		// same id must be used wherever that notification is posted.
		super.onResume();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ActivityType.TipsComment.toString().hashCode());
	}

	@Override
	protected void sendComment(final String compPid, final MessageKind kind, final Bitmap image, final MediaMessage audio) {
		// commentUploading blocks overlapping uploads and is reset in both callbacks below.
		if(commentUploading) return;
		commentUploading = true;
		progressDialog.show(getSupportFragmentManager(), toString());
		AddTipCommentTask uploadComment = new AddTipCommentTask(postId, compPid, kind);
		uploadComment.setCallback(new AddTipCommentTask.AddTipCommentCallback() {
			@Override
			public void onError(String error) {
				commentUploading = false;
				progressDialog.dismiss();
				// Only this exact connection-failure message offers a retry for image or audio
				// comments. The second piece returned by ChatText.splitAtSign(compPid) is used as
				// the media id for the retry. Any other error just shows a toast.
				if (kind == MessageKind.Image && error.equals("Connection failure, please ensure internet connection is active.")) {
					String[] parts = ChatText.splitAtSign(compPid);
					String mediaPid = parts[1];
					showImageUploadRetry(image, mediaPid);
				} else if (kind == MessageKind.Audio && error.equals("Connection failure, please ensure internet connection is active.")) {
					String[] parts = ChatText.splitAtSign(compPid);
					String mediaPid = parts[1];
					showAudioUploadRetry(audio, mediaPid, ScreenType.ParadiseTips, DataStore.getInstance());
				} else {
					UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
				}
			}
			@Override
			public void onAdded(PostEntry entry) {
				// On success the input is cleared and the comments reload. Auto-subscribe follows
				// the user preference. If the post has disappeared from DataStore in the meantime,
				// the main screen is opened and this one closes.
				commentUploading = false;
				progressDialog.dismiss();
				((EditText) findViewById(R.id.inputText)).setText("");
				onCommentsUpdated(postId);
				if(UserPrefs.getInstance().cache.isEnableAutoSubscribe()) {
					Analytics.subscribe(postId, postId, Tab.Tips);
				}
				// The post may have been removed meanwhile; fall back to the main screen
				if(DataStore.getInstance().getPost(postId) == null) {
					Intent intent = MainActivity.createLaunchIntent(TipsCommentsActivity.this);
					startActivity(intent);
					finish();
				}
				else {
					ListenerHub.noticeReset();
				}
			}
		});
		uploadComment.send();
	}
}
