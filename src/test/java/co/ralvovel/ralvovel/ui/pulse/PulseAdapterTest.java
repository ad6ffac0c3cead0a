/*
 * Binds PulseAdapter rows by hand inside a plain AppCompat activity. It reads the counts, like
 * button and pin of two posts built in the test. Position 0 of the adapter is the new-post cell,
 * so post i sits at adapter position i + 1.
 */
package co.ralvovel.ralvovel.ui.pulse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.data.AnonymousComment;
import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.MessageKind;
import co.ralvovel.ralvovel.R;

// A feed row shows what the feed task stored in the post: likes, comments, own like, pin.
@RunWith(RobolectricTestRunner.class)
public class PulseAdapterTest {

    /**
     * Asks the adapter for the view type of the position, so the holder matches the row there. It
     * then binds the holder inside a RecyclerView that has a layout manager.
     */
    private View bind(PulseAdapter adapter, AppCompatActivity activity, int position) {
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void aFeedRowShowsTheCountsLikeStateAndPinOfItsPost() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        ArrayList<AnonymousComment> posts = new ArrayList<>();
        // as PulsePostsTask builds them: ..., time, comment count, likes, liked, new comments, pin
        posts.add(new AnonymousComment("p1", "ann", "hello pulse", MessageKind.Text, false, Emotion.Joy,
                AudienceGroup.World, System.currentTimeMillis(), 3, 5, false, false, 1));
        posts.add(new AnonymousComment("p2", "bob", "liked already", MessageKind.Text, false, Emotion.Joy,
                AudienceGroup.World, System.currentTimeMillis(), 0, 1, true, false, 0));
        PulseAdapter adapter = new PulseAdapter(activity, posts);
        assertEquals(3, adapter.getItemCount()); // the new-post cell comes first

        // Position 1 holds the first post.
        View first = bind(adapter, activity, 1);
        assertEquals("hello pulse", ((TextView) first.findViewById(R.id.postText)).getText().toString());
        assertEquals("5 likes", ((TextView) first.findViewById(R.id.pulseLikeCount)).getText().toString());
        assertEquals("3 comments", ((TextView) first.findViewById(R.id.pulseCommentCount)).getText().toString());
        assertTrue(first.findViewById(R.id.pulseLike).isEnabled());
        assertEquals(View.VISIBLE, first.findViewById(R.id.pin).getVisibility());
        // The comment button carries the post's pid as its tag.
        assertEquals("p1", first.findViewById(R.id.pulseComment).getTag());

        View second = bind(adapter, activity, 2);
        // A count of 0 leaves the comment label empty rather than "0 comments".
        assertEquals("", ((TextView) second.findViewById(R.id.pulseCommentCount)).getText().toString());
        // Already liked, so the like button is disabled.
        assertFalse(second.findViewById(R.id.pulseLike).isEnabled());
        // Pin 0 hides the pin with INVISIBLE, not GONE, so the row keeps the pin's space.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.pin).getVisibility());
    }
}
