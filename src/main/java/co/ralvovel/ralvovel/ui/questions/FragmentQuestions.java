/*
 * Hosts the questions screen as a tabbed pager and shows or hides a badge on a tab when
 * ListenerHub reports an action. onCreateView builds the pager and tabs, then registers this
 * fragment as the hub's reply handler; onDestroy unregisters it. Badge updates run on the UI
 * thread and find their tab by the ActionType's ordinal, so each ActionType maps to the tab at
 * that position.
 */
package co.ralvovel.ralvovel.ui.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import co.ralvovel.ralvovel.R;

import com.google.android.material.tabs.TabLayout;

import app.cache.ListenerHub;

import app.model.ActionType;

import app.questions.QuestionsPageChangeListener;
import app.questions.QuestionsPagerAdapter;

public class FragmentQuestions extends Fragment
        implements ListenerHub.ReplyHandler {

    /**
     * Null until setupPager runs; updateBadge skips the update while it is null.
     */
    public TabLayout tabLayout;

    @Keep
    public FragmentQuestions() {
    }

    @Override
    public void reply(final ActionType type, final boolean show) {
        // The hub may call this from another thread, so the view change is posted to the UI
        // thread.
        getActivity().runOnUiThread(() -> updateBadge(show, type));
    }

    private void updateBadge(boolean show, ActionType badge) {
        if (tabLayout != null) {
            int vis = show ? View.VISIBLE : View.GONE;
            // ActionType ordinal 0 targets the first tab, 1 the second, and so on. That tab's
            // custom view must contain the tabBadging view.
            TabLayout.Tab tab = tabLayout.getTabAt(badge.ordinal());
            tab.getCustomView().findViewById(R.id.tabBadging).setVisibility(vis);
        }
    }

    private void setupPager(View rootView) {

        // Get the ViewPager and set its PagerAdapter
        final ViewPager viewPager = rootView.findViewById(R.id.ViewPager);
        final QuestionsPagerAdapter adapter = new QuestionsPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);

        // Setup tab layout
        tabLayout = rootView.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Setup tab custom view
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // The adapter's custom tab views carry the tabBadging view that updateBadge shows
                // or hides.
                tab.setCustomView(adapter.getTabView(i));
            }
        }

        viewPager.addOnPageChangeListener(new QuestionsPageChangeListener(tabLayout));
        // Opens on QuestionsPageChangeListener.currentPage, a static value that is not owned by
        // this fragment instance.
        viewPager.setCurrentItem(QuestionsPageChangeListener.currentPage);
    }

    /** Life cycle */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_question, container, false);
        setupPager(rootView);

        ListenerHub.setReplyHandler(this);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Clearing the handler stops the hub from calling into a destroyed fragment.
        ListenerHub.setReplyHandler(null);
        super.onDestroy();
    }
}
