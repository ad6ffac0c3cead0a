package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import device.Phone;
import device.TestApp;

/** Admin moderation from the app's start: a reported Tip reaches the admin's list and is acted on. */
@RunWith(RobolectricTestRunner.class)
public class AdminJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void aReportedTipIsModerated() throws Exception {
        Peer bob = Peer.register(backend, "boba");
        String pid = bob.call("paradisetips_addpost", "text", "Buy my pills", "convoType", "convomessage", "tags", "");
        Peer.register(backend, "cya").call("paradisetips_report", "pid", pid, "cid", "", "reason", "Spam");
        Phone phone = TestApp.registerNewUser("Admin", "sampleadmin", "secret99");
        run(phone, "tap Paradise", "tap admins", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Buy my pills"));
        assertEquals(1, new JSONArray(bob.call("paradisetips_getposts", "offset", "0")).length());
        run(phone, "tap Remove post", "tap Act", "wait 2");
        assertEquals(0, new JSONArray(bob.call("paradisetips_getposts", "offset", "0")).length());
    }
}
