/*
 * Shows a default list of popular tags in a search screen and hands the picked query back. Default
 * results come from the session held by DrawableCache. When that session is fresh it is used
 * directly. Otherwise a GetTrends request runs first, and the same session lists are shown once it
 * succeeds. A picked query goes either to ListenerHub or back to the caller as an activity result,
 * and the screen closes in both cases.
 */
package co.ralvovel.ralvovel.ui.paradise.mixers.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.ralvovel.ralvovel.R;

import app.paradise.HashtagSearchActivity;

import app.cache.DrawableCache;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.network.GetTrends;

public class DiscoverSearchActivity extends HashtagSearchActivity {
    @Override
    protected void loadDefaultResults() {
        // The empty view is shown before anything loads, and showResults receives both session
        // lists to decide what to display.
        findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);

        progressDialog.show(getSupportFragmentManager(), this.toString());
        // A fresh session skips the network call, but the dialog is still shown and closed so both
        // paths end the same way.
        if (DrawableCache.getInstance().session.isFresh()) {
            progressDialog.finishProgress();
            showResults(DrawableCache.getInstance().session.getPrimaryList(), DrawableCache.getInstance().session.getSecondaryList());
        } else {
            GetTrends task = new GetTrends();
            task.setListener(new GetTrends.Callback() {
                @Override
                public void onSuccess() {
                    progressDialog.finishProgress();
                    showResults(DrawableCache.getInstance().session.getPrimaryList(), DrawableCache.getInstance().session.getSecondaryList());
                }

                @Override
                public void onError(String error) {
                    // On failure the empty view stays visible with an error text, and the server's
                    // message goes to a short toast.
                    findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.emptyTextView)).setText("Failed to get popular tags");
                    progressDialog.finishProgress();
                    UiUtils.showToast(DiscoverSearchActivity.this, error, Toast.LENGTH_SHORT);
                }
            });
            task.send();
        }
    }

    @Override
    public void pair(String query, String category) {
        // From a link, the query is handed straight to ListenerHub. Otherwise the caller gets
        // RESULT_OK with the query parsed as the data URI and the category as the MIME type.
        if (launchedFromLink) {
            ListenerHub.textHandle(query);
        } else {
            Intent resultIntent = new Intent();
            resultIntent.setDataAndType(Uri.parse(query), category);
            setResult(RESULT_OK, resultIntent);
        }
        finish();
    }

    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, DiscoverSearchActivity.class);
        return intent;
    }


}
