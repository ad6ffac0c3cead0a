package postlist;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.data.Post2;
import app.forum.VipForumGetPostsTask;

import java.util.ArrayList;

/**
 * Posts of one VIP forum topic, loaded in pages; the offset is the number of posts held. A failed
 * load leaves its message in error and notifies the observers with the posts held so far.
 */
public class PostsViewModel extends ViewModel {
    public String error;
    private MutableLiveData<ArrayList<Post2>> posts;

    public LiveData<ArrayList<Post2>> getPosts(String topicId) {
        if (posts == null) {
            posts = new MutableLiveData<>();
            fetchPosts(topicId, 0);
        }
        return posts;
    }

    public LiveData<ArrayList<Post2>> reload(String topicId) {
        error = null;
        posts = null;
        return getPosts(topicId);
    }

    public void loadMore(String topicId) {
        fetchPosts(topicId, posts.getValue() != null ? posts.getValue().size() : 0);
    }

    private void fetchPosts(String topicId, int offset) {
        final MutableLiveData<ArrayList<Post2>> target = posts;
        VipForumGetPostsTask task = new VipForumGetPostsTask(topicId, offset);
        task.setListener(new VipForumGetPostsTask.Listener() {
            @Override
            public void onResult(ArrayList<Post2> more) {
                if (target != posts) return;
                ArrayList<Post2> held = posts.getValue() == null ? new ArrayList<>() : posts.getValue();
                held.addAll(more);
                posts.setValue(held);
            }

            @Override
            public void onError(String message) {
                if (target != posts) return;
                error = message;
                posts.setValue(posts.getValue() == null ? new ArrayList<>() : posts.getValue());
            }
        });
        task.send();
    }
}
