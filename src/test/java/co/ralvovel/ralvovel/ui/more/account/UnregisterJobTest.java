package co.ralvovel.ralvovel.ui.more.account;

import static org.junit.Assert.assertEquals;

import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.MoreJob;
import device.Phone;
import device.TestApp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Account, Advanced: unregistering with a reason removes the account on the server and on the device. */
@RunWith(RobolectricTestRunner.class)
public class UnregisterJobTest {
    private static Backend backend;

    @BeforeClass
    public static void backend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void unregisteringWithAReasonRemovesTheAccount() throws Exception {
        Phone phone = PasswordPinJobTest.openAccount("unr15");
        MoreJob.tap(phone, R.id.advanceBtn);
        MoreJob.tap(phone, R.id.btn_deactivate);
        phone.act("tap slow");
        phone.act("tap Unregister");
        phone.waitNetwork(1);

        assertEquals("", backend.userField("unr15", "name"));
        assertEquals("", UserPrefs.getInstance().getOwnerUsername());
    }
}
