/*
 * Registers a new user, then taps each of the five tabs by label and checks that the screen text
 * shows a view id expected on that tab.
 */
package co.ralvovel.ralvovel.ui.main;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.Phone;
import device.TestApp;

/** The app's start as a phone runs it: a new user registers and reaches the five tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void backend() throws Exception {
        TestApp.startBackend();
    }

    @Test
    public void aNewUserRegistersAndReachesEachOfTheFiveTabs() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice1", "secret12");
        // Each pair holds a tab's label and the id of a view shown once that tab is open.
        String[][] tabs = {{"Pulse", "pulse_scope"}, {"Paradise", "ponders"}, {"Social", "btnFriends"},
                {"Questions", "tabTitle"}, {"More", "btnShop"}};
        for (String[] tab : tabs) {
            phone.act("tap " + tab[0]);
            // The leading spaces and trailing colon make the match fall on the id as a label in
            // the screen text.
            assertTrue(phone.screen(), phone.screen().contains("  " + tab[1] + ": "));
        }
    }
}
