/*
 * Shows discoverable users ("mixers") in a wrapping grid backed by DiscoverViewModel LiveData,
 * with search, sort filters and scroll paging. Searches come from the toolbar's SearchListener
 * callback, the sort popup, the search screen's result and the ListenerHub text handler. onSearch
 * decides whether to republish the cached unfiltered list, reload or just observe, and
 * onMixersLoaded applies the result to the adapter and the paging flags. The Add/Edit item opens
 * DiscoverNewUserActivity, and its result adds or updates the user's own profile in the grid. The
 * mixers list, isLoadingPage and endReached are shared between these paths.
 */
package co.ralvovel.ralvovel.ui.paradise.mixers;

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
import androidx.recyclerview.widget.RecyclerView;

import app.cache.DrawableCache;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.UiUtils;
import app.data.CachedValue;
import app.discover.DiscoverAdapter;
import app.discover.DiscoverViewModel;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.ParadiseSearchToolbar;
import co.ralvovel.ralvovel.ui.paradise.mixers.newuser.DiscoverNewUserActivity;
import co.ralvovel.ralvovel.ui.paradise.mixers.search.DiscoverSearchActivity;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.util.ArrayList;

public class DiscoverActivity extends RalvoVelBaseActivity implements ListenerHub.TextHandler, ParadiseSearchToolbar.SearchListener {

    /**
     * Created on the first showFilter call and reused afterwards.
     */
    private PopupWindow filterPopup;
    /**
     * Set when a next page is requested and cleared in onMixersLoaded, so repeated scroll events
     * cannot start overlapping loads.
     */
    private boolean isLoadingPage;
    /**
     * Set when a load brings nothing new or the list reaches 60 items; it stops further scroll
     * paging.
     */
    private boolean endReached;
    /**
     * Scroll paging starts only once at least this many items are loaded, so a short first result
     * never triggers a second request.
     */
    private final int pageSize = 30;

    private RecyclerView mixerList;
    private ParadiseSearchToolbar searchToolbar;
    /**
     * Holds the last unfiltered result (tag and value both null), so clearing the filter can
     * republish it without a reload.
     */
    private ArrayList<CachedValue> mixers;

