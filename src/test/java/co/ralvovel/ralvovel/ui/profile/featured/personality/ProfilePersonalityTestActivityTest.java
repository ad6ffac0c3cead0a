/*
 * Runs the question screen on its own. Each row is bound by hand and a button in it clicked, and
 * Next moves to the following page. The Done menu item finishes with the result JSON as the action
 * of the result intent.
 */
package co.ralvovel.ralvovel.ui.profile.featured.personality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.cache.PersonalityTest;
import co.ralvovel.ralvovel.R;

// Taking the test page by page scores the answers from PersonalityTest.json into the 14 traits.
@RunWith(RobolectricTestRunner.class)
public class ProfilePersonalityTestActivityTest {

    /**
     * Binds a fresh holder at the row and clicks the answer button in it, so the answer goes
     * through the row's own button without the list laying out.
     */
    private void answer(RecyclerView list, int row, int button) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, row);
        holder.itemView.findViewById(button).performClick();
    }

    @Test
    public void agreeingOnlyWithOwningNiceThingsGivesAMaterialisticResult() throws Exception {
        ActivityController<ProfilePersonalityTestActivity> controller = Robolectric.buildActivity(ProfilePersonalityTestActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        ProfilePersonalityTestActivity activity = controller.setup().get();
        RecyclerView list = activity.findViewById(R.id.questionList);
        // Six questions per page, and integer division drops any remainder.
        int pages = PersonalityTest.getQuestionCount(activity.getResources()) / 6;

        for (int page = 0; page < pages; page++) {
            for (int row = 0; row < 6; row++)
                // question 0 is "I enjoy owning nice things." (m); every other answer is neutral
                answer(list, row, page == 0 && row == 0 ? R.id.plus3 : R.id.zero);
            if (page < pages - 1)
                activity.findViewById(R.id.next).performClick();
        }
        // On the last page Next is expected to be disabled.
        assertFalse(activity.findViewById(R.id.next).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_profile_personality_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JSONObject result = new JSONObject(shadowOf(activity).getResultIntent().getAction());
        // One key per trait, 14 in all. The single plus3, with every other answer zero, scores m
        // at 100.
        assertEquals(14, result.length());
        assertEquals(100, result.getInt("m"));
        assertEquals("Materialistic (Level 100)", PersonalityTest.getPersonalityLabel(result));
    }
}
