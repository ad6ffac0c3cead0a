/*
 * Supplies the Questions pager's two pages and their custom tab views. Pages are picked by
 * comparing the position with ActionType.Ask's ordinal, so every other position shows
 * AnswerFragment. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the
 * resumed state. Each tab view reads its badge flag from UserPrefs when it is built.
 */
package app.questions;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import co.ralvovel.ralvovel.R;

import app.answer.AnswerFragment;
import app.answer2.AskQuestionFragment;
import app.model.ActionType;
import app.settings.UserPrefs;

/**
 * The Questions tab's pages, in ActionType order: Ask, Answer. Each tab shows its title and a
 * badge dot.
 */
public class QuestionsPagerAdapter extends FragmentPagerAdapter {
    /**
     * The order must match ActionType, because positions are compared with
     * ActionType.Ask.ordinal() and are also used to index this array.
     */
    private static final String[] TITLES = {"Ask", "Answer"};
    private final FragmentActivity activity;

    public QuestionsPagerAdapter(FragmentManager fm, FragmentActivity activity) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is made on each call. FragmentPagerAdapter calls getItem only when the
        // manager does not already hold that page's fragment.
        return position == ActionType.Ask.ordinal() ? new AskQuestionFragment() : new AnswerFragment();
    }

    @Override
    public int getCount() {
        // The page count comes from the titles, so adding a page means adding a title here.
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    public View getTabView(int position) {
        // Inflated with a null parent, so the root's XML layout params are not applied; the tab
        // that receives the view sizes it.
        View view = activity.getLayoutInflater().inflate(R.layout.item_question_tab, null);
        ((TextView) view.findViewById(R.id.tabTitle)).setText(TITLES[position]);
        // The badge state is read only here. A later change to the preference shows only when the
        // tab view is built again.
        boolean badge = position == ActionType.Ask.ordinal() ? UserPrefs.getInstance().isBadgingAsk()
                : UserPrefs.getInstance().isBadgingAnswer();
        view.findViewById(R.id.tabBadging).setVisibility(badge ? View.VISIBLE : View.GONE);
        return view;
    }
}
