package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26 of the chats: the admin's Report on a received question opens the admin dialog, with its stats, and flags it with a reply to the asker. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsAdminChatJobTest {

    @Test
    public void adminFlagsAReceivedQuestion() throws Exception {
        Backend backend = TestApp.startBackend();
        String bob = call("bobz", null, "account_register", "username", "bobz", "name", "Bob", "password", "secret99");
        call("bobz", bob, "convo_sendmessage", "tousername", ":1700000000000", "message", "Who wants free followers, click my page today?", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        Phone phone = TestApp.registerNewUser("Admin", "sampleadmin", "secret99");
        run(phone, "tap Answer", "tap btnGetQuestion", "wait 3", "tap answerit", "wait 2", "tap menu_more", "tap Report", "wait 2");
        run(phone, "tap stats", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Directed ") && phone.screen().contains("responses 0"));
        run(phone, "back", "tap menu_more", "tap Report", "wait 1", "type flagmessage Please ask without links", "tap remove", "tap Send", "wait 2");
        assertTrue(backend.moderation().toString(), backend.moderation().toString().contains("adminflagconvo"));
        assertTrue(call("bobz", bob, "account_sync").contains("Please ask without links")); // the reply reaches the asker
    }
}
