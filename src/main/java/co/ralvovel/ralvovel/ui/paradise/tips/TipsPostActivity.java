/*
 * Shows the Tips feed in a RecyclerView, loading lists through TipsViewModel LiveData and
 * filtering them through a ParadiseSearchToolbar. Searches go through onSearch, whose observer
 * feeds onTipsLoaded, and scrolling to the bottom asks the model for more, with loading and
 * endReached deciding whether another page may be requested. Favorites under filter tag "3" are
 * read straight from DataStore and never paged. New posts and chosen search tags come back through
 * activity results, and ListenerHub notices are posted to the UI thread before they touch the
 * list. setupToolbar must run before the first onSearch, because that call and the scroll listener
 * both read the toolbar's filter.
 */
package co.ralvovel.ralvovel.ui.paradise.tips;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.ParadiseSearchToolbar;
import co.ralvovel.ralvovel.ui.paradise.tips.newpost.TipsNewPostActivity;
import co.ralvovel.ralvovel.ui.paradise.tips.search.TipsSearchActivity;

import app.cache.DataStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.UiUtils;

import app.data.TipsPost;

import app.messaging.Analytics;

import app.model.Tab;

import tips.ui.TipsAdapter;
import tips.ui.TipsViewModel;

import java.util.ArrayList;

public class TipsPostActivity extends RalvoVelBaseActivity implements ListenerHub.NoticeListener, ParadiseSearchToolbar.SearchListener {
    /**
     * Scroll paging starts only once the list holds at least this many items, and it stops once a
     * load returns three times this many.
     */
    private final int pageSize = 30;
    private RecyclerView tipsList;
    private ParadiseSearchToolbar toolbar;
    private PopupWindow filterPopup;

