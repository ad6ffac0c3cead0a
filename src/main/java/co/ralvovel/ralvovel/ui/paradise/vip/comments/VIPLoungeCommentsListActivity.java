/*
 * Opened with a post id and topic id in the extras, it looks the post up in SectionCache and falls
 * back to the VIP posts list when the post is not cached. Comments come from a CommentsViewModel
 * observed through LiveData. Adds, deletes, reports and pinning each run a forum task whose
 * listener closes the shared progress dialog. Image comments take two steps: PhotoUploadTask
 * uploads the bitmap, then postComment sends "id@caption" as an Image comment. The isPosting flag
 * guards both steps, and each callback clears it before the next step can begin.
 */
package co.ralvovel.ralvovel.ui.paradise.vip.comments;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.MediaCache2;
import app.cache.SectionCache;
import app.cache.UiUtils;
import app.data.Comment;
import app.data.Post2;
import app.forum.AdminVipForumTask;
import app.forum.PhotoUploadTask;
import app.forum.VipForumAddCommentTask;
import app.forum.VipForumDeleteTask;
import app.forum.VipForumReportTask;
import app.model.MessageKind;
import app.model.ScreenType;
import app.ui.dialog.ConvoActivityBase;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.vip.posts.VIPLoungePostsListActivity;

import forum.CommentAdapter;
import forum.CommentsViewModel;

import java.util.ArrayList;

/**
 * Comments screen for one VIP lounge post: the post on top, its comments below, and input for text
 * or image comments. Audio input is not offered; audio and sticker sends do nothing.
 */
public class VIPLoungeCommentsListActivity extends ConvoActivityBase {

