package co.ralvovel.ralvovel.ui.shared_to_ralvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.ralvovel.ralvovel.ui.conversation.Peer;
import co.ralvovel.ralvovel.ui.conversation.Ui;
import device.Phone;
import device.TestApp;

/** Text shared from another app goes to a friend's chat, out as a question and as a pulse post; the others get it. */
@RunWith(RobolectricTestRunner.class)
public class ShareInJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void sharedTextGoesToFriend() throws Exception {
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        Peer bob = Peer.register(backend, "bob");
        Peer.me(backend).befriend(bob);
        phone.act("tap Social");
        Ui.pullToRefresh(phone); // the friend list comes with the sync
        phone.act("share text Look at this");
        phone.act("tap TxtSocial");
        phone.act("type autoCompleteToUser bo");
        AutoCompleteTextView to = (AutoCompleteTextView) phone.find("autoCompleteToUser");
        phone.waitNetwork(1);
        to.showDropDown(); // the user picks the friend from the drop-down
        to.setListSelection(0);
        to.performCompletion();
        phone.settle();
        phone.act("tap btnSend");
        phone.act("wait 2");
        String inbox = bob.call("account_sync");
        assertTrue(inbox, inbox.contains("Look at this"));

        // as a question, then as a pulse post
        phone.act("share text Which museum would you visit twice in the same week?");
        phone.act("tap TxtQuestions");
        phone.act("tap btnSend");
        phone.act("wait 2");
        assertEquals(1, backend.questionsBy("alice"));
        phone.act("share text Sunny morning at the market");
        phone.act("tap TxtPulse");
        phone.act("tap btnSend");
        phone.act("wait 2");
        String feed = bob.call("pulse_getposts", "scope", "0", "offset", "0");
        assertTrue(feed, feed.contains("Sunny morning at the market"));
    }
}
