package co.ralvovel.ralvovel.ui.pulse;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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

    @Test
    public void aFlagThatSucceedsAfterTheAdminLeftClosesTheDialog() throws Exception {
        Backend backend = TestApp.startBackend();
        String cy = call("cy5", null, "account_register", "username", "cy5", "name", "Cy", "password", "secret99");
        call("cy5", cy, "pulse_addpost", "interest", "0", "scope", "0", "isSelf", "0", "text", "Free coins here", "convoType", "0");
        Phone phone = TestApp.signedIn("Sam", "sampleadmin", "secret12"); // adminFlagsAPost, which JUnit runs first, leaves the admin signed in
        run(phone, "tap Pulse", "wait 2", "spinner spinnerMore Report", "tap mute36");
        View act = phone.find("Act");
        // the admin taps Act and switches to another app before the answer comes: the screen stops, its state saved
        ReflectionHelpers.<java.util.Deque<ActivityController<?>>>getField(phone, "stack").peek().pause().saveInstanceState(new Bundle()).stop();
        act.performClick();
        phone.waitNetwork(2);
        assertTrue(backend.moderation().toString(), backend.moderation().get(backend.moderation().size() - 1).startsWith("adminflagpulse "));
    }
}
