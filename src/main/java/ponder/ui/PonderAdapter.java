/*
 * A RecyclerView adapter that draws ponder posts with vote buttons, a score, ask and answer
 * counts, a category icon, a pin marker and a per-row "more" menu. Binding reads the current user
 * and special-user status from ContactCache and shared row content from PonderCache. Each
 * PonderViewHolder finds its post by getAdapterPosition() when clicked, then starts vote, delete,
 * edit or report network tasks; their callbacks rebind or remove rows. One voicePlayer field,
 * shared by all rows, tracks the audio player last loaded so that only one row's player stays
 * active.
 */
package ponder.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.PonderCache;
import app.cache.UiUtils;

import app.data.MediaMessage;
import app.data.Message;
import app.data.Post;
import app.data.PonderPost;
import app.data.UserProfile;

import app.model.MessageType;
import app.model.ScreenType;
import app.model.UserRelation;
import app.model.VoteState;

import app.network.PonderDeleteTask;
import app.network.PonderEditTask;
import app.network.PonderReport;
import app.network.PonderVoteRequest;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.UIViewSocial.PostViewHolder;
import co.ralvovel.ralvovel.ui.UIViewSocial.SocialEditDialog;
import co.ralvovel.ralvovel.ui.paradise.ponders.comments.PonderCommentsActivity;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;

import app.messaging2.ProfileClickListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import me.jagar.chatvoiceplayerlibrary.VoicePlayerView;

