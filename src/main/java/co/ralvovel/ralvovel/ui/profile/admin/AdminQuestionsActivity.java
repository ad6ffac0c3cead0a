/*
 * Lists the reported questions of one user for an admin. onCreate installs an empty ReportAdapter
 * and calls loadQuestions, which sends an AdminQuestionsTask for the "username" extra. The
 * returned string pairs go to the adapter unchanged, or a toast shows the error.
 */
package co.ralvovel.ralvovel.ui.profile.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.admin.ReportAdapter;
import app.cache.UiUtils;
import app.network.AdminQuestionsTask;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import java.util.ArrayList;

public class AdminQuestionsActivity extends RalvoVelBaseActivity
{
	private void loadQuestions()
	{
		String username = getIntent().getStringExtra("username");
		AdminQuestionsTask getPending = new AdminQuestionsTask(username);

		AdminQuestionsActivity me = this;
		getPending.setListener(new AdminQuestionsTask.AdminQuestionsListener() {
			@Override
			public void onQuestions(ArrayList<Pair<String,String>> reports) {
				// The cast holds because onCreate sets a ReportAdapter before the request is sent.
				RecyclerView list = findViewById(R.id.list);
				((ReportAdapter)(list.getAdapter())).setItems(reports);
			}

			@Override
			public void onError(String err) {
				UiUtils.showToast(me.getApplicationContext(), err, Toast.LENGTH_SHORT);
			}
		});

		getPending.send();
	}

	public static Intent createIntent(Context context, String username) {
		Intent intent = new Intent(context, AdminQuestionsActivity.class);
		// "username" is the extra key that loadQuestions reads back.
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
		// Starting with an empty list lets the screen show before the server replies, and gives
		// the callback an adapter to fill.
		list.setAdapter(new ReportAdapter(this, new ArrayList<Pair<String,String>>()));

		loadQuestions();
	}
}
