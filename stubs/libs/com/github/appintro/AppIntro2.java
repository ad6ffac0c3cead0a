// Replacement for AppIntro's AppIntro2 (com.github.appintro), which no registry here serves, for
// this build: a slide tour in a ViewPager with Skip (or Back in wizard mode) and Next/Done buttons.
package com.github.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public abstract class AppIntro2 extends AppCompatActivity {
    private final ArrayList<Fragment> slides = new ArrayList<>();
    private boolean wizardMode;
    private ViewPager pager;
    private Button leftButton;
    private Button rightButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a pager and a bar of two plain text buttons are built here; the library's AppIntro2
        // also shows a page indicator and has its own layout.
        pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });

        LinearLayout bar = new LinearLayout(this);
        leftButton = new Button(this);
        rightButton = new Button(this);
        leftButton.setOnClickListener(v -> onLeftClicked());
        rightButton.setOnClickListener(v -> onRightClicked());
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.WRAP_CONTENT, 1);
        bar.addView(leftButton, half);
        bar.addView(rightButton, new LinearLayout.LayoutParams(half));

        FrameLayout root = new FrameLayout(this);
        root.addView(pager);
        root.addView(bar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        updateButtons();
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        pager.getAdapter().notifyDataSetChanged();
        updateButtons();
    }

    public void setWizardMode(boolean wizardMode) {
        this.wizardMode = wizardMode;
        updateButtons();
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    private boolean onLastSlide() {
        return pager.getCurrentItem() >= slides.size() - 1;
    }

    private void updateButtons() {
        leftButton.setText(wizardMode ? "Back" : "Skip");
        leftButton.setVisibility(wizardMode && pager.getCurrentItem() == 0 ? View.INVISIBLE : View.VISIBLE);
        rightButton.setText(onLastSlide() ? "Done" : "Next");
    }

    private void onLeftClicked() {
        if (wizardMode) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        } else {
            onSkipPressed(currentSlide());
        }
    }

    private void onRightClicked() {
        if (onLastSlide()) {
            onDonePressed(currentSlide());
        } else {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        }
    }

    protected void onDonePressed(Fragment currentFragment) {
    }

    protected void onSkipPressed(Fragment currentFragment) {
    }
}
