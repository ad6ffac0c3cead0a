/*
 * Full-screen in-app browser: onCreate makes a WebView the content view and loads the "url" extra
 * set by createIntent. The action bar's up arrow closes the screen.
 */
package co.ralvovel.ralvovel.ui.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;

/**
 * Shows one web page, given by the "url" extra, inside the app.
 */
public class WebViewActivity extends RalvoVelBaseActivity {

    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // Links open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The up arrow is enabled only when the theme provides an action bar;
        // onOptionsItemSelected then handles its home id.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
