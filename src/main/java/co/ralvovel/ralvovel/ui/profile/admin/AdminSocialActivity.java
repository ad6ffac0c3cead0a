/*
 * Lists the social entries of one user in a DeleteAdapter. onCreate installs the empty adapter,
 * and then loadSocial sends an AdminSocialRequest for the "username" extra and hands the returned
 * list of string maps to the adapter, or shows a toast with the error. onDestroy tells the adapter
 * to stop playback before the activity is torn down.
 */
package co.ralvovel.ralvovel.ui.profile.admin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.admin.DeleteAdapter;
import app.cache.UiUtils;
import app.network.AdminSocialRequest;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminSocialActivity extends RalvoVelBaseActivity
{
	private void loadSocial()
	{
		String username = getIntent().getStringExtra("username");
		AdminSocialRequest getPending = new AdminSocialRequest(username);

		AdminSocialActivity me = this;
		getPending.setListener(new AdminSocialRequest.AdminSocialListener() {
			@Override
			public void onSocialLoaded(ArrayList<HashMap<String,String>> notifs) {
				// The cast holds because onCreate installs a DeleteAdapter before the request is
				// sent.
				RecyclerView list = findViewById(R.id.list);
				((DeleteAdapter)(list.getAdapter())).setItems(notifs);
			}

			@Override
			public void onError(String err) {
				UiUtils.showToast(me.getApplicationContext(), err, Toast.LENGTH_SHORT);
			}
		});

		getPending.send();
	}

	public static Intent createIntent(Context context, String username) {
		Intent intent = new Intent(context, AdminSocialActivity.class);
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
		// Each row is a string map; the list stays empty until the request returns.
		list.setAdapter(new DeleteAdapter(this, new ArrayList<HashMap<String,String>>()));

		loadSocial();
	}

	@Override
	protected void onDestroy()
	{
		RecyclerView rv = findViewById(R.id.list);
		// The null checks let teardown go on when the list view or adapter is absent, and playback
		// is stopped before super.onDestroy so it ends along with the screen.
		if(rv != null && rv.getAdapter() != null) ((DeleteAdapter)rv.getAdapter()).stopPlayback();

		super.onDestroy();
	}
}
