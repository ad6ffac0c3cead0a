/*
 * Writes raw values into the app's preference file, then builds UserSettings or UserPrefs over it
 * as a new start would. It checks the load rules: an expired snooze is reset, paid-only options
 * are dropped for free users, default question topics are saved, and reporting is blocked after a
 * burst.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.ChatText;
import app.cache.ContactCache;

/** Settings rules read back from the app's preference file, as the next start loads them. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {
    private SharedPreferences prefs;

    @Before
    public void clearPrefs() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("RalvoVelPreferences", Context.MODE_PRIVATE);
        // Each test starts from an empty file; commit writes synchronously, so the next read sees
        // the change.
        prefs.edit().clear().commit();
    }

    @Test
    public void expiredSnoozeIsClearedOnLoadWhileAFutureOneStays() {
        prefs.edit().putLong("SnoozeEndTime", ChatText.nowMillis() - 1000).commit();
        assertEquals(0, new UserSettings(prefs).getSnoozeEndTime());
        // Loading wrote the value back: the -1 default would appear if the key were missing, so 0
        // means the reset was stored.
        assertEquals(0, prefs.getLong("SnoozeEndTime", -1));

        long future = ChatText.nowMillis() + 3600000;
        new UserSettings(prefs).setSnoozeEndTime(future);
        assertEquals(future, new UserSettings(prefs).getSnoozeEndTime());
    }

    @Test
    public void highQualityMediaAndReactionsFollowThePaidState() {
        prefs.edit().putBoolean("isHighQualityMedia", true).putBoolean("isPaidUser", false).commit();
        // Without the paid state, the stored true is ignored.
        assertFalse(new UserSettings(prefs).isHighQualityMedia());

        prefs.edit().putBoolean("isPaidUser", true).commit();
        UserSettings paid = new UserSettings(prefs);
        assertTrue(paid.isHighQualityMedia());
        paid.setMsgReactDefault(60);

        paid.setPaidUser(false);
        UserSettings reloaded = new UserSettings(prefs);
        assertFalse(reloaded.isPaidUser());
        assertFalse(reloaded.isHighQualityMedia());
        // Losing paid status resets the chosen reaction default (60) to the code for index 0.
        assertEquals(ChatText.reactionCodeForIndex(0), reloaded.getMsgReactDefault());
    }

    @Test
    public void defaultQuestionTopicsAreStoredOnceAndAChoiceSurvivesReload() {
        HashSet<String> defaults = new UserSettings(prefs).getReceiveQuestionTypes();
        assertTrue(defaults.contains("Movie/TV"));
        // Reading the defaults also stores them in the file.
        assertEquals(defaults, new HashSet<>(prefs.getStringSet("RecieveQuestionTypes", new HashSet<>())));

        HashSet<String> chosen = new HashSet<>();
        chosen.add("Movie/TV");
        new UserSettings(prefs).setReceiveQuestionTypes(chosen);
        assertEquals(chosen, new UserSettings(prefs).getReceiveQuestionTypes());
    }

    @Test
    public void elevenReportsWithinTwentyMinutesBlockReportingButSpreadOnesDoNot() {
        UserPrefs userPrefs = UserPrefs.getInstance();
        userPrefs.load(RuntimeEnvironment.getApplication());
        String user = ContactCache.getInstance().getCurrentUserId();
        // Reports are recorded with the current user id set to "reporter"; the finally block
        // restores the previous id for later tests.
        ContactCache.getInstance().setCurrentUserId("reporter");
        long now = ChatText.nowMillis();
        try {
            // Eleven reports three minutes apart, from 33 to 3 minutes ago: at most seven of them
            // fit inside any twenty-minute span.
            for (int i = 0; i < 11; i++) userPrefs.addReportingTime(now - 33 * 60000L + i * 3 * 60000L);
            // isReportingBlocked() is true while reporting is blocked
            assertFalse(userPrefs.isReportingBlocked());

            // Eleven more within ten seconds of now put all eleven inside one window.
            for (int i = 0; i < 11; i++) userPrefs.addReportingTime(now + i * 1000L);
            assertTrue(userPrefs.isReportingBlocked());
        } finally {
            ContactCache.getInstance().setCurrentUserId(user);
        }
    }
}
