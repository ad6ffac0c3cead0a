/*
 * Gives an admin a lookup screen for one user, where the username field, pre-filled from the
 * intent extra, drives every action. Search sends GetUserInfo and writes each returned field into
 * its own TextView as a padded label and value, with three derived ratios for reports, asks and
 * warnings. Buttons open the questions, social and messages lists, or the profile in report mode,
 * for the same name, and the menu items send a FlagProfileRequest with a fixed moderation string.
 * Tapping the IP row opens a lookup page for the shown address.
 */
package co.ralvovel.ralvovel.ui.profile.admin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.ChatText;
import app.cache.UiUtils;
import app.messaging2.ProfileClickListener;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.network.FlagProfileRequest;
import app.network.GetUserInfo;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.ProfileActivity;
import co.ralvovel.ralvovel.ui.webview.WebViewActivity;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;

public class AdminProfileActivity extends RalvoVelBaseActivity
{
	/**
	 * Read fresh on every action, so the user acted on is whatever is in the field at tap time,
	 * not necessarily the one last loaded.
	 */
	private String getUsername() {return ((EditText) findViewById(R.id.input)).getText().toString().trim();}

	private void bindButtons()
	{
		AdminProfileActivity l = this;
		// Each button passes the current field text to the matching list activity, which reads it
		// back from its "username" extra.
		findViewById(R.id.getquestions).setOnClickListener(v -> l.openQuestions(v) );
		findViewById(R.id.getSocial).setOnClickListener(v -> l.openSocial(v) );
		findViewById(R.id.getMsgs).setOnClickListener(v -> l.openMessages(v) );
	}

	private void openQuestions(View view)
	{
		String username = getUsername();
		Intent intent = AdminQuestionsActivity.createIntent(this, username);
		startActivity(intent);
	}

	private void openSocial(View view)
	{
		String username = getUsername();
		Intent intent = AdminSocialActivity.createIntent(this, username);
		startActivity(intent);
	}

	private void openMessages(View view)
	{
		String username = getUsername();
		Intent intent = AdminMessagesActivity.createIntent(this, username);
		startActivity(intent);
	}

	private void onSearchClicked(View view)
	{
		loadProfile();
	}

	/**
	 * Opens the regular profile screen in AddReport mode for the typed name.
	 */
	private void openProfileReport(View view)
	{
		String username = getUsername();
		Intent intent = ProfileActivity.createIntent(this, ProfileActivity.ProfileMode.AddReport, username);
		startActivity(intent);
	}

	public static Intent createIntent(Context context, String username) {
		Intent intent = new Intent(context, AdminProfileActivity.class);
		intent.putExtra("username", username);
		return intent;
	}

	/**
	 * Returns askCount divided by n as "1:" plus the ratio, cut to 8 characters; n "4" with
	 * askCount "10" gives "1:2.5", and n "3" with askCount "10" gives "1:3.3333".
	 */
	private String computeAskRatio(String n, String askCount)
	{
		double ratio = 0;
		long x = Long.parseLong(n);
		// A zero or negative n returns "--", so the division below never sees zero.
		if(x <= 0)
			return "--";

		// If askCount does not parse, the exception is swallowed and the ratio stays 0, giving
		// "1:0.0".
		try {ratio = 1.0 * Long.parseLong(askCount) / x;}
		catch(Exception ex) {}

		String s = "1:"+ratio;
		s=s.substring(0, Math.min(s.length(), 8));
		return s;
	}

	/**
	 * Sums the declined, world-answered and directed-to-friend counts and divides by n; n 4 with
	 * counts 3, 5 and 2 gives "1:2.5". Any count that fails to parse leaves the ratio at 0.
	 */
	private String computeDeclineRatio(String n, String worldAnsweredCount, String decCount, String dfCount)
	{
		double ratio = 0;
		long x = Long.parseLong(n);
		if(x <= 0)
			return "--";

		try {ratio = 1.0 * (Long.parseLong(decCount) + Long.parseLong(worldAnsweredCount) + Long.parseLong(dfCount)) / x;}
		catch(Exception ex) {}

		String s = "1:"+ratio;
		s=s.substring(0, Math.min(s.length(), 8));
		return s;
	}

	private String padLabel(String label, int max)
	{
		// Builds a format such as "%-20.20s", which left-aligns the label and pads or cuts it to
		// exactly max characters; "ip" becomes "ip" plus 18 spaces, and "QReports (others)" keeps
		// its 17 characters plus 3 spaces.
		return String.format("%-"+max+"."+max+"s", label);
	}

	private void sendModeration(String moderation)
	{
		String username = getUsername();
		// Menu moderation always sends the value 1 with the moderation string, while the dialog
		// derives that value from its radio buttons.
		FlagProfileRequest flagRequest = new FlagProfileRequest(username, 1, moderation);

		AdminProfileActivity me = this;
		flagRequest.setListener(new FlagProfileRequest.FlagProfileListener() {
			@Override
			public void onSuccess() {
				UiUtils.showToast(me.getApplicationContext(), "Ok", Toast.LENGTH_SHORT);
			}

			@Override
			public void onError(String s) {
				UiUtils.showToast(me.getApplicationContext(), s, Toast.LENGTH_SHORT);
			}
		});

		flagRequest.send();
	}

