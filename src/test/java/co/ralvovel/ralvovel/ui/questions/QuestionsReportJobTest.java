/*
 * Seeds two questions from bob, then has a fresh user fetch one on the Answer tab and report it as
 * spam through the spinner. The reported card must leave the screen while the other question still
 * shows. The backend's social report list must stay empty. Going back and tapping the stats layout
 * must bring up a chart view.
 */
package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.run;

import static device.TestApp.call;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import device.Phone;
import device.TestApp;

/** J6, J7: reporting a received question, and the answering stats chart. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsReportJobTest {
    static Backend backend;

    /**
     * Started once for the class and kept in the static field for the test.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void lowReputationReportStaysLocalAndStatsShowAChart() throws Exception {
        String bob = call("bob", null, "account_register", "username", "bob", "name", "Bob", "password", "secret99");
        // The two messages go to distinct tousername values with interests 2 and 3, which gives
        // Alice two questions to fetch.
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000000", "message", "Send me your worst joke, the very worst one please", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000001", "message", "What did you learn this week that surprised you?", "interest", "3", "gender", "0", "age", "0", "isself", "0");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        // A screenshot of the Answer tab is written under target before the fetch. The
        // three-second wait comes before the report menu is opened.
        run(phone, "tap Answer", "screenshot target/answer-tab.png", "tap btnGetQuestion", "wait 3", "spinner qustionMore Report", "tap radSpam", "tap Report", "wait 2");
        // A new user (under 120 points) reports only on the phone: the card goes, the stand-in hears nothing.
        String screen = phone.screen();
        assertTrue(screen, !screen.contains("worst joke") && screen.contains("What did you learn this week"));
        // An empty JSON array means the backend holds no social report.
        assertTrue(call("bob", bob, "adminsocialreports").equals("[]"));
        run(phone, "back", "tap statLayout");
        assertTrue(phone.find("chart") != null);
    }
}