    private ArrayList<TipsPost> tips; //last unfiltered list, restored when the search is cleared
    /**
     * True while a more-tips request is pending. The scroll listener sets it and onTipsLoaded
     * clears it, so only one request runs at a time.
     */
    private boolean loading;
    /**
     * Set when a load brings nothing new or reaches the size cap, and it blocks further scroll
     * paging until a later load clears it.
     */
    private boolean endReached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paradise_tips);
        TipsPostActivity activity = this;
        tips =  new ArrayList<>();

        tipsList = (RecyclerView) findViewById(R.id.tipsList);
        tipsList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list, and onSearch and onTipsLoaded replace its
        // contents later.
        TipsAdapter adapter = new TipsAdapter(this, new ArrayList<>());
        tipsList.setAdapter(adapter);

        tipsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Favorites come from DataStore all at once, so scrolling never pages them.
                if (toolbar.filterTag != null && toolbar.filterTag.equals( "3"))
                    return;

                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItems = lm.getItemCount();
                // childCount plus the first visible index gives one past the last visible item.
                // Example: with 30 items, a first visible index of 24 and six children on screen,
                // the sum is 30, equal to the total, so a load starts if none is running and
                // paging has not ended.
                int lastVisible = lm.getChildCount() + lm.findFirstVisibleItemPosition();
                if (!activity.loading && !endReached && lastVisible == totalItems && totalItems >= pageSize) {
                    activity.loading = true;
                    activity.loadTips(toolbar.filterTag, toolbar.filterValue);
                }
            }
        });

        setupToolbar();
        // The first load uses the toolbar's current filter, and activateFilter false sends it
        // through the model's getTips rather than a reload.
        onSearch(this.toolbar.filterTag, this.toolbar.filterValue, false);

        // Registers for hub notices, and onDestroy clears this registration again.
        ListenerHub.setNoticeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tipsList != null && tipsList.getAdapter() != null) {
            TipsAdapter adapter = ((TipsAdapter) tipsList.getAdapter());
            // Frees the adapter's voice player when the screen is destroyed.
            adapter.releaseVoicePlayer();
        }
        ListenerHub.setNoticeListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_compost)
            return super.onOptionsItemSelected(item);

        // Request code 51 marks the new-post branch in onActivityResult.
        startActivityForResult(TipsNewPostActivity.newIntent(this), 51);
        return true;
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The toolbar's search button is refreshed after the base class has restored the view
        // state.
        toolbar.updateSearchButton();
    }

    @Override
    public void onSearch(String filterTag, String filterValue, boolean activateFilter) {
        // This checks the toolbar's current tag, not the filterTag argument, and it shows
        // favorites from DataStore without a progress dialog or a model call.
        if (toolbar.filterTag != null && toolbar.filterTag.equals( "3")) {
            ArrayList<TipsPost> favorites = DataStore.getInstance().getFavoriteTips();
            ((TipsAdapter)tipsList.getAdapter()).setTips(favorites);
            if (tipsList.getAdapter() != null && tipsList.getAdapter().getItemCount() > 0) {
                tipsList.smoothScrollToPosition(0);
            }
            return;
        }

        progressDialog.show(getSupportFragmentManager(), toString());
        TipsViewModel model = ViewModelProviders.of(this).get(TipsViewModel.class);
        LiveData<ArrayList<TipsPost>> observer;
        // There are three cases: with no filter and a cached unfiltered list, the cache is handed
        // to the model; an activated filter clears the list and reloads; any other search uses the
        // model's getTips. The first two cases empty the adapter first, so old rows do not stay on
        // screen.
        if (filterValue == null && filterTag == null && tips.size() != 0) {
            ((TipsAdapter)tipsList.getAdapter()).setTips(new ArrayList<>());
            observer = model.setTips(tips);
        } else {
            if (activateFilter) {
                ((TipsAdapter)tipsList.getAdapter()).setTips(new ArrayList<>());
                observer = model.reloadTips(filterTag, filterValue);
            } else {
                observer = model.getTips(filterTag, filterValue);
            }
        }
        // Each search adds an observer tied to this activity's lifecycle, and the lists it
        // receives go to onTipsLoaded.
        observer.observe(this, createTipsObserver(filterTag, filterValue));
    }

    @Override
    public void onSearchClicked() {
        // Request code 52 marks the search-result branch in onActivityResult.
        startActivityForResult(TipsSearchActivity.newIntent(this), 52);
    }

    @Override
    public void reset() {
        TipsPostActivity activity = this;
        // Adapter work from hub callbacks is posted to the UI thread.
        runOnUiThread(() -> activity.refreshAdapter());
    }

    @Override
    public void show(String key) {
        TipsPostActivity activity = this;
        runOnUiThread(()->activity.searchTag(key));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 51) {
            //a new post result
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
                String dataId = data.getDataString();
                // Only a post that DataStore can find by the returned id is handled: the list
                // scrolls to the top, the post is added on the UI thread, and it is subscribed in
                // Analytics under the Tips tab.
                TipsPost post = DataStore.getInstance().findTip(dataId);
                if (post != null) {
                    if (tipsList.getAdapter() != null && tipsList.getAdapter().getItemCount() > 0) {
                        tipsList.smoothScrollToPosition(0);
                    }
                    addTipOnUiThread(post);

                    String postId = post.postId;
                    Analytics.subscribe(postId, postId, Tab.Tips);
                }
            }
            return;

        }

        if (requestCode == 52) {
            //a search result
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null && data.getType() != null) {
                String tag = data.getDataString();
                toolbar.applySearch(null, tag, tag, true);
            }
            return;

        }
    }

    @NonNull
    private Observer<ArrayList<TipsPost>> createTipsObserver(String filterValue, String filterTag) {
        TipsPostActivity activity = this;
        return tipsPosts -> {
            activity.onTipsLoaded(filterTag, filterValue, tipsPosts);
        };
    }

    private void loadTips(String filterTag, String filterValue) {
        TipsViewModel model = ViewModelProviders.of(this).get(TipsViewModel.class);
        // Only asks the model for more tips; no observer is added in this method.
        model.loadMoreTips(filterTag, filterValue);
    }

    private void onTipsLoaded(@Nullable String filterParam, @Nullable String filterValue, @Nullable ArrayList<TipsPost> tips) {
        progressDialog.dismiss();

        TipsViewModel model = ViewModelProviders.of(this).get(TipsViewModel.class);
        // A null list or a non-null nextCursor counts as a failure: the text of nextCursor is
        // shown as a toast and then cleared.
        if (tips == null || model.nextCursor != null) {
            UiUtils.showToast(this, model.nextCursor, Toast.LENGTH_SHORT);
            model.nextCursor = null;

        } else {
            // If the adapter already holds exactly this many items, the load brought nothing new,
            // so paging stops. An empty first load is still handed over, so a new tip joins it.
            if (tips.size() > 0 && tipsList.getAdapter().getItemCount() == tips.size() && tipsList.getLayoutManager().getItemCount() == tips.size()) {
                endReached = true;
            } else {
                endReached = false;
                ((TipsAdapter)tipsList.getAdapter()).setTips(tips);
            }

            // This caps paging at 90 items, so a load of 90 or more ends paging even when its
            // items were new.
            if (tips.size() >= pageSize * 3)
                endReached = true;
        }

        // Only an unfiltered, non-null result replaces the cached list.
        if (filterParam == null && filterValue == null && tips != null) {
            this.tips = tips;
        }
        // loading is cleared on every path, errors included, so a later scroll can request again.
        loading = false;
    }

    private void addTipToAdapter(TipsPost tipsPost) {
        // A null post is ignored.
        if (tipsPost == null)
            return;

        if (tipsList.getAdapter() != null) {
            ((TipsAdapter)tipsList.getAdapter()).addTip(tipsPost);
        }
    }

    private void refreshAdapter() {
        if (this.tipsList != null && tipsList.getAdapter() != null) {
            this.tipsList.getAdapter().notifyDataSetChanged();
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // initialize connects the toolbar to this activity, which acts as its SearchListener.
        toolbar.initialize(toolbar.getRootView(), this);
        toolbar.inflateMenu(R.menu.menu_paradise_tips);
        toolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);

        TipsPostActivity activity = this;
        toolbar.setNavigationOnClickListener(v-> activity.onBackClicked(v));

        ParadiseSearchToolbar toolbar = this.toolbar;
        // The filter button on the toolbar opens the sort popup.
        toolbar.setOnFilterClicked(this::showFilter);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
    }

    private void searchTag(String tag) {
        // This runs the same search as a chosen search result, with the tag used as both the value
        // and the label.
        toolbar.applySearch(null, tag, tag, true);
    }

    public void showFilter(View v) {
        // The popup is built on first use and kept, so later calls only show it again.
        boolean show = (filterPopup == null);
        if (show) {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.fragment_paradise_tips_filter, null, false);
            TipsPostActivity activity = this;

            popupView.findViewById(R.id.highlyRate).setOnClickListener(d -> activity.sortByPopular(d));
            popupView.findViewById(R.id.fromMe).setOnClickListener(d -> activity.sortByFromMe(d));
            popupView.findViewById(R.id.favorite).setOnClickListener(d -> activity.sortByFavorites(d));

            // The popup is 110 by 120 dp with a 10 dp elevation, and it is shown 55 dp to the left
            // of its anchor.
            int width = MediaCache2.dpToPx(this.getResources(), 110);
            int height = MediaCache2.dpToPx(this.getResources(), 120);
            filterPopup = new PopupWindow(popupView, width, height);
            filterPopup.setFocusable(true);
            filterPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            filterPopup.setElevation(MediaCache2.dpToPx(this.getResources(), 10));
        }

        int offSet = - MediaCache2.dpToPx(this.getResources(), 55);
        filterPopup.showAsDropDown(v, offSet, 0, Gravity.CENTER);
    }

    private void sortByPopular(View view) {
        // Sort codes are "1" for popular, "2" for from me and "3" for favorites. Each one is
        // applied with a display label, no filter value and filtering activated, and the popup
        // closes after a pick.
        toolbar.applySearch("1", null, getResources().getString(R.string.tipjar_sortpopular), true);
        filterPopup.dismiss();
    }

    private void sortByFromMe(View view) {
        toolbar.applySearch("2", null, getResources().getString(R.string.tipjar_sortfromme), true);
        filterPopup.dismiss();
    }

    private void sortByFavorites(View view) {
        toolbar.applySearch("3", null, getResources().getString(R.string.tipjar_sortfavorites), true);
        filterPopup.dismiss();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, TipsPostActivity.class);
    }

    public void addTipOnUiThread(TipsPost post) {
        TipsPostActivity activity = this;
        // A public entry point that posts the addition to the UI thread, so callers on any thread
        // can use it.
        runOnUiThread(()->activity.addTipToAdapter(post));
    }
}
