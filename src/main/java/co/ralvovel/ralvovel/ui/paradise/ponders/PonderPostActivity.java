/*
 * Lists Ponder posts in a paged RecyclerView and drives searching, sorting, paging and posting
 * from a custom toolbar. Every search goes through onSearch, which asks PonderViewModel for
 * LiveData and feeds each emitted list to onPondersLoaded. That method replaces the adapter items,
 * decides whether paging has ended and keeps the unfiltered list in ponders for quick reloads.
 * Scrolling to the end calls fetchPage with the toolbar's current filter, guarded by the
 * loadingMore and allLoaded flags. New posts return from PonderNewPostActivity under request code
 * 71 and search queries from PonderSearchActivity under 72, while ListenerHub pushes cache changes
 * and search requests through the StatusListener callbacks.
 */
package co.ralvovel.ralvovel.ui.paradise.ponders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.ParadiseSearchToolbar;
import co.ralvovel.ralvovel.ui.paradise.ponders.newpost.PonderNewPostActivity;
import co.ralvovel.ralvovel.ui.paradise.ponders.search.PonderSearchActivity;

import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PonderCache;
import app.cache.UiUtils;

import app.data.PonderPost;

import app.messaging.Analytics;

import app.model.Tab;

import app.settings.UserPrefs;

import ponder.ui.PonderAdapter;
import ponder.ui.PonderViewModel;

import java.util.ArrayList;

public class PonderPostActivity extends RalvoVelBaseActivity implements ListenerHub.StatusListener, ParadiseSearchToolbar.SearchListener {

    private RecyclerView pondersView;
    private ParadiseSearchToolbar toolbar;

    /**
     * Set while a page request is pending so that further scroll events do not start a second one.
     * Cleared at the end of onPondersLoaded.
     */
    private boolean loadingMore;
    /**
     * Set once a load adds nothing new or the list reaches three pages. It blocks further paging
     * until a later load clears it.
     */
    private boolean allLoaded;
    /**
     * Paging starts only once at least this many rows exist, and three times this value (90) ends
     * paging.
     */
    private static final int pageSize = 30;
    /**
     * Last unfiltered result, reused by onSearch when it is called with no filter and no query.
     */
    private ArrayList<PonderPost> ponders;
    /**
     * Built on the first showFilter call and reused afterwards.
     */
    private PopupWindow filterPopup;


    private void fetchPage(final String filter, final String query) {
        // The new rows arrive through the LiveData observed in onSearch, not through a return
        // value.
        ViewModelProviders.of(this).get(PonderViewModel.class).loadMorePonders(filter, query);
    }

    private void refreshItem(PonderPost ponderItem) {
        // Prepends the post to the adapter. A null post or a missing adapter leaves the list
        // unchanged.
        if (ponderItem == null) {
            return;
        }
        if (pondersView.getAdapter() != null) {
            ((PonderAdapter) pondersView.getAdapter()).addFirst(ponderItem);
        }
    }

    @SuppressWarnings("unchecked")
    private void onPondersLoaded(final String filter, final String query, ArrayList<PonderPost> add) {
        // The dialog is closed first so that it goes away on both the success path and the error
        // path.
        progressDialog.finishProgress();
        PonderViewModel model = ViewModelProviders.of(this).get(PonderViewModel.class);

        if (add != null && model.errorMessage == null) {
            int count = pondersView.getAdapter().getItemCount();
            // If the adapter and the layout manager already hold as many rows as the new list, the
            // load brought nothing new and paging stops. For example, 30 rows shown and 30
            // returned sets allLoaded. Otherwise the new list replaces the adapter items.
            if (count == add.size() && pondersView.getLayoutManager().getItemCount() == add.size()) {
                allLoaded = true;
            } else {
                allLoaded = false;
                ((PonderAdapter) pondersView.getAdapter()).setItems(add);
            }
            // A list of 90 or more rows (pageSize * 3) also ends paging, even when the last page
            // did grow the list.
            if (add.size() >= pageSize * 3) {
                allLoaded = true;
            }
        } else {
            // The error message is cleared after the toast so that a later emission does not show
            // it again.
            UiUtils.showToast(this, model.errorMessage, Toast.LENGTH_SHORT);
            model.errorMessage = null;
        }

        // Only a result with neither filter nor query is kept, because onSearch reuses it only for
        // that plain reload.
        if (filter == null && query == null && add != null) {
            ponders = add;
        }
        // Reset on every outcome, so a failed page request does not block later paging.
        loadingMore = false;
    }

