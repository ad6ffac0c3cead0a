/*
 * Shows a paged feed of posts for the audience group picked in a PulseBellViewHolder header,
 * filtered by a FilterData that is kept across re-creation through the saved instance state.
 * setEnabled and loadMore build the query from the filter and the selected scope and ask
 * PulseViewModel for a feed. The LiveData observer passes results to onPostsLoaded, which fills
 * the PulseAdapter and records per scope in doneLoadingAll whether paging should stop. A scroll
 * listener calls loadMore at the end of the list, guarded by loadingMore. ListenerHub callbacks
 * move onto the UI thread before touching views.
 */
package co.ralvovel.ralvovel.ui.pulse;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.messaging.Analytics;
import app.cache.ListenerHub;
import app.cache.PulseCache;
import app.cache.UiUtils;
import app.data.AnonymousComment;
import app.data.TypedMessage;
import app.ui.pulse.FilterData;
import app.ui.pulse.PulseBellViewHolder;
import app.ui.pulse.PulseViewModel;
import app.model.ActionType;
import app.model.AnonymityMode;
import app.model.AudienceGroup;
import app.model.CommentScope;
import app.model.MediaScope;
import app.model.ActivityType;
import app.model.RatingScope;
import app.model.Tab;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.DelayedProgressDialog;
import co.ralvovel.ralvovel.ui.FragmentRefresherBase;
import co.ralvovel.ralvovel.ui.pulse.comments.PulseCommentsActivity;
import co.ralvovel.ralvovel.ui.pulse.newpost.PulseNewPostActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

// The pulse (feed) fragment.
public class PulseFragment extends FragmentRefresherBase implements AdapterView.OnItemClickListener, ListenerHub.MediaListener {

    // State data.
    private HashMap<AudienceGroup, Boolean> doneLoadingAll;
    /**
     * Shared by reference with PulseFilterDialog, which edits it in place; also passed to a
     * re-created dialog in setupViews.
     */
    private FilterData filter;
    /**
     * True while a page request is pending. It is also set at view creation, and it is cleared in
     * onPostsLoaded.
     */
    private boolean loadingMore;

    // The number of posts loaded per page.
    private final int pageSize = 50;

    // Custom views.
    private PulseBellViewHolder pulseView;
    private DelayedProgressDialog progressDialog;


    /**
     * The dialog gets this fragment's own FilterData instance, and its Filter button runs
     * refreshPosts.
     */
    private PulseFilterDialog createFilterDialog() {
        PulseFilterDialog dialog = new PulseFilterDialog(this.filter);
        dialog.setResetListener(() -> refreshPosts());

        return dialog;
    }


    // ********** INITIALIZATION **********

    private void refreshPosts() {
        // Update the filter tint to indicate filters applied.
        this.pulseView.setFilterTint(this.filter.isFiltered(), getActivity());

        ListenerHub.setMediaEnabled(true);
    }


    // On receiving a new or updated post, update the feed.
    private void onPostUpdated(AnonymousComment post) {
        if (post == null) {
            return;
        }

        // A post for the visible scope is inserted straight into the adapter. A post for any other
        // scope is handed to the view model's prependItem instead.
        if (post.audience == this.pulseView.getSelectedScope()) {
            RecyclerView postsList = getView().findViewById(R.id.postsList);
            PulseAdapter adapter = (PulseAdapter) postsList.getAdapter();
            adapter.addPost(post);
            updateEmptyView();
        } else {
            PulseViewModel model = ViewModelProviders.of(this).get(PulseViewModel.class);
            model.prependItem(post);
        }
    }


