package app.paradise;

import static device.TestApp.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.ralvovel.ralvovel.R;
import device.Phone;
import device.TestApp;

/**
 * Admin moderation from the app's start: a reported Tip reaches the admin's list and is removed, a reported Ponder kept and its
 * report handled; of two Ponders the pinned one stays listed and the muted one goes; a Mixer card flagged Not shown leaves Discover.
 */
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
        Peer cya = Peer.register(backend, "cya");
        cya.call("paradisetips_report", "pid", pid, "cid", "", "reason", "Spam");
        bob.call("paradiseponder_addpost", "text", "Cats or dogs?", "convoType", "convomessage", "tags", "", "interest", "1");
        cya.call("paradiseponder_report", "pid", bob.call("paradiseponder_addpost", "text", "Follow me for followers", "convoType", "convomessage", "tags", "", "interest", "1"), "cid", "", "reason", "Spam");
        bob.call("discover_update", "mixer", "1", "anon", "0", "proOnly", "0", "message", "Chess tonight #chess");
        Phone phone = TestApp.registerNewUser("Admin", "sampleadmin", "secret99");
        run(phone, "tap Paradise", "tap admins", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Buy my pills"));
        assertEquals(1, new JSONArray(bob.call("paradisetips_getposts", "offset", "0")).length());
        run(phone, "tap Remove post", "tap Act", "wait 2");
        assertEquals(0, new JSONArray(bob.call("paradisetips_getposts", "offset", "0")).length());
        run(phone, "tap Do nothing", "tap Act", "wait 2", "back", "tap admins", "wait 2"); // the Ponder kept, its report handled
        assertFalse(phone.screen(), phone.screen().contains("btnAct"));
        // the newest Ponder muted for 3 days, the other pinned: on reload the pinned one is listed with its pin, the muted one is not
        run(phone, "back", "tap ponders", "wait 2", "spinner spinnerMore Report", "tap mutePost3", "tap Act", "wait 2",
                "spinner spinnerMore Report", "tap pin", "tap Act", "wait 2", "back", "tap ponders", "wait 2");
        assertFalse(phone.screen(), phone.screen().contains("Follow me for followers"));
        View row = phone.find("Cats or dogs?");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        assertEquals(View.VISIBLE, row.findViewById(R.id.pin).getVisibility());
        run(phone, "back", "tap mixers", "wait 2", "tap imageViewProfile", "wait 2", "menu Report", "tap notshow", "tap Act", "wait 2",
                "back", "back", "tap mixers", "wait 2");
        assertFalse(phone.screen(), phone.screen().contains("Chess tonight"));
    }
}
