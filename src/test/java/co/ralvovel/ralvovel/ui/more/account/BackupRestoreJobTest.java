package co.ralvovel.ralvovel.ui.more.account;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import app.backup.ChatBackup;
import app.cache.ContactCache;
import app.cache.ConversationStore;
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

/**
 * Chats backed up to the server come back after the server and the device were cleaned up and
 * the user logged in again by password, which fills the own profile; the backup refuses without a
 * password. (Each test class has its own backend, so the device cleaned up and signed out stands
 * for a fresh install.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreJobTest {
    private static Backend backend;

    @BeforeClass
    public static void backend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void backedUpChatsAreRestoredAfterCleaningServerAndDevice() throws Exception {
        Phone phone = TestApp.registerNewUser("Kim", "kim15", "secret12");
        phone.act("type inputText Which city has the best bakeries?");
        phone.act("tap btnSend");
        phone.act("back");
        phone.act("tap More");
        run(phone, "tap btnProfile", "menu menu_profile_edit", "type displaynameInput Kim B", "type aboutmeInput Bakes bread", "spinner spinnerLocation Europe", "menu menu_profile_save", "back");
        phone.act("tap btnAccount");
        MoreJob.tap(phone, R.id.btn_backup);
        phone.act("tap Backup");
        assertTrue(phone.find("No password set").isShown());
        assertEquals("", backend.userField("kim15", "backup"));

        phone.act("tap Ok");
        PasswordPinJobTest.setPassword(phone, "bakery1");
        MoreJob.tap(phone, R.id.btn_backup);
        phone.act("tap Backup");
        phone.waitNetwork(1);
        assertTrue(backend.userField("kim15", "backup").contains("best bakeries"));

        MoreJob.tap(phone, R.id.advanceBtn);
        MoreJob.tap(phone, R.id.btn_cleanupServer);
        phone.waitNetwork(1);
        assertEquals(1, backend.questionsBy("kim15")); // nothing goes before the user confirms
        phone.act("tap Yes");
        phone.waitNetwork(1);
        phone.act("tap Yes");
        phone.waitNetwork(1);
        assertEquals("All done! :)", ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.questionsBy("kim15"));
        assertFalse(ChatBackup.backupData().getJSONObject("ConvoThread").toString().contains("best bakeries"));

        // the fresh install: nobody signed in; a log-in with a wrong password is refused
        ContactCache.getInstance().init("");
        UserPrefs.getInstance().setToken("");
        UserPrefs.getInstance().cache.setPassword("");
        phone = new Phone().start();
        phone.act("tap BtnRegiseter_Login_Other");
        phone.act("type ownerusername kim15");
        phone.act("type password bakery2");
        phone.act("tap BtnRegiseter_Login_Main");
        phone.waitNetwork(1);
        assertTrue(phone.find("Error login: wrong username or password").isShown());
        phone.act("type password bakery1");
        phone.act("tap BtnRegiseter_Login_Main");
        phone.waitNetwork(1);
        // the log-in fills the own profile from the account, so the welcome and a new backup name the user
        assertTrue(ShadowToast.showedToast("Welcome Kim B!"));
        run(phone, "tap More", "tap btnProfile");
        String shown = "";
        for (String id : new String[]{"textViewName", "aboutme", "location"}) shown += ((TextView) phone.find(id)).getText() + "|";
        assertEquals("Kim B|Bakes bread|Europe|", shown);
        assertTrue(ChatBackup.backupData().getJSONObject("User").toString().contains("Kim B"));
        phone.act("back");
        phone.act("tap btnAccount");
        MoreJob.tap(phone, R.id.btn_restore);
        phone.act("tap Restore");
        phone.waitNetwork(1);
        assertTrue(phone.find("Successfully restored").isShown());
        assertTrue(ChatBackup.backupData().getJSONObject("ConvoThread").toString().contains("best bakeries"));

        // the next start loads them (the app exits after a restore)
        ConversationStore.getInstance().reset();
        ChatBackup.loadAndPrune();
        assertEquals(1, ConversationStore.getInstance().getSentKeyCount());
    }
}
