/*
 * Lists the messages of one user for an admin. onCreate sets an empty PreviewAdapter on the list
 * and then calls loadMessages, which sends an AdminMessagesTask for the username from the intent
 * extra. On success each message string is paired with that username and handed to the adapter; on
 * failure a toast shows the error.
 */
package co.ralvovel.ralvovel.ui.profile.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.admin.PreviewAdapter;
import app.network.AdminMessagesTask;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import app.cache.UiUtils;

import java.util.ArrayList;

public class AdminMessagesActivity extends RalvoVelBaseActivity
{
	private void loadMessages()
	{
		String username = getIntent().getStringExtra("username");
		AdminMessagesTask getPending = new AdminMessagesTask(username);

		AdminMessagesActivity me = this;
		getPending.setListener(new AdminMessagesTask.AdminMessagesListener() {
			@Override
			public void onMessages(ArrayList<String> messages) {
				// Builds one (username, message) pair per message in order, so 3 messages yield 3
				// pairs that all carry the same username.
				ArrayList<Pair<String,String>> pairs = new ArrayList<>();
				for(int i = 0; i < messages.size(); ++i)
					pairs.add(new Pair<>(username, messages.get(i)));

				// The cast to PreviewAdapter holds because onCreate installs one before loading
				// starts.
				RecyclerView list = findViewById(R.id.list);
				((PreviewAdapter)(list.getAdapter())).setItems(pairs);
			}

			@Override
			public void onError(String err) {
				UiUtils.showToast(me.getApplicationContext(), err, Toast.LENGTH_SHORT);
			}
		});

		getPending.send();
	}

	public static Intent createIntent(Context context, String username) {
		Intent intent = new Intent(context, AdminMessagesActivity.class);
		// "username" is the extra key that loadMessages reads back.
		intent.putExtra("username", username);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_admin_list);

		RecyclerView list = findViewById(R.id.list);
		list.setLayoutManager(new LinearLayoutManager(this));
		// The adapter must be set before loadMessages, since the callback reaches it through
		// getAdapter.
		list.setAdapter(new PreviewAdapter(this, new ArrayList<Pair<String,String>>()));

		loadMessages();
	}
}
