/*
 * Sends two questions from a new user and checks that the backend counts two for that user. One is
 * then removed through the long-press menu and its confirmation. The count must drop to one, and
 * the removed text must be gone from the screen.
 */
package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import backend.Backend;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J4: a sent question is removed from the server and the list; the other stays. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsRemoveJobTest {

    @Test
    public void aSentQuestionIsRemovedFromTheServer() throws Exception {
        Backend backend = TestApp.startBackend();
        Phone phone = TestApp.registerNewUser("Alice", "aliceq", "secret99");
        run(phone, "type inputText Which river is the longest in the whole of Europe?", "tap btnSend", "wait 2", "back",
                "type inputText What is the quietest hour of the day in a big city?", "tap btnSend", "wait 2", "back");
        assertEquals(2, backend.questionsBy("aliceq"));
        // A long press on the row's text opens the menu, and Remove & Delete confirms. The wait
        // comes before the backend count is read again.
        run(phone, "longpress Which river is the longest in the whole of Europe?", "tap Delete/Remove", "tap Remove & Delete", "wait 2");
        assertEquals(1, backend.questionsBy("aliceq"));
        assertFalse(phone.screen(), phone.screen().contains("Which river"));
    }
}