public class PonderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Audio player of the row whose media was loaded most recently; togglePlayback releases it
	 * when another row's player takes over.
	 */
	private VoicePlayerView voicePlayer;
	/**
	 * The caller's list is kept by reference, so addFirst and removeItem change that same list.
	 */
	private ArrayList<PonderPost> items ;
	/**
	 * Both menu adapters are built once and shared by every row.
	 */
	private ArrayAdapter<String> otherMenuAdapter;
	private ArrayAdapter<String> selfMenuAdapter;

	public PonderAdapter(AppCompatActivity act, ArrayList<PonderPost> data){
		this.items = data ;
		initMenuAdapters(act);
	}

	/**
	 * For special users the self menu becomes the other-user menu, so their own posts show the
	 * same options as anyone else's.
	 */
	private void initMenuAdapters(AppCompatActivity act) {

		otherMenuAdapter = new ArrayAdapter<>(act, R.layout.support_simple_spinner_dropdown_item, act.getResources().getStringArray(R.array.social_more_other_menu));
		otherMenuAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);

		selfMenuAdapter = new ArrayAdapter<>(act, R.layout.support_simple_spinner_dropdown_item, act.getResources().getStringArray(R.array.social_more_self_menu));
		selfMenuAdapter.setDropDownViewResource(R.layout.item_support_spinner_dropdown);

		if (ContactCache.isSpecialUser())
			selfMenuAdapter = otherMenuAdapter;
	}

	/**
	 * INVISIBLE rather than GONE keeps the label's space, so the row layout doesn't shift. The
	 * postId tag is read later by confirmDelete, submitReport and onReport.
	 */
	private void bindMenu(PonderViewHolder holder, PonderPost post, boolean isAuthor) {

		if(isAuthor) {
			holder.moreMenu.setAdapter(selfMenuAdapter);
			holder.isMeLabel.setVisibility(View.VISIBLE);
		}
		else {
			holder.moreMenu.setAdapter(otherMenuAdapter);
			holder.isMeLabel.setVisibility(View.INVISIBLE);
		}

		holder.moreMenu.setTag(post.postId);
	}

	/**
	 * Returns null when position is at or past the end of the list; negative positions are not
	 * checked.
	 */
	public PonderPost getItem(int position) {
		return position < items.size() ? items.get(position) : null ;
	}

	/**
	 * Signals a single insertion so existing rows shift down without a full rebind.
	 */
	public void addFirst(PonderPost item) {
		items.add(0, item);
		notifyItemInserted(0);
	}

	/**
	 * Replaces the list reference and redraws every row, since old positions no longer apply.
	 */
	public void setItems(ArrayList<PonderPost> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	/**
	 * Lets the owner free the active audio player; nulling the field means the next togglePlayback
	 * won't release it again.
	 */
	public void releasePlayer() {
		if (voicePlayer != null) {
			voicePlayer.release();
			voicePlayer = null;
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		// Every row uses one layout, so viewType is ignored.
		View itemview = inflater.inflate(R.layout.item_paradise_ponder_post, parent, false);
		return new PonderViewHolder(itemview);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder genericHolder, int p) {

		final PonderViewHolder holder = (PonderViewHolder) genericHolder;
		PonderPost post = getItem(p);

		// The base holder binds the content shared with other social screens; the lines below add
		// the ponder-specific parts.
		holder.bindPost(holder.itemView.getContext(), post, ScreenType.Ponder, PonderCache.getInstance(),p);

		holder.categoryImage.setImageResource(ChatText.categoryIcon(post.category));

		// Adds a "+" only for positive scores: 5 shows "+5", -3 shows "-3", 0 shows "0".
		holder.voteCountView.setText(String.format(Locale.getDefault(), "%s%d", post.score2 > 0 ? "+" : "", post.score2));

		// Both branches set enabled state and tint because recycled views keep the previous post's
		// styling. After a vote, both buttons are disabled and only the chosen direction is pink.
		if (post.extraInfo == VoteState.NONE) {

			ColorStateList tintColor = ContextCompat.getColorStateList(genericHolder.itemView.getContext(), R.color.colorAccent);
			holder.voteUpButton.setEnabled(true);
			holder.voteDownButton.setEnabled(true);
			holder.voteUpButton.setImageTintList(tintColor);
			holder.voteDownButton.setImageTintList(tintColor);
		} else {

			ColorStateList lightgray = ContextCompat.getColorStateList(genericHolder.itemView.getContext(), R.color.colorAccentLight);
			ColorStateList pink = ContextCompat.getColorStateList(genericHolder.itemView.getContext(), R.color.pink);

			holder.voteUpButton.setEnabled(false);
			holder.voteDownButton.setEnabled(false);
			holder.voteUpButton.setImageTintList(post.extraInfo == VoteState.UP ? pink : lightgray);
			holder.voteDownButton.setImageTintList(post.extraInfo == VoteState.DOWN ? pink : lightgray);
		}

		// The ask text uses post.rank as its quantity. The answer text is added after two tabs
		// only when votes > 0: rank 3 and votes 0 give just the ask text.
		String askString = genericHolder.itemView.getResources().getQuantityString(R.plurals.askCount, post.rank, post.rank);
		String respString = "";
		if (post.votes > 0) {
			respString = holder.responseCountView.getResources().getQuantityString(R.plurals.answerCount,post.votes, post.votes);
			respString = "\t\t" + respString;
		}
		holder.responseCountView.setText(askString + respString);
		// The postId tags are read back by onResponseCountClicked and onViewNowClicked to open the
		// comments screen.
		holder.responseCountView.setTag(post.postId);
		holder.viewNowButton.setTag(post.postId);
		if (post.edited)
			holder.viewNowButton.setTextColor(holder.itemView.getContext().getColor(R.color.selectedCell));
		else
			holder.viewNowButton.setTextColor(holder.itemView.getContext().getColor(R.color.button));

		holder.pinIcon.setVisibility(post.isStarred() ? View.VISIBLE: View.INVISIBLE);
		// Compares with equals on post.summary (the author), so it must be non-null.
		bindMenu(holder, post, post.summary.equals(ContactCache.getInstance().getCurrentUserId()));
	}

	/**
	 * Click handlers look up the post in items by getAdapterPosition() when clicked, not the post given at bind
	 * time.
	 */
	private class PonderViewHolder extends PostViewHolder {

		private final  ImageButton voteUpButton;
		private final  ImageButton voteDownButton;
		private final  ImageView pinIcon;
		private final TextView isMeLabel;
		private final TextView responseCountView;
		private final TextView voteCountView;
		private final  ImageView categoryImage;
		private final Button viewNowButton;

		/**
		 * Vote buttons are tagged 1 and -1, and onVoteClicked uses the tag as both the direction
		 * and the value sent.
		 */
		public PonderViewHolder(View itemView) {
			super(itemView);

			categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
			isMeLabel = (TextView) itemView.findViewById(R.id.isMe);
			responseCountView = (TextView) itemView.findViewById(R.id.responseCount);
			viewNowButton = (Button) itemView.findViewById(R.id.viewNow);
			pinIcon  = (ImageView) itemView.findViewById(R.id.pin);
			voteUpButton = (ImageButton) itemView.findViewById(R.id.voteup);
			voteDownButton = (ImageButton) itemView.findViewById(R.id.votedown);
			voteCountView = (TextView) itemView.findViewById(R.id.votecount);

			voteUpButton.setTag(1);
			voteUpButton.setOnClickListener(this::onVoteClicked);
			voteDownButton.setTag(-1);
			voteDownButton.setOnClickListener(this::onVoteClicked);

			// For special users, a single tap on the category image messages the author, and a
			// double tap opens the author's profile in AddReport mode.
			if (ContactCache.isSpecialUser())
				categoryImage.setOnClickListener(new ProfileClickListener() {

					@Override
					public void onSingleClick() {
						messageUser();
					}

					@Override
					public void onDoubleClick() {

						int p = getAdapterPosition();
						Message post = PonderAdapter.this.items.get(p);
						// Makes sure the author's id is in the contacts map before the profile
						// opens. If it is missing, it adds a PonderUser entry with the literal
						// name "name".
						if(!ContactCache.getInstance().getContacts().containsKey(post.summary))
							ContactCache.getInstance().addContact(new UserProfile("name", post.summary, UserRelation.PonderUser));

						Intent intent = ProfileActivity.createIntent(itemView.getContext(), ProfileActivity.ProfileMode.AddReport, post.summary);
						itemView.getContext().startActivity(intent);
					}
				});
			else
				categoryImage.setOnClickListener(this::onPostTextClicked);

			bindClickListeners();
		}

		/**
		 * The guid comes from the clicked view's tag, but the edited flag comes from the post at
		 * the holder's current position.
		 */
		private void openComments(String guid) {

			int p = getAdapterPosition();
			Post post = PonderAdapter.this.items.get(p);
			Intent intent = PonderCommentsActivity.getStartIntent(itemView.getContext(), guid, post.edited);
			itemView.getContext().startActivity(intent);
		}

		/**
		 * Runs from the delete dialog's positive button. The postId comes from the menu tag set in
		 * bindMenu. The progress dialog is finished on both outcomes; only success closes the
		 * dialog and removes the row.
		 */
		private void confirmDelete(DialogInterface dialog, int which) {

			DelayedProgressDialog progress = new DelayedProgressDialog();
			progress.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), toString());

			PonderDeleteTask deleteTask = new PonderDeleteTask((String) moreMenu.getTag(), null);
			deleteTask.setListener(new PonderDeleteTask.PonderDeleteListener() {
				@Override
				public void onSuccess() {

					progress.finishProgress();
					dialog.dismiss();
					removeItem();
				}

				@Override
				public void onError(String error) {

					progress.finishProgress();
					UiUtils.showToast(itemView.getContext(), error, Toast.LENGTH_SHORT);
				}
			});

			deleteTask.send();
		}

		/**
		 * Reloads only when the globally loaded media id differs from this message. For example,
		 * if row A is loaded and row B is tapped, A's player is released and B's source is set
		 * before toggling. Tapping A again while it is loaded just toggles it (pause or resume).
		 */
		private void togglePlayback(MediaMessage msg, View view) {

			if (!VoicePlayerView.getLoadedMediaID().equals(msg.label)) {

				if (voicePlayer != null && voicePlayer != this.audioPlayer)
					voicePlayer.release();

				audioPlayer.setSource(msg.toMediaDataSource(), msg.getBytes());
				voicePlayer = this.audioPlayer;
			}

			audioPlayer.togglePlay();
		}

		private void onViewNowClicked(View view) {
			openComments((String)view.getTag());
		}

		private void onResponseCountClicked(View view) {
			openComments((String)view.getTag());
		}

		private void messageUser() {

			int p = getAdapterPosition();
			PonderPost post = PonderAdapter.this.items.get(p);
			showProfileDialog(post, MessageType.PonderMessage, UserRelation.PonderUser );
		}

		private void bindClickListeners() {

			viewNowButton.setOnClickListener(this::onViewNowClicked);
			responseCountView.setOnClickListener(this::onResponseCountClicked);
		}

		/**
		 * Uses the position at call time, so a row that has moved since binding still removes the
		 * right entry. The holder must still be bound, because NO_POSITION (-1) would make remove
		 * throw.
		 */
		private void removeItem() {

			int p = getAdapterPosition();
			PonderAdapter.this.items.remove(p);
			PonderAdapter.this.notifyItemRemoved(p);
		}

		private void onVoteClicked(View view) {

			// Check if user can downvote ponders.
			if (ContactCache.getInstance().getCurrentContact().point < 250 && (int) view.getTag() < 0) {
				String title = "Not Yet Available";
				String message = "Down-voting in Ponders is currently reserved for elevated users. Please increase your Points and try again later.";
				UiUtils.showInfoDialog(view.getContext(), title, message);
				return;
			}

			// Both buttons are disabled and tinted before the request is sent. On error only a
			// toast is shown, so the buttons stay disabled until the row is rebound.
			voteUpButton.setEnabled(false);
			voteDownButton.setEnabled(false);
			ColorStateList pink = ContextCompat.getColorStateList(itemView.getContext(), R.color.pink);
			ColorStateList lightgray = ContextCompat.getColorStateList(itemView.getContext(), R.color.colorAccentLight);
			voteUpButton.setImageTintList((int) view.getTag() > 0 ? pink : lightgray);
			// Tag 1 makes up pink and down gray; tag -1 makes up gray and down pink.
			voteDownButton.setImageTintList((int) view.getTag() >= 0 ? lightgray : pink);

			int p = getAdapterPosition();
			PonderPost message = PonderAdapter.this.items.get(p);
			PonderVoteRequest shoutVoteRequest = new PonderVoteRequest(message.postId, null, (Integer) view.getTag());
			shoutVoteRequest.setListener(new PonderVoteRequest.PonderVoteListener() {

				@Override
				public void onSuccess() {
					// On success the row is rebound, so onBindViewHolder redraws the buttons from
					// the post's extraInfo.
					getOuter().notifyItemChanged(getAdapterPosition());
				}

				@Override
				public void onError(String error) {
					UiUtils.showToast(itemView.getContext(), error, Toast.LENGTH_SHORT);
				}
			});

			shoutVoteRequest.send();
		}

		private void onPostTextClicked(View view) {
			messageUser();
		}

		// Called by the report dialog.
		protected void submitReport(String reason) {

			// Reports the post whose id is on the menu tag. Success shows a "Post Reported" toast;
			// an error shows a long toast with the message.
			DelayedProgressDialog progress = new DelayedProgressDialog();
			progress.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), toString());

			PonderReport reportTask = new PonderReport((String)moreMenu.getTag(), null, reason);
			reportTask.setListener(new PonderReport.ReportListener() {

				@Override
				public void onSuccess() {
					progress.finishProgress();
					UiUtils.showToast(itemView.getContext(), "Post Reported", Toast.LENGTH_SHORT);
				}

				@Override
				public void onError(String error) {
					progress.finishProgress();
					UiUtils.showToast(itemView.getContext(), error, Toast.LENGTH_LONG);
				}
			});
			reportTask.send();
		}

		/**
		 * A confirmation step before deleting; the Cancel button has no listener and just closes
		 * the dialog.
		 */
		@Override
		protected void onDelete() {
			AlertDialog deleteDialog = new AlertDialog.Builder(itemView.getContext()).create();
			deleteDialog.setTitle("Delete Post");
			deleteDialog.setMessage("Permanently delete this post?");
			deleteDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", this::confirmDelete);
			deleteDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener)null);
			deleteDialog.show();
		}

		@Override
		protected void onEdit() {

			PonderPost post = PonderAdapter.this.items.get(getAdapterPosition());
			// 86400000 ms is 24 × 60 × 60 × 1000. A post 25 hours old has a timestamp below this
			// cutoff and can't be edited.
			long oneDayAgo = ChatText.nowMillis() - 86400000;
			if (post.timestamp < oneDayAgo)
				UiUtils.showInfoDialog(itemView.getContext(), "Not Available", "Posts older than 24 hours cannot be edited.");
			else {

				// Cancelling by tapping outside is disabled. This holder is the listener, so an
				// edit is submitted through onSubmit with the pid passed here.
				SocialEditDialog socialEditDialog = new SocialEditDialog();
				Bundle args = new Bundle();
				args.putString("pid", post.postId);
				args.putString("text", post.body);
				args.putInt("type", post.mediaType.ordinal());
				args.putInt("maxLength", itemView.getContext().getResources().getInteger(R.integer.maxPonderLength));
				socialEditDialog.setArguments(args);
				socialEditDialog.setCancelable(false);
				socialEditDialog.setListener(this);
				socialEditDialog.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), "Social Edit");
			}
		}

		@Override
		protected void retryDownload(int p) {
			// Rebinds only row p so its download is attempted again.
			PonderAdapter.this.notifyItemChanged(p);
		}

		@Override
		protected void updateTextLayout() {

			// Links are added only when getAdapterPosition() is a valid index into items.
			if (getAdapterPosition() < PonderAdapter.this.items.size() && getAdapterPosition() >= 0) {
				Pattern ponderPattern = Pattern.compile("[#]+[A-Za-z0-9-_]+\\b");
				Linkify.addLinks(postText, ponderPattern, "content://co.ralvovel.ralvovel.ui.paradise.ponders.search/");
			}
		}

		@Override
		public void onSubmit(String pid, String editedPostText) {

			// The progress dialog is tagged with the holder's toString(), which separates
			// concurrent edits from different rows.
			DelayedProgressDialog progress = new DelayedProgressDialog();
			progress.show(((AppCompatActivity) itemView.getContext()).getSupportFragmentManager(), toString());

			PonderEditTask editTask = new PonderEditTask(pid, editedPostText);
			editTask.setListener(new PonderEditTask.PonderEditListener() {
				@Override
				public void onSuccess() {
					progress.finishProgress();
					// Only rebinds the row at getAdapterPosition(). On failure just a toast is shown.
					getOuter().notifyItemChanged(getAdapterPosition());
				}

				@Override
				public void onError(String error) {
					progress.finishProgress();
					UiUtils.showToast(itemView.getContext(), error, Toast.LENGTH_SHORT);
				}
			});
			editTask.send();
		}

		@Override
		protected void onReport() {

			// Special users get the admin flag dialog, which is passed only "pid", and the row is
			// removed once the flag succeeds. Other users get the report dialog, whose chosen
			// reason goes to submitReport.
			if (ContactCache.isSpecialUser()) {
				AdminFlagPonderDialog dialog = new AdminFlagPonderDialog();

				Bundle args = new Bundle();
				args.putString("pid", (String) moreMenu.getTag());
				dialog.setArguments(args);
				dialog.setListener(() -> this.removeItem());
				dialog.show(((AppCompatActivity)itemView.getContext()).getSupportFragmentManager(), "AdminFlagPonderDialog");
			} else {
				ReportPonderDialog dialog = new ReportPonderDialog();
				dialog.setReportCallback(this::submitReport);

				dialog.show(((AppCompatActivity)itemView.getContext()).getSupportFragmentManager(), "ReportPonderDialog");
			}
		}

		@Override
		protected void showMedia(MediaMessage msg) {
			// Play clicks go through togglePlayback, so starting this row's audio releases any
			// other row's player.
			audioPlayer.setMedia(msg.label, msg.kind);
			audioPlayer.setPlayListener(v -> togglePlayback(msg, v));
		}

		@Override
		protected void onShare() {

			// Shares the post at the current position rather than the one captured when the row
			// was bound.
			PonderPost toShare = PonderAdapter.this.items.get(getAdapterPosition());
			super.sharePost(itemView.getContext(), toShare, R.drawable.notification_ponder);
		}

		@Override
		protected void refreshItem() {
			// Redraws every row, not just this one.
			PonderAdapter.this.notifyDataSetChanged();
		}

		final PonderAdapter getOuter() {
			return PonderAdapter.this ;
		}
	}
}
