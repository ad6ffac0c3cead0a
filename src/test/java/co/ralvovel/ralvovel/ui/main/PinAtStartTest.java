/*
 * Registers a user, then stores a PIN in the user prefs cache and starts the app again through its
 * launch intent. The first screen must be SettingPinActivity, and tapping the four PIN digits must
 * lead on to MainActivity.
 */
package co.ralvovel.ralvovel.ui.main;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.UserPrefs;
import device.Phone;
import device.TestApp;

/** A registered user who set a PIN is asked for it when the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class PinAtStartTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestApp.startBackend();
    }

    @Test
    public void aRegisteredUserWithAPinIsAskedForItAtStart() throws Exception {
        Phone phone = TestApp.registerNewUser("Bea", "bea22", "secret12");
        // The PIN is set after registration, so only the next start of the app finds it.
        UserPrefs.getInstance().cache.setPin("2468");

        // The package's launch intent starts the app the way the home screen does.
        phone.launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        phone.settle();
        assertEquals("SettingPinActivity", phone.top().getClass().getSimpleName());

        // The digits are tapped in the PIN's order: 2, 4, 6, 8.
        for (String digit : new String[]{"num2", "num4", "num6", "num8"}) phone.act("tap " + digit);
        assertEquals("MainActivity", phone.top().getClass().getSimpleName());
    }
}
