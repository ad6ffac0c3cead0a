/*
 * Holds the screen's tip list as LiveData and fills it page by page through
 * ParadiseTipsPostsRequest. getTips starts the first load only once, and loadMoreTips asks for the
 * next page at an offset equal to the current list size. reloadTips and setTips replace the
 * LiveData, so replies to older requests are ignored.
 */
package tips.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import app.network.ParadiseTipsPostsRequest;

import java.util.ArrayList;

import app.data.TipsPost;

public class TipsViewModel extends ViewModel {
    private MutableLiveData<ArrayList<TipsPost>> tips;
    public String nextCursor;

    private void loadTips(String optionsQueryString, String exploreTags, int offset) {
        // Captures the LiveData that is current at send time; a reply arriving after reloadTips or
        // setTips replaced it is dropped.
        final MutableLiveData<ArrayList<TipsPost>> requestHolder = tips;
        ParadiseTipsPostsRequest request = new ParadiseTipsPostsRequest(optionsQueryString, exploreTags, offset);

        request.setListener(new ParadiseTipsPostsRequest.ParadiseTipsPostsListener() {
            @Override
            public void onPostsLoaded(ArrayList<TipsPost> successfulPosts) {
                if (requestHolder != tips) {
                    return;
                }
                nextCursor = null;
                // A new list is built and set so observers receive a fresh object. For example, 20
                // loaded tips plus a page of 10 gives 30, and when there is no value yet only the
                // page is used.
                ArrayList<TipsPost> newTips = new ArrayList<>();
                newTips.addAll((tips.getValue() != null) ? tips.getValue() : newTips);
                newTips.addAll(successfulPosts);

                tips.setValue(newTips);
            }

            @Override
            public void onError(String responseCursor) {
                if (requestHolder != tips) {
                    return;
                }
                // On error, the callback's argument is kept as the cursor, and the current list
                // (or an empty one) is set again so observers still get an update.
                nextCursor = responseCursor;
                tips.setValue(tips.getValue() == null ? new ArrayList<>() : tips.getValue());
            }
        });

        request.send();
    }

    // Kick off the initial tip posts load
    public LiveData<ArrayList<TipsPost>> getTips(String optionsQueryString, String exploreTags) {
        if (tips == null) {
            tips = new MutableLiveData<ArrayList<TipsPost>>();
            loadTips(optionsQueryString, exploreTags, 0);
        }

        return tips;
    }

    // Load more posts
    public void loadMoreTips(String optionsQueryString, String exploreTags) {
        // getTips must run first, since tips is null before it. The offset is the loaded count, so
        // 30 loaded tips gives offset 30.
        loadTips(optionsQueryString, exploreTags, tips.getValue() != null ? tips.getValue().size() : 0);
    }

    public LiveData<ArrayList<TipsPost>> reloadTips(String optionsQueryString, String exploreTags) {
        nextCursor = null;
        this.tips = null;
        return getTips(optionsQueryString, exploreTags);
    }

    // Update tips
    public LiveData<ArrayList<TipsPost>> setTips(ArrayList<TipsPost> newTips) {
        tips = new MutableLiveData<ArrayList<TipsPost>>();
        tips.setValue(newTips);

        return tips;
    }
}
