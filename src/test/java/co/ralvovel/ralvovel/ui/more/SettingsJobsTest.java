package co.ralvovel.ralvovel.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatDelegate;

import app.network.BlockUser;
import app.settings.UserPrefs;
import app.settings.UserSettings;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screens of the More tab, each changed as a user does and read back where the app
 * and the server use it. One user goes through them all (the app keeps static singletons, so
 * one registration per test class).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void eachSettingIsStoredAndUsed() throws Exception {
        Phone phone = MoreJob.openMore("set15");
        Backend backend = TestApp.startBackend();
        UserSettings settings = UserPrefs.getInstance().cache;

        // looks: the theme
        phone.act("tap btnTheme");
        phone.act("spinner spinnerTheme Dark");
        assertEquals(2, settings.getAppTheme());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        phone.act("back");

        // notifications and sounds
        MoreJob.tap(phone, R.id.btnNotifications);
        MoreJob.tap(phone, R.id.switch_messagingsound);
        MoreJob.tap(phone, R.id.switch_snooze);
        assertFalse(settings.isEnableSound());
        assertTrue(settings.getSnoozeEndTime() > System.currentTimeMillis() + 47 * 3600_000L);
        phone.act("back");

        // privacy and media: sent on leaving
        MoreJob.tap(phone, R.id.btnPrivacyMedia);
        MoreJob.tap(phone, R.id.switch_searchable);
        phone.act("back");
        phone.waitNetwork(1);
        assertEquals("false", backend.userField("set15", "searchable"));
        assertFalse(settings.isSearchable());

        // pulse: blocked users cleared on the server
        new BlockUser("block", "spam15").send();
        phone.waitNetwork(1);
        assertEquals("[spam15]", backend.userField("set15", "blocked"));
        MoreJob.tap(phone, R.id.btnPulse);
        MoreJob.tap(phone, R.id.btnClear);
        phone.act("tap Yes");
        phone.waitNetwork(1);
        assertEquals("[]", backend.userField("set15", "blocked"));
        phone.act("back");

        // questions: level and categories at once
        MoreJob.tap(phone, R.id.btnQuestions);
        MoreJob.tap(phone, R.id.chkCateFood);
        phone.act("spinner spinnerAnonSelectione Often");
        phone.waitNetwork(1);
        phone.act("back");
        phone.waitNetwork(1);
        assertEquals(2, settings.getWorldQuestionFrequency());
        assertEquals("2", backend.userField("set15", "level"));
        assertFalse(settings.getReceiveQuestionTypes().contains("Food"));
        assertEquals("0,2,3,4,5", backend.userField("set15", "interests"));

        // subscriber settings (paid set by code: billing answers unpaid)
        settings.setPaidUser(true);
        MoreJob.tap(phone, R.id.btnSubscriber);
        MoreJob.tap(phone, R.id.switch_highquality);
        assertTrue(settings.isHighQualityMedia());
    }
}