    /**
     * Asks the view model to refresh with the current filter and attaches no observer itself.
     * isLoadingPage stays true until onMixersLoaded runs.
     */
    private void loadNextPage(String filterTag, String filterValue) {
        ViewModelProviders.of(this).get(DiscoverViewModel.class).refreshUsers(filterTag, filterValue);
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, DiscoverActivity.class);
    }

    /**
     * On a null list or a pending view-model error, shows the error and clears it so the next
     * callback does not repeat it. If the adapter and layout counts both equal the new size,
     * nothing new arrived and paging ends. Otherwise the list is replaced. For example, 30 shown
     * and 30 returned sets endReached. 30 shown and 60 returned replaces the list, and the 60-item
     * cap still sets endReached. isLoadingPage is cleared on every path, including errors.
     */
    private void onMixersLoaded(String filterValue, String filterTag, ArrayList<CachedValue> users) {
        progressDialog.finishProgress();

        DiscoverViewModel viewModel = ViewModelProviders.of(this).get(DiscoverViewModel.class);
        if (users == null || viewModel.errorMessage != null) {
            UiUtils.showToast(this, viewModel.errorMessage, Toast.LENGTH_SHORT);
            viewModel.errorMessage = null;
        } else {
            if (mixerList.getAdapter().getItemCount() == users.size() &&
                    mixerList.getLayoutManager().getItemCount() == users.size()) {
                endReached = true;
            } else {
                endReached = false;
                ((DiscoverAdapter)mixerList.getAdapter()).replaceUsers(users);
            }
            if (users.size() >= 60)
                endReached = true;
        }
        if (filterValue == null && filterTag == null && users != null)
            mixers = users;

        isLoadingPage = false;
    }

    /**
     * Captures the filter of the search that created it, so onMixersLoaded knows whether to cache
     * the result as the unfiltered list.
     */
    private Observer<ArrayList<CachedValue>> createMixersObserver(String filterValue, String filterTag) {
        return (ArrayList<CachedValue> users) -> onMixersLoaded(filterValue, filterTag, users);
    }

    /**
     * The toolbar gets this activity as its search listener and filter-click handler.
     * invalidateOptionsMenu is called only after the menu is inflated, because the override reads
     * the addedit item from this toolbar's menu.
     */
    private void setupToolbar() {
        searchToolbar = findViewById(R.id.toolbar);
        searchToolbar.initialize(searchToolbar.getRootView(), this);
        searchToolbar.inflateMenu(R.menu.menu_paradise_mixers);
        searchToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);
        searchToolbar.setNavigationOnClickListener((view) -> onNavigationClicked(view));
        searchToolbar.setOnFilterClicked(this::showFilter);
        invalidateOptionsMenu();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void onNavigationClicked(View view) {
        finish();
    }

    @Override
    public void onSearch(String filterTag, String filterValue, boolean newSearch) {
        progressDialog.show(getSupportFragmentManager(), toString());

        LiveData<ArrayList<CachedValue>> result;
        DiscoverViewModel viewModel = ViewModelProviders.of(this).get(DiscoverViewModel.class);
        // Reads mixers.size(), so mixers must be non-null; onCreate sets it before the first call.
        if (filterValue == null && filterTag == null && mixers.size() != 0) {
            ((DiscoverAdapter) mixerList.getAdapter()).replaceUsers(new ArrayList<>());
            result = viewModel.publishUsers(mixers);
        } else if (newSearch) {
            ((DiscoverAdapter)mixerList.getAdapter()).replaceUsers(new ArrayList<>());
            result = viewModel.reloadUsers(filterTag, filterValue);
        } else {
            result = viewModel.observeUsers(filterTag, filterValue);
        }
        result.observe(this, createMixersObserver(filterValue, filterTag));
    }

    @Override
    public void onSearchClicked() {
        // Request code 62; the returned text is applied as a search in onActivityResult.
        startActivityForResult(DiscoverSearchActivity.getStartIntent(this), 62);
    }

    @Override
    public void handle(String query) {
        // Hands the query to the main thread before it reaches the toolbar.
        runOnUiThread(() -> applySearchQuery(query));
    }

    private void showAboutExperts(View view) {

        String extTitle = "About Experts";
        String extDescription = "Experts are individuals who possess recognized knowledge, skills, experience, and judgment in their occupational field. An Expert is not a substitute for professional help, please seek alternative resources for serious situations.";

        UiUtils.showInfoDialog(this, extTitle, extDescription);
    }

    private void applySearchQuery(String query) {
        // Applies the query with no tag and as a new search, the same call used for the request-62
        // result.
        searchToolbar.applySearch(null, query, query, true);
    }

    /**
     * Matches the cached entry by url and removes or replaces only the first match. The loop
     * breaks at once because a removal shifts later indices. The view model is then updated with
     * the profile from DrawableCache.
     */
    public void updateMixer(CachedValue mixer, boolean removeValue) {
        if (mixers != null) {
            for (int i = 0; i < mixers.size(); i++) {
                if (mixers.get(i).url.equals(mixer.url)) {
                    if (removeValue)
                        mixers.remove(i);
                    else
                        mixers.set(i, mixer);
                    break;
                }
            }
        }
        ViewModelProviders.of(this).get(DiscoverViewModel.class).updateUser(DrawableCache.getInstance().getMyProfile(), removeValue);
    }

    /**
     * The four sort handlers send tags "0" to "3" as new searches with a short label. Only the
     * experts sort shows the info view about experts, and every handler dismisses the popup.
     */
    private void onSortRankingClicked(View view) {
        searchToolbar.applySearch("0", null, getResources().getString(R.string.mixer_sortranking_short), true);
        findViewById(R.id.info).setVisibility(View.GONE);
        filterPopup.dismiss();
    }
    private void onSortPopularClicked(View view) {
        searchToolbar.applySearch("1", null, getResources().getString(R.string.mixer_sortpopular_short), true);
        findViewById(R.id.info).setVisibility(View.GONE);
        filterPopup.dismiss();
    }
    private void onSortNewUsersClicked(View view) {
        searchToolbar.applySearch("2", null, getResources().getString(R.string.mixer_sortnewusers_short), true);
        findViewById(R.id.info).setVisibility(View.GONE);
        filterPopup.dismiss();
    }
    private void onSortExpertsClicked(View view) {
        searchToolbar.applySearch("3", null, getResources().getString(R.string.mixer_sortexperts_short), true);
        findViewById(R.id.info).setVisibility(View.VISIBLE);
        filterPopup.dismiss();
    }

    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        MenuItem addeditItem = searchToolbar.getMenu().findItem(R.id.menu_addedit);
        addeditItem.setTitle(UserPrefs.getInstance().cache.isDiscoverableReal() ? "Edit" : "Add");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the editor opened with code 61. Data "1" means the user just became
        // discoverable, so their profile is added to the grid. It goes into the cache only when a
        // filter is active and the cache is non-empty. Any other value is an update or removal,
        // chosen by whether the user is still discoverable, and the whole grid is redrawn.
        if (requestCode == 61 ) {
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
                //Either 1 for a newly enabled Mixer, or 0 for an update or removal
                if (data.getDataString().equals("1")) {
                    ((DiscoverAdapter) mixerList.getAdapter()).addUser(DrawableCache.getInstance().getMyProfile());
                    if ((searchToolbar.filterValue != null || searchToolbar.filterTag != null) && mixers.size() != 0)
                        mixers.add(0, DrawableCache.getInstance().getMyProfile());
                } else {
                    boolean removeValue = !UserPrefs.getInstance().cache.isDiscoverableReal();
                    updateMixer(DrawableCache.getInstance().getMyProfile(), removeValue);
                    mixerList.getAdapter().notifyDataSetChanged();
                }
                // Refreshes the Add/Edit title after the discoverable state may have changed.
                invalidateOptionsMenu();
            }
        } else if (requestCode == 62) {
            if (resultCode == RESULT_OK && data != null && data.getDataString() != null) {
                String filter = data.getDataString();
                // The returned text is used as both the filter and its label in a new search.
                searchToolbar.applySearch(null, filter, filter, true);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paradise_mixers);

        // Must come before the onSearch call at the end of this method, which reads mixers.size().
        mixers = new ArrayList<>();

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        layoutManager.setJustifyContent(JustifyContent.CENTER);

        mixerList = findViewById(R.id.mixerList);
        mixerList.setLayoutManager(layoutManager);

        ArrayList<CachedValue> users = new ArrayList<>();
        mixerList.setAdapter(new DiscoverAdapter(users));

        mixerList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                FlexboxLayoutManager layoutManager = (FlexboxLayoutManager) recyclerView.getLayoutManager();
                // First visible position plus the number of laid-out children equals the total
                // only when the last item is on screen. Example: first visible 20, 10 children and
                // total 30 gives 30 == 30; with 30 ≥ pageSize a load starts.
                int currentItems = layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount();
                int currentTotal = layoutManager.getItemCount();
                if (!isLoadingPage && !endReached && currentItems == currentTotal && currentTotal >= pageSize) {
                    isLoadingPage = true;
                    loadNextPage(searchToolbar.filterTag, searchToolbar.filterValue);
                }
            }
        });

        View info = findViewById(R.id.info);
        // Hidden at first; only the experts sort shows it, and tapping it explains what experts
        // are.
        info.setVisibility(View.GONE);
        info.setOnClickListener((view) -> showAboutExperts(view));

        setupToolbar();
        // Starts with the toolbar's current filter as a plain observe, not a new search, so the
        // grid is not cleared first.
        onSearch(searchToolbar.filterTag, searchToolbar.filterValue, false);
        // Registers for text queries; onDestroy clears the handler so the hub does not keep a
        // finished activity.
        ListenerHub.setTextHandler(this);
    }

    @Override
    protected void onDestroy() {
        ListenerHub.setTextHandler(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_addedit:
                // Request code 61; its result is handled in onActivityResult.
                startActivityForResult(DiscoverNewUserActivity.createIntent(this), 61);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings the search button in line with the search state restored into the toolbar.
        searchToolbar.updateSearchButton();
    }

    public void showFilter(View view) {
        // The popup is 150x160 dp, focusable, and never opens the soft keyboard. It drops down 55
        // dp left of the anchor.
        if (filterPopup == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.fragment_paradise_mixers_filter, null, false);
            popupView.findViewById(R.id.ranking).setOnClickListener((v) -> onSortRankingClicked(v));
            popupView.findViewById(R.id.popular).setOnClickListener((v) -> onSortPopularClicked(v));
            popupView.findViewById(R.id.newuser).setOnClickListener((v) -> onSortNewUsersClicked(v));
            popupView.findViewById(R.id.experts).setOnClickListener((v) -> onSortExpertsClicked(v));

            int width = MediaCache2.dpToPx(getResources(), 150);
            int height = MediaCache2.dpToPx(getResources(), 160);

            filterPopup = new PopupWindow(popupView, width, height);
            filterPopup.setFocusable(true);
            filterPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            filterPopup.setElevation(MediaCache2.dpToPx(getResources(), 10));
        }
        filterPopup.showAsDropDown(view, -MediaCache2.dpToPx(getResources(), 55), 0, Gravity.CENTER);
    }
}