    private void refreshList() {
        if (pondersView != null) {
            if (pondersView.getAdapter() != null) {
                pondersView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private void applySearch(String query) {
        // The query serves as both the search value and the toolbar label, with no filter tag.
        toolbar.applySearch(null, query, query, true);
    }

    private void onNavigateUp(View v) {
        finish();
    }

    // the filter dropdown with sort options
    private void onSortVotesClicked(View v) {
        // The sort options map to filter tags "1", "2" and "3", each labelled with its string
        // resource. The popup is dismissed after each choice.
        toolbar.applySearch("1", null, getResources().getString(R.string.ponder_sortvotes), true);
        filterPopup.dismiss();
    }

    private void onSortAnswersClicked(View v) {
        toolbar.applySearch("2", null, getResources().getString(R.string.ponder_sortanswers), true);
        filterPopup.dismiss();
    }

    private void onSortFromMeClicked(View v) {
        toolbar.applySearch("3", null, getResources().getString(R.string.ponder_sortfromme), true);
        filterPopup.dismiss();
    }


    public static Intent getStartIntent(Context context) {
        Intent intent = new Intent(context, PonderPostActivity.class);
        return intent;
    }

    private Observer<ArrayList<PonderPost>> createPondersObserver(String query_filter, String query) {
        return (posts) -> onPondersLoaded(query, query_filter, posts);
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // The activity itself is passed to the toolbar as the listener for its events.
        toolbar.initialize(toolbar.getRootView(), this);

        toolbar.inflateMenu(R.menu.menu_paradise_ponder);
        toolbar.setOnMenuItemClickListener((item) -> onOptionsItemSelected(item));
        toolbar.setNavigationOnClickListener((view) -> onNavigateUp(view));
        toolbar.setOnFilterClicked((view) -> showFilter(view));
        // The toolbar stands in for the action bar, so the action bar is hidden if one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }


    @Override
    public void onSearch(String query_filter, String query, boolean clear) {
        progressDialog.show(getSupportFragmentManager(), this.toString());
        LiveData<ArrayList<PonderPost>> liveData;

        // when reloading and have results, use in-memory
        PonderViewModel ponderModel = ViewModelProviders.of(this).get(PonderViewModel.class);
        // There are three cases. With no filter or query and a non-empty cached list, the adapter
        // is cleared and the cached list is fed back through the view model. With clear set, the
        // adapter is cleared and the view model refreshes. Otherwise getPonders runs and the
        // current rows are kept.
        if (query == null && query_filter == null && ponders.size() != 0) {
            ((PonderAdapter) pondersView.getAdapter()).setItems(new ArrayList<>());
            liveData = ponderModel.setPonders(ponders);
        } else if (clear) {
            ((PonderAdapter) pondersView.getAdapter()).setItems(new ArrayList<>());
            liveData = ponderModel.refreshPonders(query_filter, query);
        } else {
            liveData = ponderModel.getPonders(query_filter, query);
        }

        // The observer is bound to the activity's lifecycle, so emissions stop reaching it once
        // the activity is destroyed.
        liveData.observe(this, createPondersObserver(query_filter, query));
    }

    @Override
    public void onSearchClicked() {
        // activity for Paradise Ponder search
        startActivityForResult(PonderSearchActivity.createIntent(this), 72);
    }


    @Override
    public void reset() {
        // cache data changed
        runOnUiThread(()->refreshList() );
    }


    @Override
    public void show(String query) {
        runOnUiThread(()->applySearch(query) );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For code 71 the new post's id comes back as the data string. The post is looked up in
        // PonderCache, the list scrolls to the top if it has rows, the post is prepended, and the
        // user is subscribed to it.
        if (requestCode == 71) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null) {
                PonderPost ponderItem = PonderCache.getInstance().findPonder(data.getDataString());
                if (ponderItem != null) {
                    if (pondersView.getAdapter() != null && pondersView.getAdapter().getItemCount() > 0) {
                        pondersView.smoothScrollToPosition(0);
                    }
                    addPonder(ponderItem);
                    Analytics.subscribe(ponderItem.postId, ponderItem.postId, Tab.Ponder);
                }
            }
        } else if (requestCode == 72 && resultCode == Activity.RESULT_OK && data != null && data.getDataString() != null && data.getType() != null) {
            // Code 72 also requires a MIME type on the result. The query then becomes a toolbar
            // search with clear set.
            String query = data.getDataString();
            toolbar.applySearch(null, query, query, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_paradise_ponders);

        // ponders must exist before onSearch runs below, because onSearch reads its size.
        ponders = new ArrayList<>();
        pondersView = findViewById(R.id.pondersList);
        pondersView.setLayoutManager(new LinearLayoutManager(this));
        pondersView.setAdapter(new PonderAdapter(this, new ArrayList<>()));
        pondersView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // The first visible position plus the child count is one past the last visible
                // row. For example, first visible 25 with 5 children on a 30-row list gives 30, so
                // the bottom is reached, and since 30 >= pageSize a page is fetched.
                int visibleItemCount = layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();

                if (!loadingMore && !allLoaded && (visibleItemCount == totalItemCount) && totalItemCount >= pageSize) { //caution, arbitrary number
                    loadingMore = true;
                    fetchPage(toolbar.filterTag, toolbar.filterValue);
                }
            }
        });
        setupToolbar();
        // The first load uses whatever filter and value the toolbar holds, without clearing the
        // list.
        onSearch(toolbar.filterTag, toolbar.filterValue, false);
        // Registered last, and cleared again in onDestroy.
        ListenerHub.setStatusListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(pondersView != null){
            if(pondersView.getAdapter()!= null) {
                ((PonderAdapter) pondersView.getAdapter()).releasePlayer();
            }
        }
        ListenerHub.setStatusListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_compost:
                // Posting needs at least 5 Paradise tokens. Below that only an info dialog appears
                // and no activity starts.
                if (UserPrefs.getInstance().getParadiseTokens() < 5) {
                    UiUtils.showInfoDialog(this, "Not Yet Available", "Creating new Ponders is currently reserved for users with at least 5 Paradise Hearts \u2764. Try helping others in Paradise to gain \u2764's");
                } else {
                    Intent intent = PonderNewPostActivity.createIntent(this);
                    startActivityForResult(intent, 71);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Refreshes the toolbar's search button after the saved state is restored.
        toolbar.updateSearchButton();
    }

    public void showFilter(View anchor) {
        if (filterPopup == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View filterView = inflater.inflate(R.layout.fragment_paradise_ponder_filter, null, false);
            filterView.findViewById(R.id.sortVotes).setOnClickListener((view) -> onSortVotesClicked(view));
            filterView.findViewById(R.id.sortAnswers).setOnClickListener((view) -> onSortAnswersClicked(view));
            filterView.findViewById(R.id.fromMe).setOnClickListener((view) -> onSortFromMeClicked(view));


            // The popup is 110 by 120 dp and focusable without the soft keyboard. Each time it is
            // shown, it is shifted 55 dp left of the anchor.
            int width = MediaCache2.dpToPx(getResources(), 110);
            int height = MediaCache2.dpToPx(getResources(), 120);
            filterPopup = new PopupWindow(filterView, width, height);
            filterPopup.setFocusable(true);
            filterPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            filterPopup.setElevation(MediaCache2.dpToPx(getResources(), 10));
        }
        filterPopup.showAsDropDown(anchor, -MediaCache2.dpToPx(getResources(), 55), 0, Gravity.CENTER);
    }

    public void addPonder(PonderPost ponderPost) {
        // The insert is posted to the UI thread because it changes the adapter.
        runOnUiThread(() -> refreshItem(ponderPost));
    }

}
