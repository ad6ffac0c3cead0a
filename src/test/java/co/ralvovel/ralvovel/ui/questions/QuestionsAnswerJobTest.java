/*
 * Seeds three questions from one account with direct backend calls, then drives the phone's Answer
 * tab. The first question is declined, the next two are answered, and a fourth request finds
 * nothing left. The asker's own sync confirms that answers arrive. The screen dump confirms the
 * helped count and the listed questions. The assertions expect the questions to be handed out in
 * the order they were sent.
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

/** J1, J4, J5, J7: the Answer tab gets another user's questions; one is declined, two answered, listed and counted as helped; then none are left. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsAnswerJobTest {
    /**
     * Shared by the class and started once, before any test runs.
     */
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void getDeclineAndAnswerQuestions() throws Exception {
        String bob = call("bob", null, "account_register", "username", "bob", "name", "Bob", "password", "secret99");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000000", "message", "Which city would you visit first and why, friends?", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000001", "message", "What song always cheers you up on a rainy day?", "interest", "3", "gender", "0", "age", "0", "isself", "0");
        call("bob", bob, "convo_sendmessage", "tousername", ":1700000000002", "message", "Which book would you take to a desert island?", "interest", "3", "gender", "0", "age", "0", "isself", "0");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        // The pager scrolls smoothly to the tapped tab; a drawn frame lets the scroll finish.
        run(phone, "tap Answer", "screenshot target/answer-tab.png", "tap btnGetQuestion", "wait 3");
        // The first question handed out is the city one, the earliest sent.
        assertTrue(phone.screen().contains("questionText: Which city would you visit first and why, friends?"));
        // Declining shows a snackbar and moves on to the next question.
        run(phone, "tap decline");
        assertTrue(phone.screen().contains("snackbar_text: Question Declined"));
        // The song question is answered here, since the city one was declined.
        run(phone, "tap answerit", "wait 2", "type inputText Singing in the Rain, of course", "tap btnSend", "wait 2");
        // Bob's account_sync response carries the answer, which shows it reached the asker.
        String inbox = call("bob", bob, "account_sync");
        assertTrue(inbox, inbox.contains("Singing in the Rain, of course"));
        // back returns to the Answer tab, so answerit fetches the book question for the second
        // answer.
        run(phone, "back", "tap answerit", "wait 2", "type inputText The longest one I can find", "tap btnSend", "wait 2", "back", "wait 1");
        String screen = phone.screen();
        // Two answers make Helped read 2. The declined city question is neither counted nor
        // listed.
        assertTrue(screen, screen.contains("statAnswered: Helped: 2"));
        assertTrue(screen, screen.contains("Which book would you take to a desert island?") && !screen.contains("Which city would you visit"));
        // All three questions have been handed out, so this request finds none.
        run(phone, "tap btnGetQuestion", "wait 3"); // none left
        assertTrue(phone.screen(), phone.screen().contains("No Questions At This Time"));
    }
}