	// days since registration per warning
	private String computeWarnDays(String warnCount, String regDate)
	{
		// Returns days since registration divided by warnings as "1:" plus the value, cut to 8
		// characters; a user registered 30 days ago with 3 warnings gives "1:10.0". Zero or
		// negative warnings give "--".
		double ratio = 0;
		long x = Long.parseLong(warnCount);
		if(x <= 0)
			return "--";

		try {
			// The last two characters are dropped before parsing, so the stored date must be an
			// ISO local date-time followed by a two-character suffix; a parse failure leaves the
			// ratio at 0.
			regDate = regDate.substring(0, regDate.length()-2);
			LocalDateTime d = LocalDateTime.parse(regDate);
			ZoneOffset myOFfset = ZoneOffset.UTC;
			// The parsed time is taken as UTC when it is converted to epoch milliseconds.
			long millisec = d.toInstant(myOFfset).toEpochMilli();

			long now = ChatText.nowMillis();
			// Elapsed milliseconds become hours by dividing by 3,600,000, and the next line turns
			// hours into days by dividing by 24.
			double hrs = (now-millisec)/3600000.0;
			ratio = hrs / 24.0 / Long.parseLong(warnCount);
		}
		catch(Exception ex) {}

		String s = "1:"+ratio;
		s=s.substring(0, Math.min(s.length(), 8));
		return s;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_admin_profile);
		EditText usernametxt = (EditText)findViewById(R.id.input);
		// Pre-fills the field but does not load; the profile appears only after the search button
		// is tapped.
		usernametxt.setText(getIntent().getStringExtra("username"));

		AdminProfileActivity me = this;
		findViewById(R.id.search).setOnClickListener(v -> me.onSearchClicked(v));
		findViewById(R.id.profile).setOnClickListener(v -> me.openProfileReport(v));

		// Single and double taps on the IP row open different lookup pages for the same address,
		// one in the in-app web view and one through an ACTION_VIEW intent.
		findViewById(R.id.ip).setOnClickListener(new ProfileClickListener()
		{
			@Override
			public void onSingleClick()
			{
				// substring(21) strips the label: padLabel pads "ip" to 20 characters and the row
				// format adds one space, so the address starts at index 21.
				String myip = ((TextView) findViewById(R.id.ip)).getText().toString().substring(21);

				Intent intent = WebViewActivity.createIntent(AdminProfileActivity.this, "https://whatismyipaddress.com/ip/"+myip);
				startActivity(intent);
			}

			@Override
			public void onDoubleClick()
			{
				String myip = ((TextView) findViewById(R.id.ip)).getText().toString().substring(21);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://whatismyip.com/"+myip));
				startActivity(i);
			}
		});

