package app.questions;

import com.google.android.material.tabs.TabLayout;

import app.settings.UserPrefs;

/**
 * Keeps the tabs in step with the pager and remembers the page shown, so the Questions tab opens
 * on it again.
 */
public class QuestionsPageChangeListener extends TabLayout.TabLayoutOnPageChangeListener {
    public static int currentPage;

    public QuestionsPageChangeListener(TabLayout tabLayout) {
        super(tabLayout);
        currentPage = QuestionsState.current;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        currentPage = position;
        QuestionsState.current = position;
        UserPrefs.getInstance().setQuestionTabIndex(position);
    }
}
