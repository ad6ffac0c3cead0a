/*
 * Builds two TipsPost items by hand and binds each through a helper that mirrors RecyclerView's
 * create-then-bind for one position. It then checks the row's text, counts, toggle states, pin
 * visibility and comment button tag, with no backend or network involved.
 */
package tips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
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

import app.data.TipsPost;
import app.model.MessageKind;
import co.ralvovel.ralvovel.R;

// A Tip row shows what the tips request stored in the post: likes, comments, own like, pin.
@RunWith(RobolectricTestRunner.class)
public class TipsAdapterTest {

    /**
     * A fresh RecyclerView with a layout manager serves as the parent for each call, so each bound
     * row gets its own holder.
     */
    private View bind(TipsAdapter adapter, AppCompatActivity activity, int position) {
        RecyclerView parent = new RecyclerView(activity);
        parent.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void aTipRowShowsTheLikesCommentsLikeStateAndPinOfItsPost() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // Setting the AppCompat theme before setup() lets onCreate and the row inflation run under
        // a Theme.AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        ArrayList<TipsPost> tips = new ArrayList<>();
        // as ParadiseTipsPostsRequest builds them: id, user, text, kind, time, likes, pin, liked,
        // favorited, own, comment count
        tips.add(new TipsPost("t1", "ann", "drink water", MessageKind.Text, System.currentTimeMillis(), 5, 1, false, false, false, 3));
        // The second tip is already liked and favorited and has no comments and no pin, so it
        // shows the opposite state to the first tip's checks.
        tips.add(new TipsPost("t2", "bob", "sleep early", MessageKind.Text, System.currentTimeMillis(), 1, 0, true, true, false, 0));
        TipsAdapter adapter = new TipsAdapter(activity, tips);

        View first = bind(adapter, activity, 0);
        assertEquals("drink water", ((TextView) first.findViewById(R.id.postText)).getText().toString());
        assertEquals("5", ((TextView) first.findViewById(R.id.likeCount)).getText().toString());
        assertEquals("3", ((TextView) first.findViewById(R.id.commentCount)).getText().toString());
        assertFalse(((CompoundButton) first.findViewById(R.id.likeBtn)).isChecked());
        assertTrue(first.findViewById(R.id.likeBtn).isEnabled());
        assertEquals(View.VISIBLE, first.findViewById(R.id.pin).getVisibility());
        // The tip id travels as the comment button's tag, not as row text.
        assertEquals("t1", first.findViewById(R.id.commentBtn).getTag());

        View second = bind(adapter, activity, 1);
        // A comment count of 0 shows as an empty string, not "0", unlike the first row's "3".
        assertEquals("", ((TextView) second.findViewById(R.id.commentCount)).getText().toString());
        assertTrue(((CompoundButton) second.findViewById(R.id.likeBtn)).isChecked());
        // A like the user already made shows the button both checked and disabled.
        assertFalse(second.findViewById(R.id.likeBtn).isEnabled());
        assertTrue(((CompoundButton) second.findViewById(R.id.saveBtn)).isChecked());
        assertEquals(View.INVISIBLE, second.findViewById(R.id.pin).getVisibility());
    }
}
