/*
 * Hashtag search screen for Ponders, built on HashtagSearchActivity. Default results come from the
 * PonderCache session: when the session is fresh, its primary and secondary lists are shown at
 * once; otherwise FetchTags runs first, and the same session lists are shown after it succeeds. A
 * chosen tag goes to ListenerHub when the screen was opened from a link, or is otherwise handed
 * back as the activity result, and the screen closes in both cases.
 */
package co.ralvovel.ralvovel.ui.paradise.ponders.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.ralvovel.ralvovel.R;

import app.cache.ListenerHub;
import app.cache.PonderCache;
import app.cache.UiUtils;

import app.network.FetchTags;

import app.paradise.HashtagSearchActivity;

public class PonderSearchActivity extends HashtagSearchActivity {

    @Override
    protected void loadDefaultResults() {
        // The empty text view is made visible before any load starts, and on error it is given a
        // failure message.
        findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
        progressDialog.show(getSupportFragmentManager(), toString());
        if (PonderCache.getInstance().session.isFresh()) {
            progressDialog.dismiss();
            showResults(PonderCache.getInstance().session.getPrimaryList(), PonderCache.getInstance().session.getSecondaryList());
        } else {
            FetchTags fetchTags = new FetchTags();
            fetchTags.setListener(new FetchTags.TagsListener() {
                @Override
                public void onSuccess() {
                    progressDialog.dismiss();
                    showResults(PonderCache.getInstance().session.getPrimaryList(), PonderCache.getInstance().session.getSecondaryList());
                }

                @Override
                public void onError(String error) {
                    findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.emptyTextView)).setText("Failed to get popular tags");
                    progressDialog.dismiss();
                    UiUtils.showToast(PonderSearchActivity.this, error, Toast.LENGTH_SHORT);
                }
            });
            fetchTags.send();
        }
    }

    @Override
    public void pair(String value, String type) {
        if (launchedFromLink) {
            // When the screen was launched from a link, the value goes to
            // ListenerHub.statusMessage and no result is set.
            ListenerHub.statusMessage(value);
        } else {
            Intent tagged = new Intent();
            // Without a link launch, the caller receives the tag as the result's data URI,
            // together with its type.
            tagged.setDataAndType(Uri.parse(value), type);
            setResult(RESULT_OK, tagged);
        }

        finish();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, PonderSearchActivity.class);
    }
}
