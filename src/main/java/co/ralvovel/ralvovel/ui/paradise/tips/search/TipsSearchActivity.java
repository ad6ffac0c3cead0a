/*
 * Tag search screen for Tips, built on HashtagSearchActivity. It fills the default list with
 * popular tags and returns the tag the user picks.
 */
package co.ralvovel.ralvovel.ui.paradise.tips.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.cache.DataStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;
import app.network.ParadiseTipsTagsRequest;
import app.paradise.HashtagSearchActivity;

import co.ralvovel.ralvovel.R;

public class TipsSearchActivity extends HashtagSearchActivity {

	@Override
	protected void loadDefaultResults() {
		findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
		progressDialog.show(getSupportFragmentManager(), toString());
		// Cached tags are shown at once when the store reports them fresh. Otherwise a
		// ParadiseTipsTagsRequest is sent, and its listener reads DataStore.popularTags rather
		// than a result argument, so the request must fill the store before calling onTagsLoaded.
		if (DataStore.getInstance().popularTags.isFresh()) {
			progressDialog.dismiss();
			showResults(DataStore.getInstance().popularTags.getPrimaryList(), DataStore.getInstance().popularTags.getSecondaryList());
		} else {
			ParadiseTipsTagsRequest r = new ParadiseTipsTagsRequest();
			r.setListener(new ParadiseTipsTagsRequest.ParadiseTipsTagsListener() {
				@Override
				public void onTagsLoaded() {
					progressDialog.dismiss();
					showResults(DataStore.getInstance().popularTags.getPrimaryList(), DataStore.getInstance().popularTags.getSecondaryList());
				}

				@Override
				public void onError(String message) {
					// On failure the empty view stays visible and its text is replaced with an
					// error note.
					findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.emptyTextView)).setText("Failed to get popular tags");
					progressDialog.dismiss();
					UiUtils.showToast(TipsSearchActivity.this, message, Toast.LENGTH_SHORT);
				}
			});
			r.send();
		}
	}

	@Override
	public void pair(String tagId, String tagName) {
		// When opened from a link, the tag id is passed to ListenerHub instead of being returned.
		// Otherwise the id becomes the result's data URI and the tag name its type field.
		if (launchedFromLink) {
			ListenerHub.noticeMessage(tagId);
		} else {
			Intent i = new Intent();
			i.setDataAndType(Uri.parse(tagId), tagName);
			setResult(RESULT_OK, i);
		}
		finish();
	}

	public static Intent newIntent(Context ctx) {
		return new Intent(ctx, TipsSearchActivity.class);
	}

}
