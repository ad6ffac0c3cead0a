/*
 * Lists the conversations for one username, sent or pulled depending on the launching intent.
 * Tapping a row opens it in the conversation view, and a long press offers favorite, read or
 * unread, and delete actions. A long press stores that row's username in selectedKeys, and
 * onContextItemSelected acts on that key, so the menu must be built before an item is chosen. The
 * activity registers itself as ListenerHub's activity handler. When run is called it finishes once
 * the store holds no conversations of that kind for the username; otherwise it refreshes the list
 * on the UI thread.
 */
package co.ralvovel.ralvovel.ui.expanded_conversation_list;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;

import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.model.AnswerState;
import app.model.ConversationType;
import app.model.ReadState;

import app.data.Conversation;

import app.messaging2.BaseListAdapter;

import app.conversations.ExpandedConversationsAdapter;

import java.util.ArrayList;

public class ExpandedMultipleMessagesActivity extends RalvoVelBaseActivity implements ListenerHub.ActivityHandler {
	private String username;
	private boolean isSent;
	/**
	 * Keys from the last long press: onCreateContextMenu clears it and adds exactly one username,
	 * and a delete clears it again.
	 */
	private ArrayList<String> selectedKeys;

	/**
	 * The extras set here are read in onCreate, where a missing isSent falls back to false, so
	 * pulled conversations are shown.
	 */
	public static Intent createIntent(Context context, String username, boolean sent) {
		Intent intent = new Intent(context, ExpandedMultipleMessagesActivity.class);
		intent.putExtra("username", username);
		intent.putExtra("isSent", sent);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_messaging_base);
		
		username = getIntent().getStringExtra("username");
		isSent = getIntent().getBooleanExtra("isSent", false);
		selectedKeys = new ArrayList<>();