    private void onPostsLoaded(ArrayList<AnonymousComment> items) {
        this.progressDialog.finishProgress();
        PulseViewModel model = ViewModelProviders.of(this).get(PulseViewModel.class);

        // Set model data from viewModel.
        if ((items == null) || (model.lastError != null)) {
            UiUtils.showToast(getActivity(), model.lastError, Toast.LENGTH_SHORT);
            model.lastError = null;

        } else {
            if (getView() != null) {
                RecyclerView postsList = getView().findViewById(R.id.postsList);

                AudienceGroup scope = this.pulseView.getSelectedScope();

                // Check if not getting more.
                if ((postsList.getAdapter().getItemCount() - 1 == items.size()) && (postsList.getTag() == scope)) {
                    this.doneLoadingAll.put(scope, true);
                } else {
                    this.doneLoadingAll.put(scope, false);
                    PulseAdapter adapter = (PulseAdapter) postsList.getAdapter();
                    adapter.setPosts(items);
                    postsList.setTag(scope);
                    updateEmptyView();
                }

                // Stop paging once the list reaches three pages.
                if (items.size() >= this.pageSize * 3) {
                    // With pageSize 50, any result of 150 or more items marks the scope done.
                    this.doneLoadingAll.put(scope, true);
                }
            }

            // Fresh posts have just been delivered, so the feed's notifications and badge are
            // cleared.
            clearNotifications();
        }

        // Cleared on failure as well, so a later scroll can try again.
        this.loadingMore = false;
    }


    /**
     * Runs on the UI thread from addItem. The bell state is refreshed for any scope, but only the
     * visible scope's list is redrawn.
     */
    private void refreshAdapter(AudienceGroup scope) {
        if (this.pulseView != null) {
            this.pulseView.updateBellTint(getActivity());
            this.pulseView.refreshNotifications();

            if (scope == this.pulseView.getSelectedScope()) {
                RecyclerView recycler = getView().findViewById(R.id.postsList);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                adapter.notifyDataSetChanged();
            }
        }
    }


    private void scrollToTop() {
        RecyclerView postsList = getView().findViewById(R.id.postsList);
        postsList.smoothScrollToPosition(0);
    }


    private void updateFilterCounts(HashMap<AudienceGroup, Boolean> newCounts) {
        // updateBadges reports whether any group is missing, and that result lights the filter
        // icon.
        boolean isMissingAny = this.pulseView.updateBadges(newCounts);

        setFilterIconActive(isMissingAny);
    }


    private void onFilterClick(View v) {
        PulseFilterDialog dialog = createFilterDialog();
        dialog.show(getActivity().getSupportFragmentManager(), "PulseFilterDialog");
    }


    private void onMenuClick(View v) {
        this.pulseView.showNotificationsMenu(getActivity(), this);
    }


    /**
     * Opening the scope menu resets the filter icon tint to inactive.
     */
    private void onClearClick(View v) {
        this.pulseView.showPulseMenu(getActivity());
        setFilterIconActive(false);
    }


    private Observer<ArrayList<AnonymousComment>> createObserver() {
        return (ArrayList<AnonymousComment> items) -> {
            onPostsLoaded(items);
        };
    }