		bindButtons();
		EditText input = findViewById(R.id.input);
		input.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_admin_profile, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each moderation item maps to one fixed string for sendModeration; menu_search opens the
		// media search screen instead, and unknown items go to the superclass.
		switch (item.getItemId())
		{
			case R.id.menu_search:
				Intent intent = AdminMediaSearchActivity.createIntent(this);
				startActivity(intent);
				return true;

			case R.id.menu_approve:
				sendModeration("approve");
				return true;

			case R.id.menu_u5:
				sendModeration("monitor");
				return true;

			case R.id.menu_u1:
				sendModeration("demote");
				return true;

			case R.id.menu_u0:
				sendModeration("silentBan");
				return true;

			case R.id.menu_u10:
				sendModeration("promote");
				return true;

			case R.id.menu_ban:
				sendModeration("ban");
				return true;

			case R.id.menu_noquestion:
				sendModeration("questionmute");
				return true;

			case R.id.menu_noponder:
				sendModeration("pondermute");
				return true;

			case R.id.menu_nopulse:
				sendModeration("pulsemute");
				return true;

			case R.id.menu_notips:
				sendModeration("tipsmute");
				return true;

			case R.id.menu_noreport:
				sendModeration("reportmute");
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void loadProfile()
	{
		String username = getUsername();
		GetUserInfo g = new GetUserInfo(username);

		AdminProfileActivity me = this;
		g.setListener(new GetUserInfo.Callback()
		{
			@Override
			public void onUserInfo(HashMap<String,String> result)
			{
				// PAD is the label width shared by every row, and it is what places the IP row's
				// value at index 21.
				final int PAD = 20;

				TextView words = (TextView) findViewById(R.id.name);
				words.setText(String.format("%s %s", padLabel("name", PAD), result.get("name")));

				words = (TextView) findViewById(R.id.aboutme);
				words.setText(String.format("%s %s", padLabel("aboutme", PAD), result.get("aboutme")));

				words = (TextView) findViewById(R.id.points);
				words.setText(String.format("%s %s", padLabel("points", PAD), result.get("points")));

				words = (TextView) findViewById(R.id.hearts);
				words.setText(String.format("%s %s", padLabel("hearts", PAD), result.get("hearts")));

				words = (TextView) findViewById(R.id.socialScore);
				words.setText(String.format("%s %s", padLabel("socialScore", PAD), result.get("socialScore")));

				words = (TextView) findViewById(R.id.age);
				// age, gender and location arrive as numeric strings used as indexes into the enum
				// values, so the server's numbering must match the enum declaration order.
				words.setText(String.format("%s %s", padLabel("age", PAD), AgeRange.values()[Integer.parseInt(result.get("age"))]));

				words = (TextView) findViewById(R.id.gender);
				words.setText(String.format("%s %s", padLabel("gender", PAD), GenderFilter.values()[Integer.parseInt(result.get("gender"))]));

				words = (TextView) findViewById(R.id.friendCount);
				words.setText(String.format("%s %s", padLabel("friendCount", PAD), result.get("friendCount")));

				words = (TextView) findViewById(R.id.device);
				words.setText(String.format("%s %s", padLabel("device", PAD), result.get("device")));

				words = (TextView) findViewById(R.id.misc);
				words.setText(String.format("%s %s", padLabel("misc", PAD), result.get("misc")));

				words = (TextView) findViewById(R.id.vid);
				words.setText(String.format("%s %s", padLabel("vid", PAD), result.get("vid")));

				words = (TextView) findViewById(R.id.reachability);
				words.setText(String.format("%s %s", padLabel("reachability", PAD), result.get("reachability")));

				words = (TextView) findViewById(R.id.registerDate);
				words.setText(String.format("%s %s", padLabel("registerDate", PAD), result.get("registerDate")));

				words = (TextView) findViewById(R.id.lastActivityTime);
				words.setText(String.format("%s %s", padLabel("lastActivityTime", PAD), result.get("lastActivityTime")));

				words = (TextView) findViewById(R.id.lastSelectedTime);
				words.setText(String.format("%s %s", padLabel("lastSelectedTime", PAD), result.get("lastSelectedTime")));

				words = (TextView) findViewById(R.id.selectionLevel);
				words.setText(String.format("%s %s", padLabel("selectionLevel", PAD), result.get("selectionLevel")));

				words = (TextView) findViewById(R.id.usefulness);
				words.setText(String.format("%s %s", padLabel("usefulness", PAD), result.get("usefulness")));

				words = (TextView) findViewById(R.id.location);
				words.setText(String.format("%s %s", padLabel("location", PAD), Region2.values()[Integer.parseInt(result.get("location"))]));

				words = (TextView) findViewById(R.id.timezone);
				words.setText(String.format("%s %s", padLabel("timezone", PAD), result.get("timezone")));

				words = (TextView) findViewById(R.id.ip);
				words.setText(String.format("%s %s", padLabel("ip", PAD), result.get("ip")));

				words = (TextView) findViewById(R.id.g0200);
				// The g0200 row always shows the raw value followed by the literal text " + 4".
				words.setText(String.format("%s %s + %d", padLabel("g0200", PAD), result.get("g0200"), 4));

				words = (TextView) findViewById(R.id.usernames);
				words.setText(String.format("%s %s", padLabel("usernames", PAD), result.get("usernames")));

				words = (TextView) findViewById(R.id.QReports);
				// The bracketed figure is the decline, world-answered and directed-to-friend total
				// divided by QReports.
				words.setText(String.format("%s %s (%s action)", padLabel("QReports (others)", PAD), result.get("QReports"), computeDeclineRatio(
						result.get("QReports"), result.get("WorldAnswered"), result.get("Declined"), result.get("DirectedToFriend") )));

				words = (TextView) findViewById(R.id.QReported);
				// The bracketed figure is WorldAsked divided by QReported.
				words.setText(String.format("%s %s (%s ask)", padLabel("QReported (self)", PAD), result.get("QReported"),
						computeAskRatio(result.get("QReported"), result.get("WorldAsked") )));

				words = (TextView) findViewById(R.id.warned);
				// registerDate is shown as its own row and is also the starting point for the
				// days-per-warning ratio.
				words.setText(String.format("%s %s (%s day)", padLabel("warned (self)", PAD), result.get("warned"),
						computeWarnDays(result.get("warned"), result.get("registerDate") )));

				words = (TextView) findViewById(R.id.disciplined);
				words.setText(String.format("%s %s (d-m-w)", padLabel("disciplined", PAD), result.get("disciplined") ) );

				words = (TextView) findViewById(R.id.status);
				words.setText(String.format("%s %s", padLabel("p-status: ", PAD), result.get("status")));

				// The keyboard is hidden only after a successful load; on error it stays up.
				UiUtils.hideKeyboard(me);
			}

			@Override
			public void onError(String err)
			{
				UiUtils.showToast(me.getApplicationContext(), err, Toast.LENGTH_SHORT);
			}
		});

		g.send();
	}
}