	private String postId;
	private String topicId;
	/**
	 * True while an upload or a comment send is in flight. sendImage and postComment return at
	 * once while it is set.
	 */
	private boolean isPosting;
	private EditText commentInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vipforum_comments);

		isPosting = false;

		Intent intent = getIntent();
		postId = intent.getStringExtra("pid");
		topicId = intent.getStringExtra("topicID");
		// Saved state takes precedence over the intent extras, and each key falls back to its
		// extra when missing.
		if (savedInstanceState != null) {
			postId = savedInstanceState.getString("pid", postId);
			topicId = savedInstanceState.getString("topicID", topicId);
		}

		// The post must already be in SectionCache. Without it nothing else in onCreate runs and
		// the user is sent to the posts list.
		Post2 post = SectionCache.getInstance().getSection(postId);
		if (post == null) {
			openPostsList();
			return;
		}

		((TextView) findViewById(R.id.title)).setText(post.displayName);

		// Original comment
		RecyclerView ogCommentView = findViewById(R.id.ogComment);
		ogCommentView.setLayoutManager(new LinearLayoutManager(this));
		// Post2 is itself a Comment, so the post is shown as a one-item list in its own
		// RecyclerView above the comments.
		ArrayList<Comment> comment = new ArrayList<>();
		comment.add(post);
		ogCommentView.setAdapter(new CommentAdapter(this, comment, post, true));

		// Comments
		RecyclerView commentsView = findViewById(R.id.commentsList);
		commentsView.setLayoutManager(new LinearLayoutManager(this));
		// Starts empty and is filled later by loadComments or refreshCommentsAdapter. Registering
		// for the context menu lets onContextItemSelected act on a single comment.
		commentsView.setAdapter(new CommentAdapter(this, new ArrayList<>(), post));
		registerForContextMenu(commentsView);

		setGiftsEnabled(false);
		setupStickerPanel();

		commentInput = findViewById(R.id.inputText);
		// The input begins holding the post's description text.
		commentInput.setText(post.description);

		// Uses the ViewModel's cached comments rather than forcing a reload.
		loadComments(false);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Both ids are saved so a recreated activity reads them back in onCreate.
		savedInstanceState.putString("pid", postId);
		savedInstanceState.putString("topicID", topicId);
		super.onSaveInstanceState(savedInstanceState);
	}

	private void openPostsList() {
		// Finishing after starting the list means Back does not return to this screen.
		startActivity(VIPLoungePostsListActivity.createIntent(this, "vip"));
		finish();
	}

	private void loadComments(boolean forceReload) {
		progressDialog.show(getSupportFragmentManager(), toString());
		CommentsViewModel v = ViewModelProviders.of(this).get(CommentsViewModel.class);
		LiveData<ArrayList<Comment>> cmts;
		// A forced reload empties the adapter first, so stale rows disappear while the new list
		// loads.
		if (forceReload) {
			((CommentAdapter) ((RecyclerView) findViewById(R.id.commentsList)).getAdapter()).setItems(new ArrayList<>());
			cmts = v.reload(postId);
		} else {
			cmts = v.getComments(postId);
		}

		// When cmts.hasObservers() is true no observer is added, so the progress dialog must be closed here
		// instead.
		if (!cmts.hasObservers()) {
			cmts.observe(this, commentsObserver());
		} else {
			progressDialog.dismiss();
		}
	}

	/**
	 * When the list is empty, the adapter is replaced by one over the cached post's children.
	 * Otherwise the last row is announced as inserted and scrolled to, which relies on the new
	 * comment already being at the end of the adapter's list.
	 */
	private void refreshCommentsAdapter() {
		RecyclerView h = findViewById(R.id.commentsList);
		if (h.getAdapter().getItemCount() == 0) {
			Post2 p = SectionCache.getInstance().getSection(postId);
			if (p != null) {
				h.setAdapter(new CommentAdapter(this, p.children, p));
			}
		} else {
			h.getAdapter().notifyItemInserted(h.getAdapter().getItemCount() - 1);
			h.smoothScrollToPosition(h.getAdapter().getItemCount() - 1);
		}
	}

	private Observer<ArrayList<Comment>> commentsObserver() {
		return this::onCommentsLoaded;
	}

	private void onCommentsLoaded(ArrayList<Comment> items) {
		progressDialog.dismiss();
		CommentsViewModel v = ViewModelProviders.of(this).get(CommentsViewModel.class);
		// A null list or a non-null cursor counts as an error: cursor is shown as a toast and then
		// cleared, so the same message is not shown again on the next delivery.
		if (items == null || v.cursor != null) {
			UiUtils.showToast(this, v.cursor, Toast.LENGTH_SHORT);
			v.cursor = null;
			return;
		}

		RecyclerView h = ((RecyclerView) findViewById(R.id.commentsList));
		((CommentAdapter) h.getAdapter()).setItems(items);
	}

	@Override
	public boolean onContextItemSelected(@NonNull MenuItem item) {
		// The row position is read from the item's group id, so the context menu must be built
		// with that id set.
		int pos = item.getGroupId();
		RecyclerView h = findViewById(R.id.commentsList);
		Comment c = ((CommentAdapter) h.getAdapter()).getItem(pos);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder.create();

		// Items are matched by their title text, so the titles must be exactly Copy, Delete or
		// Report. Any other title does nothing yet still returns true.
		switch (item.getTitle().toString()) {
			case "Copy":
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Copied Message", c.content);
				clipboard.setPrimaryClip(clip);
				UiUtils.showToast(getApplicationContext(), "Copied", Toast.LENGTH_SHORT);
				break;
			case "Delete": {
				String commentId = c.id;
				alertDialog.setTitle("Delete Comment");
				alertDialog.setMessage("Permanently delete this comment?");
				alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Yes",
						(dialog, which) -> deleteComment(commentId, c, pos, dialog, which));
				alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
				alertDialog.show();
				break;
			}
			case "Report": {
				String commentId = c.id;
				alertDialog.setTitle("Report Comment");
				alertDialog.setMessage("Report inappropriate content?");
				alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Yes",
						(dialog, which) -> reportComment(commentId, dialog, which));
				alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
				alertDialog.show();
				break;
			}
		}
		return true;
	}

	/**
	 * The last two parameters come from the dialog button, and only the dialog is used, to close
	 * it after success.
	 */
	private void deleteComment(String commentId, Comment comment, int pos, DialogInterface commentOptions, int j) {
		progressDialog.show(getSupportFragmentManager(), toString());
		VipForumDeleteTask v = new VipForumDeleteTask(postId, commentId);
		v.setListener(new VipForumDeleteTask.Listener() {
			@Override
			public void onComplete() {
				progressDialog.dismiss();
				commentOptions.dismiss();
				RecyclerView h = findViewById(R.id.commentsList);
				// Text deletions update only the row at pos, while image and audio deletions
				// refresh the whole list. Other types get no refresh.
				if (comment.type == MessageKind.Image) {
					h.getAdapter().notifyDataSetChanged();
				} else if (comment.type == MessageKind.Text) {
					h.getAdapter().notifyItemRemoved(pos);
					h.getAdapter().notifyItemChanged(pos);
				} else if (comment.type == MessageKind.Audio) {
					h.getAdapter().notifyDataSetChanged();
				}
			}

			@Override
			public void onError(String message) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}
		});
		v.send();
	}

	private void reportComment(String commentId, DialogInterface commentOptions, int j) {
		progressDialog.show(getSupportFragmentManager(), toString());
		VipForumReportTask v = new VipForumReportTask(postId, commentId);
		// A successful report closes the progress and shows nothing.
		v.setListener(new VipForumReportTask.Listener() {
			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}

			@Override
			public void onError(String message) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}
		});
		v.send();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_vip_comments, menu);

		Comment post = SectionCache.getInstance().getSection(postId);
		// The post's author sees Delete but not Report, and everyone else sees Report but not
		// Delete.
		if (post != null && post.author.equals(ContactCache.getInstance().getCurrentUserId())) {
			menu.findItem(R.id.menu_report).setVisible(false);
		} else {
			menu.findItem(R.id.menu_delete).setVisible(false);
		}

		// Applied last so it overrides the author check: special users always see Pin and Delete
		// and never Report.
		if (ContactCache.isSpecialUser()) {
			menu.findItem(R.id.menu_togglepin).setVisible(true);
			menu.findItem(R.id.menu_delete).setVisible(true);
			menu.findItem(R.id.menu_report).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog = builder.create();

		int id = item.getItemId();
		if (id == R.id.menu_delete) {
			alertDialog.setTitle("Delete Post?");
			alertDialog.setMessage("Permanently delete this post?");
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Yes",
					(dialog, which) -> deletePost(dialog, which));
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
			alertDialog.show();
		} else if (id == R.id.menu_report) {
			alertDialog.setTitle("Report Post");
			alertDialog.setMessage("Report inappropriate content?");
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Yes",
					(dialog, which) -> reportPost(dialog, which));
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
			alertDialog.show();
		} else if (id == R.id.menu_togglepin) {
			progressDialog.show(getSupportFragmentManager(), toString());
			// No comment id is sent, so the request names only the post. Success shows Pinned.
			AdminVipForumTask v = new AdminVipForumTask(postId, null, 1);
			v.setListener(new AdminVipForumTask.Listener() {
				@Override
				public void onComplete() {
					progressDialog.dismiss();
					UiUtils.showToast(getApplicationContext(), "Pinned", Toast.LENGTH_SHORT);
				}

				@Override
				public void onError(String message) {
					progressDialog.dismiss();
					UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
				}
			});
			v.send();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void reportPost(DialogInterface commentOptions, int j) {
		progressDialog.show(getSupportFragmentManager(), toString());
		// Same task as reportComment, but with a null comment id, for the post itself.
		VipForumReportTask v = new VipForumReportTask(postId, null);
		v.setListener(new VipForumReportTask.Listener() {
			@Override
			public void onComplete() {
				progressDialog.dismiss();
			}

			@Override
			public void onError(String message) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}
		});
		v.send();
	}

	private void deletePost(DialogInterface commentOptions, int j) {
		progressDialog.show(getSupportFragmentManager(), toString());
		// Same task as deleteComment, but with a null comment id. On success the screen finishes.
		VipForumDeleteTask v = new VipForumDeleteTask(postId, null);
		v.setListener(new VipForumDeleteTask.Listener() {
			@Override
			public void onComplete() {
				progressDialog.dismiss();
				commentOptions.dismiss();
				UiUtils.showToast(getApplicationContext(), "Post Deleted", Toast.LENGTH_SHORT);
				finish();
			}

			@Override
			public void onError(String message) {
				progressDialog.dismiss();
				UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}

		});
		v.send();
	}

	@Override
	protected void sendAudio(byte[] data, int dur, String placementText) {
		// N/A
	}

	/**
	 * Attachments (the image path) are always allowed, while hasAudioEnabled turns audio off.
	 */
	@Override
	protected boolean canAttach() {
		return true;
	}

	@Override
	protected void sendSticker(String fname) {
		// N/A
	}

	@Override
	protected boolean hasAudioEnabled() {
		return false;
	}

	@Override
	protected void sendImage(Bitmap resizedBmp, final String placementText) {
		// A second image sent while one is uploading is dropped without notice.
		if (isPosting) {
			return;
		}
		isPosting = true;
		// The upload name joins the user id, the image type marker and the current time, the same
		// scheme the Tips composer uses for audio.
		final String uid = ContactCache.getInstance().getCurrentUserId() + MediaCache2.getTypeMarker(MessageKind.Image) + ChatText.nowMillis();

		progressDialog.show(getSupportFragmentManager(), toString());
		PhotoUploadTask v = new PhotoUploadTask(resizedBmp, uid, ScreenType.VIPForum);
		v.setListener(new PhotoUploadTask.Listener() {
			@Override
			public void onComplete() {
				// Cleared before postComment, which would otherwise return at once because
				// isPosting is still set.
				isPosting = false;
				progressDialog.dismiss();
				// The bitmap is stored in SectionCache under its upload name before the comment
				// naming it is posted.
				SectionCache.getInstance().saveBitmap(uid, resizedBmp);
				// Example: upload name u1M42 and caption hi become the comment text u1M42@hi.
				postComment(uid + "@" + placementText, MessageKind.Image, resizedBmp);
			}

			@Override
			public void onError(String message) {
				isPosting = false;
				progressDialog.dismiss();
				// Only the exact connection-failure text offers a retry dialog, and other errors
				// become a toast.
				if (message.equals("Connection failure, please ensure internet connection is active.")) {
					showUploadFailedDialog(resizedBmp, placementText);
				} else {
					UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
				}
			}
		});
		v.send();
	}

	private void showUploadFailedDialog(final Bitmap bitmap, final String caption) {
		// A dialog shown on a finishing activity can fail with a window token error, so the retry
		// prompt is skipped then.
		if (isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = builder.create();
		alertDialog.setTitle("Upload Failed");
		alertDialog.setMessage("Failed to reach server, try again?");
		alertDialog.setButton(Dialog.BUTTON_POSITIVE, "Yes",
				(DialogInterface dialog, int which) -> retryImageUpload(bitmap, caption, dialog, which));
		alertDialog.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
		alertDialog.show();
	}

	/**
	 * The delay argument is ignored, and the text goes straight to postComment.
	 */
	protected void postTextComment(String text, int delay) {
		postComment(text, MessageKind.Text, null);
	}

	@Override
	protected boolean sendMessage(final String placementText) {
		// Post comment
		if (placementText.length() != 0) {
			postTextComment(placementText, 0);
		}
		// Returns false whether or not text was sent.
		return false;
	}

	private void retryImageUpload(Bitmap resizedBmp, String caption, DialogInterface commentOptions, int j) {
		sendImage(resizedBmp, caption);
	}

	private void postComment(final String text, final MessageKind type, final Bitmap image) {
		if (isPosting) {
			return;
		}
		isPosting = true;
		progressDialog.show(getSupportFragmentManager(), toString());
		VipForumAddCommentTask v = new VipForumAddCommentTask(postId, text, type);
		v.setListener(new VipForumAddCommentTask.Listener() {
			@Override
			public void onCommentAdded(Comment comment) {
				isPosting = false;
				progressDialog.dismiss();
				// Only text comments clear the input field.
				if (type == MessageKind.Text) {
					((EditText) findViewById(R.id.inputText)).setText("");
				}
				// reloadComments refreshes on the UI thread. The cache is then checked again, and
				// a post that has gone missing sends the user to the posts list.
				reloadComments();
				if (SectionCache.getInstance().getSection(postId) == null) {
					openPostsList();
				}
			}

			@Override
			public void onError(String message) {
				isPosting = false;
				progressDialog.dismiss();
				// The bitmap was already uploaded by this point, yet a connection failure
				// re-offers the full upload. Splitting u1M42@hi at the sign recovers the caption
				// hi.
				if (type == MessageKind.Image && message.equals("Connection failure, please ensure internet connection is active.")) {
					String caption = ChatText.splitAtSign(text)[1];
					showUploadFailedDialog(image, caption);
					return;
				}
				UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
			}
		});
		v.send();
	}

	public void reloadComments() {
		// runOnUiThread runs the refresh at once when already on the UI thread, and otherwise
		// queues it there for the task callbacks.
		runOnUiThread(this::refreshCommentsAdapter);
	}

	/**
	 * topicID and pid are the same keys that onCreate and onSaveInstanceState read and write.
	 */
	public static Intent newIntent(Context context, String topicID, String postID) {
		Intent intent = new Intent(context, VIPLoungeCommentsListActivity.class);
		intent.putExtra("topicID", topicID);
		intent.putExtra("pid", postID);
		return intent;
	}

}
