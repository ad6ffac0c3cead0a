/*
 * Base screen for hashtag search: it sets up two wrapping hashtag lists, a toolbar back button and
 * a search field whose search action passes the lowercased, trimmed text to pair with the key
 * searchTerm. When started with intent data, it takes the term from the first path segment of the
 * URI, puts it in the field and pairs it at once. Otherwise it calls the subclass hook
 * loadDefaultResults and registers itself with ListenerHub as the pair listener, which onDestroy
 * clears again. showResults fills both lists and hides the empty-state text.
 */
package app.paradise;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.ListenerHub;
import app.data.NameCount;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.google.android.flexbox.FlexboxLayoutManager;

import java.util.ArrayList;

public abstract class HashtagSearchActivity extends RalvoVelBaseActivity implements ListenerHub.PairListener {
    protected EditText searchField;
    protected boolean launchedFromLink;

    private void focusSearchField() {
        if (searchField == null) return;

        // A synthetic down and up touch pair at (0,0) follows the focus request, so the field
        // receives a tap as well as focus.
        searchField.requestFocus();
        searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void onNavigateBack(View v) {
        finish();
    }

    private boolean onSearchSubmit(TextView exampleView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // Returning false for other actions or for blank text leaves the editor action to
            // default handling; only a non-empty search is consumed.
            String txt = exampleView.getText().toString().trim().toLowerCase();
            if (txt.length() > 0) {
                pair(txt, "searchTerm");
                return true;
            }
        }
        return false;
    }

    private void setupListeners() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateBack);
        EditText searchTxt = findViewById(R.id.searchTxt);
        searchTxt.setOnEditorActionListener(this::onSearchSubmit);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    /**
     * The recent list goes to trendingList, whose adapter hides counts, and the trend list goes to
     * topList, whose adapter shows them; the empty-state text is hidden first.
     */
    protected void showResults(ArrayList<NameCount> recent, ArrayList<NameCount> trend) {
        findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        ((HashtagAdapter) ((RecyclerView) findViewById(R.id.trendingList)).getAdapter()).setHashtags(recent);
        ((HashtagAdapter) ((RecyclerView) findViewById(R.id.topList)).getAdapter()).setHashtags(trend);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paradise_searchhashtag);
        RecyclerView rv = findViewById(R.id.trendingList);
        FlexboxLayoutManager fl = new FlexboxLayoutManager(this);
        fl.setFlexDirection(0);
        fl.setFlexWrap(1);
        fl.setJustifyContent(2);
        rv.setLayoutManager(fl);
        rv.setAdapter(new HashtagAdapter(new ArrayList<>(), false));
        rv = findViewById(R.id.topList);
        fl = new FlexboxLayoutManager(this);
        fl.setFlexDirection(0);
        fl.setFlexWrap(1);
        fl.setJustifyContent(2);
        rv.setLayoutManager(fl);
        rv.setAdapter(new HashtagAdapter(new ArrayList<>(), true));

        setupListeners();

        searchField = findViewById(R.id.searchTxt);
        // Focus is posted 100 ms later instead of being requested here, which gives the window
        // time to lay out the field.
        searchField.postDelayed(this::focusSearchField, 100);
        if (getIntent() != null && getIntent().getData() != null) {
            String path = getIntent().getData().toString();
            String[] pathParts = path.split("/");
            if (pathParts.length > 3 && pathParts[3].length() > 1) {
                String srchTxt = pathParts[3].substring(1);
                searchField.setText(srchTxt);
                launchedFromLink = true;
                pair(srchTxt, "searchTerm");
            }
        } else {
            loadDefaultResults();
            ListenerHub.setPairListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared in every case, including link launches where the listener was never set.
        ListenerHub.setPairListener(null);
        super.onDestroy();
    }

    protected abstract void loadDefaultResults();
}
