/*
 * Hosts FragmentQuestions in a bare activity and checks that it has two tabs. It then checks that
 * moving the pager records the page in UserPrefs. Last, a fragment opened with
 * QuestionsState.current set from that saved index must start on the same page.
 * QuestionsState.current is a static, so the test sets it before each open to make the starting
 * page known.
 */
package co.ralvovel.ralvovel.ui.questions;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.questions.QuestionsState;
import app.settings.UserPrefs;
import co.ralvovel.ralvovel.R;

// J1: the Questions tab holds the Ask and Answer pages and reopens on the page last shown.
@RunWith(RobolectricTestRunner.class)
public class FragmentQuestionsTest {

    private FragmentQuestions open() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        AppCompatActivity activity = controller.setup().get();
        FragmentQuestions fragment = new FragmentQuestions();
        // commitNow attaches the fragment synchronously, so its view and tabLayout exist when open
        // returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    @Test
    public void theTabsAreAskAndAnswerAndTheLastPageIsRemembered() {
        // Starting on page 0 makes the later switch to page 1 a real change.
        QuestionsState.current = 0;
        FragmentQuestions fragment = open();
        assertEquals(2, fragment.tabLayout.getTabCount());
        assertEquals("Ask", ((TextView) fragment.tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tabTitle)).getText().toString());
        assertEquals("Answer", ((TextView) fragment.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tabTitle)).getText().toString());

        ((ViewPager) fragment.getView().findViewById(R.id.ViewPager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, fragment.tabLayout.getSelectedTabPosition());
        assertEquals(1, UserPrefs.getInstance().getQuestionTabIndex());

        // The saved index is copied into the static state by hand before a second fragment is
        // opened, so the reopened pager should start on page 1.
        QuestionsState.current = UserPrefs.getInstance().getQuestionTabIndex();
        FragmentQuestions reopened = open();
        assertEquals(1, ((ViewPager) reopened.getView().findViewById(R.id.ViewPager)).getCurrentItem());
    }
}
