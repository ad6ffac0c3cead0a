package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J26 of the chats: the admin's Report on a received question, answered once, opens the admin dialog, with its stats, and flags it
 * with a reply to the asker and Remove, after which no new user gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsAdminChatJobTest {

    @Test
    public void adminFlagsAReceivedQuestion() throws Exception {
        Backend backend = TestApp.startBackend();
        String bob = call("bobz", null, "account_register", "username", "bobz", "name", "Bob", "password", "secret99");
        call("bobz", bob, "convo_sendmessage", "tousername", ":1700000000000", "message", "Who wants free followers, click my page today?", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        String cy = call("cyz", null, "account_register", "username", "cyz", "name", "Cy", "password", "secret99");
        String qid = new org.json.JSONArray(call("cyz", cy, "question_get", "interests", "0,1,2,3,4,5", "count", "3")).getJSONObject(0).getString("id");
        call("cyz", cy, "convo_sendmessage", "tousername", qid, "message", "Not me, thanks"); // Cy answers it in its chat
        Phone phone = TestApp.registerNewUser("Admin", "sampleadmin", "secret99");
        run(phone, "tap Answer", "tap btnGetQuestion", "wait 3");
        assertFalse(phone.screen(), phone.screen().contains("Be the first to answer"));
        run(phone, "tap answerit", "wait 2", "tap menu_more", "tap Report", "wait 2");
        run(phone, "tap stats", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("Directed ") && phone.screen().contains("responses 1"));
        run(phone, "back", "tap menu_more", "tap Report", "wait 1", "type flagmessage Please ask without links", "tap remove", "tap Send", "wait 2");
        assertTrue(backend.moderation().toString(), backend.moderation().toString().contains("adminflagconvo"));
        assertTrue(call("bobz", bob, "account_sync").contains("Please ask without links")); // the reply reaches the asker
        String dan = call("danz", null, "account_register", "username", "danz", "name", "Dan", "password", "secret99");
        assertEquals("None", call("danz", dan, "question_get", "interests", "0,1,2,3,4,5", "count", "3")); // removed: a new user no longer gets it
    }
}
