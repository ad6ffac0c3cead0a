/*
 * Shows the posts of one forum topic in a RecyclerView backed by PostsViewModel, with
 * pull-to-refresh, paging on scroll and an add button that opens VIPLoungeNewPostActivity.
 * loadPosts attaches one observer to the view model's LiveData. Every delivery goes through
 * onPostsLoaded, which swaps the adapter's list and decides whether paging should stop. The scroll
 * listener and onPostsLoaded share the isLoading and allPostsLoaded flags so that only one page
 * request runs at a time. A post created on the new-post screen comes back through
 * onActivityResult under request code 41 and is added to the adapter on the UI thread.
 */
package co.ralvovel.ralvovel.ui.paradise.vip.posts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import app.cache.ContactCache;
import app.cache.SectionCache;
import app.cache.UiUtils;

import app.data.Post2;

import postlist.PostsAdapter;
import postlist.PostsViewModel;

import java.util.ArrayList;

public class VIPLoungePostsListActivity extends RalvoVelBaseActivity {

    private String topicId;
    /**
     * True from the moment the scroll listener asks for a page until onPostsLoaded runs.
     */
    private boolean isLoading;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stops further paging once a delivery brings no change in count or the list reaches 150
     * posts. It is reset whenever a delivery replaces the list.
     */
    private boolean allPostsLoaded;

    /**
     * With reload set, the adapter is emptied first, so stale rows are not shown while the view
     * model fetches again.
     */
    private void loadPosts(boolean reload) {
        progressDialog.show(this.getSupportFragmentManager(),this.toString());

        PostsViewModel entriesViewModel = ViewModelProviders.of(this).get(PostsViewModel.class);
        LiveData<ArrayList<Post2>> posts = null;

        if (reload) {
            PostsAdapter entriesAdapter = (PostsAdapter) ((RecyclerView) findViewById(R.id.vipPostList)).getAdapter();
            entriesAdapter.setPosts(new ArrayList<Post2>());
            posts = entriesViewModel.reload(topicId);
        } else {
            posts = entriesViewModel.getPosts(topicId);
        }

        // Observing only when nobody observes yet keeps onPostsLoaded from being attached once per
        // call. When an observer already exists, the spinners are stopped here and further data
        // goes to that existing observer.
        if (!posts.hasObservers()) {
            posts.observe(this, postsCallback());
        } else {
            progressDialog.finishProgress();
            refreshLayout.setRefreshing(false);
        }
    }

    private void loadNextPage() {
        PostsViewModel viewModel = ViewModelProviders.of(this).get(PostsViewModel.class);
        // The result arrives through the observer attached in loadPosts, not through a return
        // value.
        viewModel.loadMore(topicId);
    }

    private void addPost(Post2 post) {
        if (post == null)
            return;

        RecyclerView recycler = (RecyclerView) findViewById(R.id.vipPostList);
        if (recycler.getAdapter() != null) {
            PostsAdapter postsAdapter = (PostsAdapter) recycler.getAdapter();
            postsAdapter.addItem(post);
        }
    }

    private void onPostsLoaded(ArrayList<Post2> posts) {
        progressDialog.finishProgress();
        refreshLayout.setRefreshing(false);
        PostsViewModel viewModel = ViewModelProviders.of(this).get(PostsViewModel.class);
        // A non-null list is used only when the view model holds no error. Otherwise the error
        // text is shown once and then cleared, so the next delivery does not show it again.
        if (posts != null && viewModel.error == null) {
            RecyclerView recycler = (RecyclerView) findViewById(R.id.vipPostList);
            // Check if we might already have the same posts
            if (recycler.getAdapter().getItemCount() != posts.size() || recycler.getLayoutManager().getItemCount() != posts.size()) {
                // Example: with 25 rows shown and 50 delivered, the list is replaced and paging
                // stays open. With 50 shown and 50 delivered, nothing is replaced and the else
                // branch marks all posts loaded.
                allPostsLoaded = false;
                PostsAdapter entryAdapter = (PostsAdapter) recycler.getAdapter();
                entryAdapter.setPosts(posts);
            } else
                allPostsLoaded = true;
            // Acts as a hard cap: at 150 or more posts no further page is requested, even if the
            // last page added rows.
            if (posts.size() >= 150)
                allPostsLoaded = true;
        } else {
            UiUtils.showToast(this, viewModel.error, Toast.LENGTH_SHORT);
            viewModel.error = null;
        }

        // Cleared on success and on error alike, so the scroll listener can ask again.
        isLoading = false;
    }

    private void onRefresh() {
        loadPosts(true);
    }

    public static Intent createIntent(Context context, String topicId) {
        Intent intent = new Intent(context, VIPLoungePostsListActivity.class);
        intent.putExtra("topicID", topicId);
        return intent;
    }

    private Observer<ArrayList<Post2>>  postsCallback() {
        return posts -> onPostsLoaded(posts);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 41 is the request code used when onOptionsItemSelected opens the new-post screen.
        if (requestCode != 41)
            return;

        if (resultCode != Activity.RESULT_OK || data == null || data.getDataString() == null) {
            return;
        }

        // The data string is the entry id set by the new-post screen. The post is added only if
        // SectionCache holds an entry under that id.
        Post2 post = SectionCache.getInstance().getSection(data.getDataString());
        if (post == null)
            return;

        RecyclerView recycler = (RecyclerView) findViewById(R.id.vipPostList);
        if (recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0) {
            recycler.smoothScrollToPosition(0);
        }
        addPostOnUiThread(post);
    }

    public void addPostOnUiThread(Post2 post) {
        // addPost touches the adapter, so the call is posted to the UI thread.
        runOnUiThread(() -> addPost(post));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vipforum_posts);

        topicId = getIntent().getStringExtra("topicID");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.vipPostList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts empty. The first rows arrive through loadPosts(true) at the end of
        // onCreate.
        PostsAdapter entryAdapter = new PostsAdapter(this, topicId, new ArrayList<Post2>());
        recyclerView.setAdapter(entryAdapter);

        // Add a divider between list items
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The first visible position plus the number of attached children gives the
                // position just past the last visible row. For example, a first visible position
                // of 20 with 5 children gives 25, which equals a total of 25 when the last row is
                // on screen.
                int visibleItemCount = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() + recyclerView.getLayoutManager().getChildCount();
                int totalItemCount = recyclerView.getLayoutManager().getItemCount();

                // Lists shorter than 25 rows never page. isLoading is set before the request, so
                // further scroll events do nothing until onPostsLoaded clears it.
                if (!isLoading && !allPostsLoaded &&  visibleItemCount == totalItemCount && totalItemCount >= 25) {
                    isLoading = true;
                    loadNextPage();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(() -> onRefresh());

        // Starts through the reload path, which empties the adapter before asking the view model.
        loadPosts(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The add menu appears for any non-null topic other than "annoucement". Special users get
        // it on every topic, including a null id.
        if ((topicId != null && !topicId.equals("annoucement")) || ContactCache.isSpecialUser()) {
            // Only special users can add to the announcement topic
            menuInflater.inflate(R.menu.menu_vip_posts, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.menu_add) {
            return super.onOptionsItemSelected(item);
        }

        Intent intent = VIPLoungeNewPostActivity.createIntent(this, topicId);
        // The request code must match the check in onActivityResult, or the new post will not be
        // added.
        startActivityForResult(intent, 41);

        return true;
    }
}
