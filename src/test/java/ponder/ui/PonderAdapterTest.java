/*
 * Builds PonderPost lists by hand, gives them to a PonderAdapter and checks the bound rows with no
 * backend involved. themedActivity supplies a host activity with an AppCompat theme, and bind
 * drives the adapter's create-then-bind steps for one position. The assertions read only what a
 * row exposes: view text, tags, visibility and enabled state. They therefore fix how post fields
 * turn into row state, not how the adapter computes it.
 */
package ponder.ui;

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

import app.data.PonderPost;
import app.model.MessageKind;
import app.model.TopicCategory;
import app.model.VoteState;
import co.ralvovel.ralvovel.R;

// A Ponder row shows what the posts task stored: asks, answers, pin, vote state, and the post id
// that opens its answers.
@RunWith(RobolectricTestRunner.class)
public class PonderAdapterTest {

    private AppCompatActivity themedActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() runs onCreate, so the AppCompat widgets
        // inflated in the rows find a Theme.AppCompat theme in place.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    private View bind(PonderAdapter adapter, AppCompatActivity activity, int position) {
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        // Asks for the position's view type first, as RecyclerView would, so a row with its own
        // layout gets the matching holder; a fresh parent per call keeps rows from sharing
        // holders.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void aPonderRowShowsAsksAnswersPinAndVoteStateOfItsPost() {
        AppCompatActivity activity = themedActivity();
        ArrayList<PonderPost> posts = new ArrayList<>();
        // as FetchPostsTask builds them: pid, user, text, kind, category, views, answered, votes,
        // own vote, time, answer count, new answers, pin
        posts.add(new PonderPost("p1", "ann", "why is the sky blue?", MessageKind.Text, TopicCategory.General,
                4, false, 3, VoteState.NONE, System.currentTimeMillis(), 2, false, 1));
        posts.add(new PonderPost("p2", "bob", "tea or coffee?", MessageKind.Text, TopicCategory.General,
                1, false, 0, VoteState.UP, System.currentTimeMillis(), 0, false, 0));
        PonderAdapter adapter = new PonderAdapter(activity, posts);

        View first = bind(adapter, activity, 0);
        // With 4 views and 2 answers the counts read "4 asks" and "2 answers" joined by two tabs,
        // and the viewNow tag carries the post id, here p1.
        assertEquals("4 asks\t\t2 answers", ((TextView) first.findViewById(R.id.responseCount)).getText().toString());
        assertEquals("p1", first.findViewById(R.id.viewNow).getTag());
        assertEquals(View.VISIBLE, first.findViewById(R.id.pin).getVisibility());
        assertTrue(first.findViewById(R.id.voteup).isEnabled());

        View second = bind(adapter, activity, 1);
        // One view and no answers give the singular "1 ask" with the answers part left off. Pin 0
        // hides the pin but keeps its space (INVISIBLE), and an existing UP vote disables both
        // vote buttons.
        assertEquals("1 ask", ((TextView) second.findViewById(R.id.responseCount)).getText().toString());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.pin).getVisibility());
        assertFalse(second.findViewById(R.id.voteup).isEnabled());
        assertFalse(second.findViewById(R.id.votedown).isEnabled());
    }

    @Test
    public void aPonderRowShowsItsScoreWithAPlusOnlyWhenPositive() {
        AppCompatActivity activity = themedActivity();
        ArrayList<PonderPost> posts = new ArrayList<>();
        for (int score : new int[]{3, 0, -2})
            posts.add(new PonderPost("p" + score, "ann", "a thought", MessageKind.Text, TopicCategory.General,
                    1, false, score, VoteState.NONE, System.currentTimeMillis(), 0, false, 0));
        PonderAdapter adapter = new PonderAdapter(activity, posts);

        // Scores 3, 0 and -2 read "+3", "0" and "-2", so a sign is added only to a positive score.
        assertEquals("+3", ((TextView) bind(adapter, activity, 0).findViewById(R.id.votecount)).getText().toString());
        assertEquals("0", ((TextView) bind(adapter, activity, 1).findViewById(R.id.votecount)).getText().toString());
        assertEquals("-2", ((TextView) bind(adapter, activity, 2).findViewById(R.id.votecount)).getText().toString());
    }
}
