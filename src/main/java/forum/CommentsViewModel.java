/*
 * Holds one thread's comments as LiveData for a screen. The first request uses the cached thread
 * when it already holds all its children; otherwise it fetches from the server starting at 0.
 * reload drops the LiveData and cursor, so callbacks from earlier fetches see a different target
 * and stop.
 */
package forum;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.cache.SectionCache;

import app.forum.VipForumGetCommentsTask;

import java.util.ArrayList;

import app.data.Comment;
import app.data.Post2;

public class CommentsViewModel extends ViewModel {
    /**
     * Set from the onError argument and cleared by reload.
     */
    public String cursor;
    private MutableLiveData<ArrayList<Comment>> comments;

    /**
     * Only the first threadId matters; later calls return the same LiveData until reload.
     */
    public LiveData<ArrayList<Comment>> getComments(String threadId) {
        if (comments == null) {
            comments = new MutableLiveData<>();
            Post2 thread = SectionCache.getInstance().getSection(threadId);
            // For example, a count of 12 with 12 cached children uses the cache, while 11 children
            // starts a fetch.
            if (thread != null && thread.count == thread.children.size()) {
                comments.setValue(thread.children);
            } else {
                fetchComments(threadId, 0);
            }
        }
        return comments;
    }

    public LiveData<ArrayList<Comment>> reload(String threadId) {
        cursor = null;
        comments = null;
        return getComments(threadId);
    }

    private void fetchComments(String postId, int cursor) {
        VipForumGetCommentsTask task = new VipForumGetCommentsTask(postId, cursor);
        // Captured so a callback that finishes after reload changes nothing.
        final MutableLiveData<ArrayList<Comment>> target = comments;
        task.setListener(new VipForumGetCommentsTask.Listener() {
            @Override
            public void onResult(ArrayList<Comment> more) {
                if (target != comments) return;
                // The new comments are appended to the held list, then setValue notifies
                // observers.
                ArrayList<Comment> held = comments.getValue() == null ? new ArrayList<>() : comments.getValue();
                held.addAll(more);
                comments.setValue(held);
            }

            @Override
            public void onError(String cursor) {
                if (target != comments) return;
                CommentsViewModel.this.cursor = cursor;
                // Sets the same value again so observers still get a callback after an error.
                comments.setValue(comments.getValue());
            }
        });
        task.send();
    }
}
