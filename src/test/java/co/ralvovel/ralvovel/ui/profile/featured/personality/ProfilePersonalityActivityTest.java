/*
 * Tests the personality screen against profiles placed straight into ContactCache, with no
 * backend. A finished test is simulated by catching the activity that the Test button starts for
 * result. The test then hands back a result Intent whose action is the result JSON, and the shown
 * label and chart follow that new result.
 */
package co.ralvovel.ralvovel.ui.profile.featured.personality;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.mikephil.charting.charts.RadarChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.cache.ContactCache;
import app.data.UserProfile;
import app.model.UserRelation;
import app.model.ZodiacSign;
import co.ralvovel.ralvovel.R;

// The personality screen shows a stored result and sign, and the result a finished test returns.
@RunWith(RobolectricTestRunner.class)
public class ProfilePersonalityActivityTest {
    /**
     * Fourteen traits, where i at 30 is the largest value, so the label reads "Interpersonal
     * (Level 30)". Raising m to 35 makes m the largest and gives "Materialistic (Level 35)".
     */
    private static final String RESULT = "{\"m\":5,\"a\":1,\"o\":2,\"c\":3,\"t\":4,\"h\":1,\"i\":30,\"w\":2,\"v\":3,\"d\":1,\"e\":2,\"r\":1,\"s\":2,\"g\":3}";

    private ProfilePersonalityActivity open(String username) {
        ActivityController<ProfilePersonalityActivity> controller = Robolectric.buildActivity(ProfilePersonalityActivity.class,
                ProfilePersonalityActivity.createIntent(RuntimeEnvironment.getApplication(), username));
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    /** Taps Test, confirms, and hands back the result the test screen finishes with. */
    private void takeTheTest(ProfilePersonalityActivity mine, String result) {
        // Idling the main looper after the dialog's positive button lets the screen start the test
        // activity before the started intent is read. The result is then delivered to that same
        // request.
        mine.findViewById(R.id.btnTest).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(mine).getNextStartedActivityForResult().intent;
        shadowOf(mine).receiveResult(started, Activity.RESULT_OK, new Intent(result));
    }

    private String shortText(Activity a) {
        return ((TextView) a.findViewById(R.id.personalityShort)).getText().toString();
    }

    @Test
    public void anotherUsersResultIsShownReadOnlyAndAFinishedTestReplacesTheOwnResult() {
        // Another user's profile, with the sign stored in visibility and the result in statusText,
        // as the screen reads them.
        UserProfile other = new UserProfile("Kim", "persona-kim", UserRelation.AcceptedFriend);
        other.visibility = ZodiacSign.Leo;
        other.statusText = RESULT;
        ContactCache.getInstance().addContact(other);
        ProfilePersonalityActivity theirs = open("persona-kim");
        assertEquals("Interpersonal (Level 30)", shortText(theirs));
        Spinner astro = theirs.findViewById(R.id.spinnerAstro);
        assertEquals(ZodiacSign.Leo.ordinal(), astro.getSelectedItemPosition());
        // A profile that is not the current user's shows the sign read-only.
        assertFalse(astro.isEnabled());

        ContactCache.getInstance().setCurrentUserId("persona-me");
        ProfilePersonalityActivity mine = open("persona-me");
        // persona-me has no cached profile in this test, so no result shows until the test returns
        // one.
        assertEquals("N/A", shortText(mine));
        takeTheTest(mine, RESULT);
        assertEquals("Interpersonal (Level 30)", shortText(mine));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.testChart).getVisibility());
    }

    @Test
    public void previewingATraitOfANewResultAndDeselectingKeepsTheNewResult() {
        UserProfile me = new UserProfile("Me", "persona-own", UserRelation.AcceptedFriend);
        me.statusText = RESULT;
        ContactCache.getInstance().addContact(me);
        ContactCache.getInstance().setCurrentUserId("persona-own");
        ProfilePersonalityActivity mine = open("persona-own");
        assertEquals("Interpersonal (Level 30)", shortText(mine));
        // The new result differs from the cached one only in m, 35 instead of 5, which makes
        // Materialistic the top trait.
        takeTheTest(mine, RESULT.replace("\"m\":5", "\"m\":35"));
        assertEquals("Materialistic (Level 35)", shortText(mine));

        RadarChart chart = mine.findViewById(R.id.testChart);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)); // a point of the chart
        // Selecting a chart point shows only that trait's name, without a level.
        assertEquals("Materialistic", shortText(mine));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, -1000f, -1000f, 0)); // empty space
        // Deselecting restores the label of the new result, not the older cached one that read
        // Interpersonal.
        assertEquals("Materialistic (Level 35)", shortText(mine));
    }
}
