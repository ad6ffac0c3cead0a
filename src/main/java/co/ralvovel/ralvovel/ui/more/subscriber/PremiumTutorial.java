/*
 * Shows the premium features as a swipeable intro screen. There are four slides in order:
 * clipboard, a custom slide fragment, reactions, and a list of extras; the standard slides share
 * the premium background. The activity closes itself when the user presses done or skip.
 * createIntent builds the launch intent.
 */
package co.ralvovel.ralvovel.ui.more.subscriber;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.tutorial.TutorialGifFragment;

import co.ralvovel.ralvovel.R;

import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroFragment;

public class PremiumTutorial extends AppIntro2 {
    private TutorialGifFragment customSlide;

    public static Intent createIntent(Context context) {
        return new Intent(context, PremiumTutorial.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(AppIntroFragment.createInstance(
            "Conversation Clipboard",
            "Quickly access saved messages and media",
            R.drawable.tutorial_clipboard,
            0, 0, 0, 0, 0,
            R.drawable.bg_tutorial_premium
        ));

        // The second slide is a custom fragment rather than one made by the library's factory.
        customSlide = new TutorialGifFragment();
        addSlide(customSlide);

        addSlide(AppIntroFragment.createInstance(
            "Message Reactions",
            "React to messages with additional emojis ❤",
            R.drawable.tutorial_react,
            0, 0, 0, 0, 0,
            R.drawable.bg_tutorial_premium
        ));

        addSlide(AppIntroFragment.createInstance(
            "And More!",
            "• Higher quality image & audio uploads\n" +
            "• Ability to undo comment Likes\n" +
            "• New Achievement & 1000 Free Points\n" +
            "• More to come!",
            R.drawable.tutorial_more,
            0, 0, 0, 0, 0,
            R.drawable.bg_tutorial_premium
        ));

        setWizardMode(true);

        // The action bar may be absent under a theme without one, so it is null-checked before it
        // is hidden.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().hide();
        }
    }

    @Override
    protected void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // The library's done handling runs first, then the activity closes.
        finish();
    }

    @Override
    protected void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        // Skipping closes the activity the same way done does.
        finish();
    }
}