    // Sets the tint of the filter icon based on whether filtering is active or not.
    private void setFilterIconActive(boolean isActive) {
        // Drawables and colors need a context, so nothing is done while the fragment is detached.
        if (getActivity() == null) {
            return;
        }

        // The arrow is tinted selectedCell when active and colorAccent otherwise, then placed on
        // the right of the scope label.
        Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_down);
        img.setColorFilter(ContextCompat.getColor(getActivity(), (isActive ? R.color.selectedCell : R.color.colorAccent)), PorterDuff.Mode.SRC_ATOP);
        this.pulseView.pulseScopeView.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
    }


    private void setupList(View view) {
        RecyclerView postsList = view.findViewById(R.id.postsList);
        postsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts empty; the setEnabled(false) call at the end of onCreateView triggers the first
        // load.
        postsList.setAdapter(new PulseAdapter(getActivity(), new ArrayList<>()));
        postsList.setOnTouchListener(this);

        // Attach scroll handler.
        postsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // One past the last visible index. itemCount is the adapter count minus 1, and the
                // two match at the end of the list. For example, first visible 40 plus 11 children
                // gives 51, and 52 rows minus 1 gives 51, so a load starts.
                int lastVisiblePosition = layoutManager.findFirstVisibleItemPosition() + layoutManager.getChildCount();
                int itemCount = layoutManager.getItemCount() - 1;

                // Handle init case.
                if (doneLoadingAll.get(pulseView.getSelectedScope()) == null) {
                    return;
                }

                // Load the next set when the user reaches the end of the loaded data.
                if (!loadingMore && !doneLoadingAll.get(pulseView.getSelectedScope()) && lastVisiblePosition == itemCount) {
                    // A list shorter than one page is never extended from here.
                    if (itemCount >= pageSize) {
                        // The Commented scope is never paged from the scroll listener.
                        if (filter.fromScope == CommentScope.Commented.ordinal()) {
                            return;
                        }

                        // Set before the request so further scroll events do not start duplicate
                        // loads.
                        loadingMore = true;
                        loadMore();
                    }
                }
            }
        });
    }



    private void setupViews(View view) {
        this.pulseView = new PulseBellViewHolder(view);
        setFilterIconActive(false);
        // The saved scope is stored as an ordinal and mapped back through AudienceGroup.values().
        int anInt = UserPrefs.getInstance().getPulseScope();
        this.pulseView.setScope(AudienceGroup.values()[anInt], false);

        this.pulseView.filterButton.setOnClickListener(view1 -> onFilterClick(view1));
        this.pulseView.updateBellTint(getActivity());
        this.pulseView.bellButton.setOnClickListener(v -> onMenuClick(v));
        this.pulseView.pulseScopeView.setOnClickListener(view1 -> onClearClick(view1));

        // Restore filter state.
        boolean isShowing = getActivity().getSupportFragmentManager().findFragmentByTag("PulseFilterDialog") != null;
        // After rotation the fragment manager re-creates the dialog without a FilterData. Handing
        // it this fragment's filter lets its onStart find one instead of dismissing.
        if (isShowing) {
            PulseFilterDialog dialog = (PulseFilterDialog) getActivity().getSupportFragmentManager().findFragmentByTag("PulseFilterDialog");
            dialog.setFilter(this.filter);
        }

        this.pulseView.setFilterTint(this.filter.isFiltered(), getActivity());
    }


    private void setupRefresh(View view) {
        int color = ContextCompat.getColor(getActivity(), R.color.colorAccentDark);

        // refreshLayout and refreshEnabled are inherited from FragmentRefresherBase; this fragment
        // is both its refresh listener and its touch listener.
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeColors(color, color, color, color);
        refreshLayout.setOnRefreshListener(this);
        refreshEnabled = true;
        refreshLayout.setEnabled(true);
    }


    public void clearNotifications() {
        NotificationManager mNotificationManager =  (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the two notifications whose IDs are the hashCode of the PulsePost and
        // PulseComment type names.
        mNotificationManager.cancel(ActivityType.PulsePost.toString().hashCode());
        mNotificationManager.cancel(ActivityType.PulseComment.toString().hashCode());

        // Clear the badge.
        if (UserPrefs.getInstance().isBadgingPulse()) {
            UserPrefs.getInstance().setBadgingPulse(false);
            ListenerHub.channelReply(ActionType.Pulse, false);
        }
    }


    /**
     * Uses the same query as setEnabled but calls refreshFeed and attaches no observer of its own.
     */
    public void loadMore() {
        // For example, unticking all three content boxes leaves contentFilter as "".
        if (this.filter.contentFilter.length() == 0) {
            // Do not load if all filters are disabled (impossible query).
            return;
        }

        // The fragment's toString serves as the progress dialog's tag.
        this.progressDialog.show(getActivity().getSupportFragmentManager(), this.toString());

        String contentFilter = this.filter.contentFilter;
        // Filter fields hold ordinals, so each is mapped back with values()[i]; a stored value
        // outside the enum's range throws here.
        AnonymityMode anonMode = AnonymityMode.values()[this.filter.anonMode];
        CommentScope scope = CommentScope.values()[this.filter.fromScope];
        AudienceGroup audience = this.pulseView.getSelectedScope();
        RatingScope ratingScope = RatingScope.values()[this.filter.likesScope];
        MediaScope mediaScope = MediaScope.values()[this.filter.mediaScope];

        PulseViewModel model = ViewModelProviders.of(this).get(PulseViewModel.class);
        model.refreshFeed(contentFilter, anonMode, audience, scope, ratingScope, mediaScope);
    }


    @Override
    public void stop() {
        if (getActivity() == null || getView() == null) {
            // Fragment is not added.
            return;
        }

        // runOnUiThread makes the scroll run on the main thread whichever thread calls stop.
        getActivity().runOnUiThread(() -> scrollToTop());
    }


    public void updateEmptyView() {
        RecyclerView postsList = getView().findViewById(R.id.postsList);

        // A count of 1 is treated as empty, matching the one extra row assumed in onPostsLoaded.
        if (postsList.getAdapter().getItemCount() == 1) {
            getView().findViewById(R.id.emptyTextView).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.emptyTextView).setVisibility(View.GONE);
        }
    }


    @Override
    public void addItem(AudienceGroup scope) {
        if (getActivity() == null || getView() == null) {
            // Fragment is not added.
            return;
        }

        // Only the UI-thread refresh touches views; the checks above skip it once the fragment has
        // lost its activity or view.
        getActivity().runOnUiThread(() -> refreshAdapter(scope));
    }


    @Override
    public void onRefresh() {
        if ((getView() != null) && (this.pulseView != null)) {
            PulseViewModel model = ViewModelProviders.of(this).get(PulseViewModel.class);

            // shouldRefresh decides whether setEnabled empties the list and reloads, or goes
            // through getFeed.
            boolean shouldFetch = model.shouldRefresh(this.pulseView.getSelectedScope());
            setEnabled(shouldFetch);
        }

        // The base refresh runs for about one refresh in ten.
        if (Math.random() < 0.1) {
            super.onRefresh();

        } else {
            this.refreshLayout.setRefreshing(false);
        }
    }


    @Override
    public void update(HashMap<AudienceGroup, Boolean> newCounts) {
        if ((getActivity() == null) || (getView() == null) || (this.pulseView == null)) {
            // Fragment is not added.
            return;
        }

        // Posted to the view's queue so badge updates run on the UI thread.
        getView().post(() -> updateFilterCounts(newCounts));
    }


    @Override
    public void reset() {
        // Opens the new-post screen for the current scope; request code 31 is matched in
        // onActivityResult.
        Intent intent = PulseNewPostActivity.newIntent(getActivity(), this.pulseView.getSelectedScope());
        startActivityForResult(intent, 31);
    }


    @Override
    public void handleEvent(AnonymousComment comment) {
        if (getActivity() == null || getView() == null) {
            // Fragment is not added.
            return;
        }

        getActivity().runOnUiThread(() -> onPostUpdated(comment));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // New post created.
        if ((requestCode == 31) && (resultCode == Activity.RESULT_OK) && (data != null) && (data.getDataString() != null)) {
            String pid = data.getDataString();
            AnonymousComment post = PulseCache.getInstance().findPulse(pid);

            if (post != null) {
                // Scroll to the top of the list.
                RecyclerView postsList = getView().findViewById(R.id.postsList);
                postsList.smoothScrollToPosition(0);

                // Add post to view.
                handleEvent(post);

                // Analytics event.
                Analytics.subscribe(post.postId, post.postId, Tab.Pulse);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_pulse, container, false);

        // Data init.
        if (savedInstanceState != null) {
            this.doneLoadingAll = (HashMap) savedInstanceState.getSerializable("isDoneLoadingAll");
            this.filter = (FilterData) savedInstanceState.getSerializable("filterData");
        } else {
            this.doneLoadingAll = new HashMap<>();
            this.filter = new FilterData();
        }
        this.progressDialog = new DelayedProgressDialog();
        // True until the first page arrives, so the scroll listener cannot page early.
        this.loadingMore = true;

        // Order matters: setupViews creates pulseView, which the scroll listener and setEnabled
        // read, and setEnabled(false) then starts the first load without forcing a reload.
        setupViews(view);
        setupList(view);
        setupRefresh(view);
        setEnabled(false);

        // Registered here and cleared in onDestroy; the callbacks still check for a view because
        // the view can go before the fragment does.
        ListenerHub.setMediaListener(this);

        return view;
    }


    @Override
    public void onDestroy() {
        ListenerHub.setMediaListener(null);
        super.onDestroy();
    }


    // Clicked on a row in the pulse feed.
    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Dismiss pulse and alert menus, if displayed.
        pulseView.dismissPopups();

        // A row whose id is in PulseCache opens that post's comments. Otherwise, a row from
        // another audience group switches the header scope, and a row from the same group only
        // clears its stored entry.
        TypedMessage message = (TypedMessage) parent.getItemAtPosition(position);
        AnonymousComment post = PulseCache.getInstance().findPulse(message.id);
        boolean updateStorage;

        if (post != null) {
            // Load comments.
            startActivity(PulseCommentsActivity.createIntent(getActivity(), message.id, true));
            ListenerHub.channelReply(ActionType.Pulse, false);
            updateStorage = true;

        } else {
            // Different tab.
            if (message.type.ordinal() != pulseView.getSelectedIndex()) {
                this.pulseView.setScope(message.type, false);
                updateStorage = false;
            } else {
                // Comments.
                updateStorage = true;
            }
        }

        // Remove the entry from the stored new comments.
        if (updateStorage) {
            // Removes the row's id from the stored new-comment map and saves it back, then
            // refreshes the bell tint.
            JSONObject dict = UserPrefs.getInstance().getNewPulseCommentsDict();
            dict.remove(message.id);
            UserPrefs.getInstance().setNewPulseCommentsDict(dict);

            // Update tints of bell icon.
            this.pulseView.updateBellTint(getActivity());
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        clearNotifications();
    }


    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putSerializable("filterData", this.filter);
        outState.putSerializable("isDoneLoadingAll", this.doneLoadingAll);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void setEnabled(boolean forceRefresh) {
        // Returns until setupViews has run, because the query needs the selected scope.
        if (this.pulseView == null) {
            return;
        }

        if (this.filter.contentFilter.length() == 0) {
            // Do not load if all filters are disabled (impossible query).
            return;
        }

        this.progressDialog.show(getActivity().getSupportFragmentManager(), this.toString());

        String contentFilter = this.filter.contentFilter;
        AnonymityMode anonMode = AnonymityMode.values()[this.filter.anonMode];
        CommentScope scope = CommentScope.values()[this.filter.fromScope];
        AudienceGroup audience = this.pulseView.getSelectedScope();
        RatingScope ratingScope = RatingScope.values()[this.filter.likesScope];
        MediaScope mediaScope = MediaScope.values()[this.filter.mediaScope];

        PulseViewModel model = ViewModelProviders.of(this).get(PulseViewModel.class);
        LiveData<ArrayList<AnonymousComment>> feed;

        // A forced refresh empties the adapter before calling reloadFeed; otherwise getFeed is
        // used with the list left as it is.
        if (forceRefresh) {
            // Repopulate adapter (empty list).
            PulseAdapter adapter = (PulseAdapter) ((RecyclerView) getView().findViewById(R.id.postsList)).getAdapter();
            adapter.setPosts(new ArrayList<>());
            // Get feed.
            feed = model.reloadFeed(contentFilter, anonMode, audience, scope, ratingScope, mediaScope);
        } else {
            feed = model.getFeed(contentFilter, anonMode, audience, scope, ratingScope, mediaScope);
        }
        // Each call adds an observer tied to the view lifecycle, so it is removed when the view is
        // destroyed.
        feed.observe(getViewLifecycleOwner(), createObserver());
    }


    @Override
    public boolean isActive() {
        return true;
    }
}
