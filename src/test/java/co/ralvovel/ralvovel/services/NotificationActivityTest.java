/*
 * Builds the tap intent for an unanswered world anonymous question, launches NotificationActivity
 * with it under Robolectric, and checks that the next started activity is the world chat for the
 * same username and that the answer badge set beforehand is cleared.
 */
package co.ralvovel.ralvovel.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;

import app.model.ActivityType;
import app.settings.UserPrefs;

/** Tapping a question push opens that question's chat and clears the Answer badge. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void unansweredQuestionPushOpensWorldChat() {
        // The badge is set first, so finding it cleared afterwards can only come from the tap.
        UserPrefs.getInstance().setBadgingAnswer(true);
        Intent tap = NotificationActivity.createIntent(RuntimeEnvironment.getApplication(), ":123_0_1_0_0_0_0",
                ActivityType.WorldAnonymousMessage_NotAnswered);
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class, tap).setup().get();

        // getNextStartedActivity reads the intent the activity started during setup.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConvoViewWorldActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(":123_0_1_0_0_0_0", next.getStringExtra("username"));
        assertFalse(UserPrefs.getInstance().isBadgingAnswer());
    }
}