		ListView listView = findViewById(R.id.AllMessagesList);
		listView.setAdapter(new ExpandedConversationsAdapter(this, username, isSent));
		listView.setOnItemClickListener(createItemClickListener());
		listView.setDividerHeight(0);
		listView.setEmptyView(findViewById(R.id.emptyTextView));
		// Registering the list makes a long press call onCreateContextMenu, which fills
		// selectedKeys before any menu action runs.
		registerForContextMenu(listView);
		findViewById(R.id.swipeContainer).setEnabled(false);
		// This gives ListenerHub a way to call run; onDestroy sets the handler back to null.
		ListenerHub.setActivityHandler(this);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == R.id.AllMessagesList) {
			// With no key from a prior long press no action can apply, so the item is passed to
			// the base class.
			if (selectedKeys.isEmpty()) {
				return super.onContextItemSelected(item);
			}

			// Actions are matched on the exact titles built in onCreateContextMenu, so a title
			// changed there must be changed here too.
			switch (item.getTitle().toString()) {

				case "Delete":
					ListView listView = findViewById(R.id.AllMessagesList);
					if (selectedKeys.size() > 0) {
						Conversation conv = ConversationStore.getInstance().getConversation(selectedKeys.get(0));
						// When the only row left is an anonymous sent world conversation, it is
						// deleted only if it is not an unanswered first ask or its first message
						// failed, and spawnReplyThread runs for its username first; otherwise
						// nothing is deleted but the key is still cleared.
						if ((conv.type == ConversationType.WorldAnonymousSent) &&
							(listView.getAdapter().getCount() == 1)) {
							// an unanswered first ask stays unless its sending failed
							if ((conv.category != AnswerState.FirstAsk) || conv.messages.get(0).status.equals("Failed (tap to retry)")) {
								ConversationStore.getInstance().spawnReplyThread(conv.username, false);
								ConversationStore.getInstance().deleteConversations(selectedKeys);
							}
						} else {
							ConversationStore.getInstance().deleteConversations(selectedKeys);
						}
						selectedKeys.clear();
					}
					// Every notification of the app is cancelled after a delete, whether or not
					// anything was removed.
					NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					manager.cancelAll();
					return true;
				case "Remove from Favorites":
					// Favorite and read actions act on the username of the conversation stored
					// under the first selected key.
					ConversationStore.getInstance().setStarred(ConversationStore.getInstance().getConversation(selectedKeys.get(0)).username, false);
					UiUtils.showToast(getApplicationContext(), "Removed from Favorites", Toast.LENGTH_SHORT);
					return true;
				case "Add to Favorites \u2605":
					ConversationStore.getInstance().setStarred(ConversationStore.getInstance().getConversation(selectedKeys.get(0)).username, true);
					UiUtils.showToast(getApplicationContext(), "Added to Favorites \u2605", Toast.LENGTH_SHORT);
					onResume();
					return true;
				case "Mark Read":
					ConversationStore.getInstance().setReadState(ConversationStore.getInstance().getConversation(selectedKeys.get(0)).username, ReadState.Read);
					UiUtils.showToast(getApplicationContext(), "Updated", Toast.LENGTH_SHORT);
					return true;
				case "Mark Unread":
					ConversationStore.getInstance().setReadState(ConversationStore.getInstance().getConversation(selectedKeys.get(0)).username, ReadState.Unread);
					UiUtils.showToast(getApplicationContext(), "Updated", Toast.LENGTH_SHORT);
					return true;

				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (view.getId() == R.id.AllMessagesList) {
			ListView listView = (ListView) view;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			BaseListAdapter adapter = (BaseListAdapter) listView.getAdapter();
			Conversation item = adapter.getItem(info.position);

			// The favorite title depends on item.deleted, and the read title offers the opposite
			// of the row's current read state.
			String title = item.deleted ? "Remove from Favorites" : "Add to Favorites \u2605";
			String readTitle = item.status == ReadState.Unread ? "Mark Read" : "Mark Unread";
			String[] sMenuItems = new String[]{title, readTitle, "Delete"};

			// Only the pressed row is selected, so the header always reads "1 conversation
			// selected".
			selectedKeys.clear();
			selectedKeys.add(item.username);

			// Build colored string for title
			Spannable sselectTitle = new SpannableString(selectedKeys.size() + (selectedKeys.size() > 1 ? " conversations selected" : " conversation selected"));
			sselectTitle.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.lightTextColor)), 0,
					sselectTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			menu.setHeaderTitle(sselectTitle);

			// Add menu items
			for (int i = 0; i < sMenuItems.length; i++)
				menu.add(view.getId(), i, i, sMenuItems[i]);
		}
	}


	/***
	 * on messages refresh
	 */
	private void refreshMessages() {
		((BaseListAdapter) ((ListView) findViewById(R.id.AllMessagesList)).getAdapter()).refresh();
	}


	/**
	 * The tapped conversation is marked read before its view opens; a null item opens nothing.
	 */
	private void openMessage(AdapterView<?> parent, View view, int position, long id) {
		Conversation item = ((ExpandedConversationsAdapter) parent.getAdapter()).getItem(position);
		if (item != null) {
			ConversationStore.getInstance().setReadState(item.username, ReadState.Read);
			Intent i = ConvoViewWorldActivity.createIntent(this, item.username);
			startActivity(i);
		}
	}

	private AdapterView.OnItemClickListener createItemClickListener() {
		return (parent, view, position, id) -> openMessage(parent, view, position, id);
	}

	@Override
	public void run() {
		// When no conversations of this direction remain for the username the screen closes;
		// otherwise the adapter refresh goes through runOnUiThread.
		if ((isSent ? ConversationStore.getInstance().getSentConversations(username) :
				ConversationStore.getInstance().getPulledConversations(username)).size() == 0) {
			finish();
		} else {
			runOnUiThread(() -> refreshMessages());
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the handler before destruction means the hub no longer holds this activity.
		ListenerHub.setActivityHandler(null);
		super.onDestroy();
	}
}
