/*
 * Opens More for a new user and taps the subscriber entry. The dialog's neutral button opens the
 * PremiumTutorial tour, which is finished before Upgrade is tapped. Billing answers unpaid, so the
 * test checks the toast, the local paid flag, the server's premium field and the Free User label.
 */
package co.ralvovel.ralvovel.ui.more.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;

import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.ui.more.MoreJob;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Premium: the tour, then the upgrade through billing, which answers unpaid: the user is told and nothing is granted. */
@RunWith(RobolectricTestRunner.class)
public class PremiumJobTest {

    @Test
    public void premiumUpgradeIsRefusedByBillingAndNothingIsGranted() throws Exception {
        Phone phone = MoreJob.openMore("mo15");
        // startBackend is called again here to get the Backend handle that the later checks read.
        Backend backend = TestApp.startBackend();
        phone.act("tap subscriber");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        phone.settle();
        assertEquals("PremiumTutorial", phone.top().getClass().getSimpleName());
        // The tour is closed by finishing its activity, and settle lets the previous screen resume
        // before Upgrade is tapped.
        phone.top().finish();
        phone.settle();
        phone.act("tap Upgrade");
        phone.waitNetwork(1);

        assertEquals("Payment unsupported", ShadowToast.getTextOfLatestToast());
        assertFalse(UserPrefs.getInstance().cache.isPaidUser());
        assertEquals("false", backend.userField("mo15", "premium"));
        phone.act("tap Close");
        assertTrue(phone.find("Free User").isShown());
    }
}
