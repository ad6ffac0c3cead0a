/*
 * Keeps one LiveData list of anonymous comments per audience group and loads pages into it. Pages
 * come from PulseCache for the Commented reader scope and from a PulsePostsTask otherwise. getFeed
 * creates a feed on first use or once it is two hours old, refreshFeed appends the next page using
 * the current list size as the offset, and reloadFeed throws the feed away to start over. Every
 * load builds a new list from the old items plus the new ones, sets it, and records the fetch time
 * for that audience. Network callbacks drop their result if the feed was replaced while the
 * request was in flight.
 */
package app.ui.pulse;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.cache.ChatText;
import app.cache.PulseCache;

import app.model.AnonymityMode;
import app.model.AudienceGroup;
import app.model.CommentScope;
import app.model.MediaScope;
import app.model.RatingScope;

import app.network.PulsePostsTask;

import app.data.AnonymousComment;

import java.util.ArrayList;
import java.util.HashMap;

public class PulseViewModel extends ViewModel {
    /**
     * Created lazily by getFeed. prependItem and fetchFeed read it without a null check, so
     * getFeed must run first.
     */
    private HashMap<AudienceGroup, MutableLiveData<ArrayList<AnonymousComment>>> feedsByScope;
    /**
     * Written only when a load succeeds, so a feed whose first fetch failed has no entry here.
     */
    private HashMap<AudienceGroup, Long> lastFetchTimes;

    /**
     * Null after a successful load or a reloadFeed; otherwise holds the error type from the last
     * failed network load.
     */
    public String lastError;

    public PulseViewModel() {
        lastFetchTimes = new HashMap<>();
    }

    // This is a bit hacky, but call it on your own risk
    public void prependItem(AnonymousComment item) {
        // Edits the current list in place without calling setValue, so observers see the item only
        // at their next read or update. Audiences with no loaded list are ignored.
        if (feedsByScope.containsKey(item.audience) && feedsByScope.get(item.audience).getValue() != null) {
            feedsByScope.get(item.audience).getValue().add(0, item);
        }
    }

    public boolean shouldRefresh(AudienceGroup audience) {
        // Example: a last fetch 30 s ago gives true, while one 5 s ago gives true in about one
        // call in four, from the random draw.
        return !lastFetchTimes.containsKey(audience)
                || lastFetchTimes.get(audience) < ChatText.nowMillis() - 20000
                || Math.random() < 0.25;
    }

    public LiveData<ArrayList<AnonymousComment>> getFeed(final String subhejt,
                                                         final AnonymityMode anonymity,
                                                         final AudienceGroup audience,
                                                         final CommentScope readerScope,
                                                         final RatingScope ratingScope,
                                                         final MediaScope mediaScope) {
        // Create the hashmap the first time
        if (feedsByScope == null) {
            feedsByScope = new HashMap<>();
        }

        // A missing feed, or one last loaded more than 2 hours (7,200,000 ms) ago, gets a new
        // LiveData and a load from offset 0. Observers of the old object get no further updates.
        if (!feedsByScope.containsKey(audience)) {
            feedsByScope.put(audience, new MutableLiveData<>());
            fetchFeed(subhejt, anonymity, audience, readerScope, ratingScope, mediaScope, 0);
        } else if (lastFetchTimes.containsKey(audience) && lastFetchTimes.get(audience) < ChatText.nowMillis() - 2 * 60 * 60 * 1000) {
            feedsByScope.put(audience, new MutableLiveData<>());
            fetchFeed(subhejt, anonymity, audience, readerScope, ratingScope, mediaScope, 0);
        }

        // Return the livedata object in every case
        return feedsByScope.get(audience);
    }

