/*
 * Registers a user through the phone harness, opens More and then Account, and sets a password
 * through the password dialog. It then sets a four-digit PIN and removes it again. The helpers
 * openAccount and setPassword are package-level so that other account tests can call them.
 * setPassword starts from the Account screen's edit button and waits for one network call.
 */
package co.ralvovel.ralvovel.ui.more.account;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import app.cache.ContactCache;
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

/** Account: a password is set; a PIN lock is set and removed (asked at start: PinAtStartTest). */
@RunWith(RobolectricTestRunner.class)
public class PasswordPinJobTest {
    private static Backend backend;

    @BeforeClass
    public static void backend() throws Exception {
        backend = TestApp.startBackend();
    }

    static Phone openAccount(String name) throws Exception {
        Phone phone = TestApp.registerNewUser(name, name, "secret12");
        phone.act("tap More");
        phone.act("tap btnAccount");
        return phone;
    }

    static void setPassword(Phone phone, String password) throws Exception {
        MoreJob.tap(phone, R.id.btn_password_edit);
        phone.act("type password1 " + password);
        phone.act("type password2 " + password);
        phone.act("tap Set");
        phone.waitNetwork(1);
    }

    @Test
    public void passwordIsStoredHashedAndPinIsSetThenRemoved() throws Exception {
        Phone phone = openAccount("pam15");
        setPassword(phone, "abcdef1");
        // The server stores ContactCache.md5Sha256Hex of the password rather than the typed text.
        // Once a password exists, the button label reads Edit.
        assertEquals(ContactCache.md5Sha256Hex("abcdef1"), backend.userField("pam15", "password"));
        assertEquals("Edit", ((TextView) phone.top().findViewById(R.id.btn_password_edit)).getText().toString());

        MoreJob.tap(phone, R.id.btn_password_unlock);
        // One tap per digit: num1, num2, num3, num4.
        for (char d : "1234".toCharArray()) phone.act("tap num" + d);
        phone.act("tap setPin");
        assertEquals("1234", UserPrefs.getInstance().cache.getPin());

        MoreJob.tap(phone, R.id.btn_password_unlock);
        phone.act("tap removePin");
        // Removing the PIN leaves an empty string in the cache, and the unlock button goes back to
        // reading Set.
        assertEquals("", UserPrefs.getInstance().cache.getPin());
        assertEquals("Set", ((TextView) phone.top().findViewById(R.id.btn_password_unlock)).getText().toString());
    }
}
