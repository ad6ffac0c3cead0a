package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P8: the admin's Report on a post flags it through the admin dialog; the post leaves the feed. */
@RunWith(RobolectricTestRunner.class)
public class PulseAdminJobTest {

    @Test
    public void adminFlagsAPost() throws Exception {
        Backend backend = TestApp.startBackend();
        String bob = call("bob5", null, "account_register", "username", "bob5", "name", "Bob", "password", "secret99");
        call("bob5", bob, "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "Cheap watches here", "convoType", "0");
        Phone phone = TestApp.registerNewUser("Sam", "sampleadmin", "secret12");
        run(phone, "tap Pulse", "wait 2", "spinner spinnerMore Report", "tap mute36", "tap Act", "wait 2");
        assertTrue(backend.moderation().toString(), backend.moderation().get(0).startsWith("adminflagpulse "));
        assertFalse(phone.screen(), phone.screen().contains("Cheap watches here"));
    }
}
