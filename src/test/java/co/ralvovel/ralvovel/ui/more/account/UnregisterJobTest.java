package co.ralvovel.ralvovel.ui.more.account;

import static org.junit.Assert.assertEquals;

import app.cache.ContactCache;
import app.data.UserProfile;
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
import org.robolectric.shadows.ShadowToast;

/** Account, Advanced: unregistering with a reason removes the account on the server and on the device; a new sign-up with the username shows the new name. */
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

        // Signed up again with the same username and a new name: the phone's own contact takes the name and the gallery privacy
        ContactCache.getInstance().init(UserPrefs.getInstance().getOwnerUsername()); // the app's next start (its Ok ends the process)
        app.backup.ChatBackup.loadAndPrune();
        TestApp.registerNewUser("Una", "unr15", "secret12");
        assertEquals("Welcome Una!", ShadowToast.getTextOfLatestToast());
        UserProfile me = ContactCache.getInstance().getCurrentContact();
        assertEquals("Una " + UserPrefs.getInstance().cache.getPrivacyGallery(), me.displayName + " " + me.privacyLevel);
    }
}