    // Just like getFeed(), but does not throw away the scrolling position
    public void refreshFeed(final String subhejt,
                            final AnonymityMode anonymity,
                            final AudienceGroup audience,
                            final CommentScope readerScope,
                            final RatingScope ratingScope,
                            final MediaScope mediaScope) {
        if (feedsByScope != null && feedsByScope.containsKey(audience)) {
            // The current item count is the paging offset: with 40 items loaded, the fetch starts
            // at 40 and appends.
            int scroll = feedsByScope.get(audience).getValue() != null ? feedsByScope.get(audience).getValue().size() : 0;
            fetchFeed(subhejt, anonymity, audience, readerScope, ratingScope, mediaScope, scroll);
        } else {
            // With no existing feed, this falls back to a first load from offset 0.
            getFeed(subhejt, anonymity, audience, readerScope, ratingScope, mediaScope);
        }
    }


    public LiveData<ArrayList<AnonymousComment>> reloadFeed(final String subhejt,
                                                            final AnonymityMode anonymity,
                                                            final AudienceGroup audience,
                                                            final CommentScope readerScope,
                                                            final RatingScope ratingScope,
                                                            final MediaScope mediaScope) {
        // Remove the feed of this audience
        if (feedsByScope != null)
            feedsByScope.remove(audience);
        // Cleared so that observers of the new feed don't see an error from the one that was
        // discarded.
        lastError = null;

        // This will recreate the feed
        return getFeed(subhejt, anonymity, audience, readerScope, ratingScope, mediaScope);
    }

    private void fetchFeed(final String subhejt,
                          final AnonymityMode anonymity,
                          final AudienceGroup audience,
                          final CommentScope readerScope,
                          final RatingScope ratingScope,
                          final MediaScope mediaScope,
                          final int start) {
        // The Commented scope is served from PulseCache without a network call. Its items come
        // whole at start 0; a later page (start above 0) adds none of them again.
        if (readerScope == CommentScope.Commented) {
            lastError = null;
            // Try to cope with the demand of history scope
            ArrayList<AnonymousComment> merged = new ArrayList<>();
            // Copied into a new list so that setValue hands observers a different object.
            merged.addAll(feedsByScope.get(audience).getValue() == null
                        ? new ArrayList<>()
                        : feedsByScope.get(audience).getValue());

            if (start == 0) merged.addAll(PulseCache.getInstance().getAllItems());

            // Add the items to the list and set it to the view
            feedsByScope.get(audience).setValue(merged);
            lastFetchTimes.put(audience, ChatText.nowMillis());
        } else {
            // Captured so the callbacks can tell whether reloadFeed or the two-hour expiry
            // replaced the feed while the request was in flight.
            final MutableLiveData<ArrayList<AnonymousComment>> requestFeed = feedsByScope.get(audience);
            PulsePostsTask task = new PulsePostsTask(subhejt, anonymity, audience, readerScope, ratingScope, mediaScope, start);
            task.setListener(new PulsePostsTask.PulsePostsListener() {
                @Override
                public void onError(String type) {
                    // A replaced feed makes this result stale, so it is dropped without touching
                    // lastError.
                    if (feedsByScope.get(audience) != requestFeed) {
                        return;
                    }
                    // Setting the same list again fires the observers, which then read lastError.
                    lastError = type;
                    // Notify observers
                    feedsByScope.get(audience).setValue(feedsByScope.get(audience).getValue());
                }

                @Override
                public void onPosts(ArrayList<AnonymousComment> list) {
                    if (feedsByScope.get(audience) != requestFeed) {
                        return;
                    }
                    lastError = null;

                    ArrayList<AnonymousComment> merged = new ArrayList<>();
                    merged.addAll(feedsByScope.get(audience).getValue() == null
                                  ? new ArrayList<>()
                                  : feedsByScope.get(audience).getValue());

                    // New results are appended after the existing items, matching the offset
                    // passed as start.
                    merged.addAll(list);

                    // Set it to the view
                    feedsByScope.get(audience).setValue(merged);

                    // Only a success records the time, which shouldRefresh and the two-hour expiry
                    // read.
                    lastFetchTimes.put(audience, ChatText.nowMillis());
                }
            });
            task.send();
        }
    }
}
