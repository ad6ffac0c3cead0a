package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.run;

import static device.TestApp.call;

import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import device.Phone;
import device.TestApp;

/** J8: an admin lists reported questions, sees the asker's stats and the reason, opens the question to answer and removes it; another is kept and its report leaves the list too. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsAdminJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void adminRemovesAReportedQuestion() throws Exception {
        String bob = call("bob", null, "account_register", "username", "bob", "name", "Bob", "password", "secret99");
        String cleo = call("cleo", null, "account_register", "username", "cleo", "name", "Cleo", "password", "secret99");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000000", "message", "Buy cheap followers now at my page, best price", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000001", "message", "What is the best way to learn to swim as an adult?", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        org.json.JSONArray got = new org.json.JSONArray(call("cleo", cleo, "question_get", "interests", "0,1,2,3,4,5", "count", "3"));
        for (int i = 0; i < 2; i++) // as the phone reports: the thread as JSON, the reason picked as option
            call("cleo", cleo, "convo_report", "threadid", got.getJSONObject(i).getString("id"), "isReport", "{\"00_bob\":\"" + got.getJSONObject(i).getString("text") + "\"}", "option", "Spam");
        Phone phone = TestApp.registerNewUser("Admin", "sampleadmin", "secret99");
        run(phone, "tap Answer", "screenshot target/answer-tab.png");
        // The button sits at the foot of the list header, below the small screen: as after a scroll.
        View admin = phone.top().findViewById(co.ralvovel.ralvovel.R.id.btnAdmin);
        assertTrue(admin.getVisibility() == View.VISIBLE); // shown right after registering, with no restart
        admin.performClick();
        run(phone, "wait 1", "back");
        admin.performClick();
        run(phone, "wait 2", "tap profileImage", "wait 2");
        assertTrue(phone.screen(), phone.screen().contains("statReputation: Reputation: ✓✓\n") && phone.screen().contains("Rarely") && phone.screen().contains("Reason: Spam\n"));
        run(phone, "tap btnAnswer", "wait 3");
        assertTrue(phone.screen(), phone.screen().contains("ConvoViewWorldActivity") && phone.screen().contains("Buy cheap followers"));
        run(phone, "back", "tap removeQuestion", "tap btnAct", "wait 2");
        assertTrue(!phone.screen().contains("Buy cheap followers"));
        assertTrue(!call("cleo", cleo, "admingetquestions", "username", "bob").contains("Buy cheap followers"));
        run(phone, "tap doNothing", "tap btnAct", "wait 2", "back"); // Keep: the question stays, its report is handled
        admin.performClick();
        run(phone, "wait 2");
        assertTrue(phone.screen(), !phone.screen().contains("learn to swim"));
        assertTrue(call("cleo", cleo, "admingetquestions", "username", "bob").contains("learn to swim"));
    }
}
