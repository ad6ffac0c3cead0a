/*
 * Binds the posts of one topic into item_vipforum_post rows and opens a post's comments on a tap.
 * The held list can be replaced whole with setPosts or grown at the top with addItem, and the
 * click handler reads the same list by the row's current position.
 */
package postlist;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Post2;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.paradise.vip.comments.VIPLoungeCommentsListActivity;

import java.util.ArrayList;

/**
 * Rows of a VIP forum topic: title, author with age, and comment count. A tap opens the post's
 * comments.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.PostHolder> {
    private final Activity activity;
    private final String topicId;
    /**
     * The caller's list is held, not copied, so addItem inserts into the caller's list too.
     */
    private ArrayList<Post2> posts;

    public PostsAdapter(Activity activity, String topicId, ArrayList<Post2> posts) {
        this.activity = activity;
        this.topicId = topicId;
        this.posts = posts;
    }

    public void setPosts(ArrayList<Post2> posts) {
        this.posts = posts;
        notifyDataSetChanged();
    }

    public void addItem(Post2 post) {
        // A new post goes to index 0 and only that row is announced, so the others shift down by
        // one without a full redraw.
        posts.add(0, post);
        notifyItemInserted(0);
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    @Override
    public PostHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PostHolder(activity.getLayoutInflater().inflate(R.layout.item_vipforum_post, parent, false));
    }

    @Override
    public void onBindViewHolder(PostHolder holder, int position) {
        Post2 post = posts.get(position);
        holder.title.setText(post.displayName);
        // The second line joins the author and the post's age with a middle dot.
        holder.timeUser.setText(post.author + " · " + post.timeAgo());
        holder.count.setText(String.valueOf(post.count));
    }

    public class PostHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView timeUser;
        private final TextView count;

        public PostHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            timeUser = itemView.findViewById(R.id.timeuser);
            count = itemView.findViewById(R.id.commentCount);
            // PostHolder is an inner class so its click handler can reach the adapter's posts and
            // activity.
            itemView.setOnClickListener(this::onPostClick);
        }

        private void onPostClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition is negative while the row has no position, e.g. during removal,
            // and the upper bound guards against a list replaced since binding.
            if (position < 0 || position >= posts.size())
                return;
            activity.startActivity(VIPLoungeCommentsListActivity.newIntent(activity, topicId, posts.get(position).id));
        }
    }
}
