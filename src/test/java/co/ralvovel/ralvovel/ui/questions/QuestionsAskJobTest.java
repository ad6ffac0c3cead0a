/*
 * Drives a phone through the Questions tab as a newly registered Alice, while a second user, bob,
 * is registered directly against the backend. A question that is too short is refused on screen.
 * Two longer questions are then sent, the first after changing the filter, and bob must fetch both
 * through question_get. Alice then opens the context menu on one row of her sent list, picks its
 * first item, retypes the text and taps Update. The edit is checked through an admin query that
 * uses the token her phone stored.
 */
package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.run;

import static device.TestApp.call;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.AlertDialog;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import app.settings.UserPrefs;
import backend.Backend;
import device.Phone;
import device.TestApp;

/** J1, J2, J3: asking from the Questions tab reaches another user who asks for questions; the asker edits it. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsAskJobTest {
    static Backend backend;

    /**
     * Runs once before the test, so the backend is up before any call or phone action.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    @Test
    public void askedQuestionsReachAnotherUserAndAreEditable() throws Exception {
        // The string returned by registration is kept as bob's token and passed to his later
        // calls.
        String bob = call("bob", null, "account_register", "username", "bob", "name", "Bob", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        run(phone, "type inputText Too short?", "tap btnSend");
        assertTrue(phone.screen().contains("Too short"));
        run(phone, "back", "tap filter", "tap chkFemale", "type inputText What is the best way to learn to cook at home quickly?", "tap btnSend", "wait 2", "back",
                "type inputText Which board game keeps a family of five busy all evening?", "tap btnSend", "wait 2", "back");
        assertTrue(phone.screen().contains("questionText: Which board game keeps a family of five busy all evening?"));
        // Bob asks for up to three questions across interests 0 to 5, and both of Alice's texts
        // must be in the one response.
        String got = call("bob", bob, "question_get", "interests", "0,1,2,3,4,5", "count", "3");
        assertTrue(got, got.contains("learn to cook at home") && got.contains("family of five") && got.contains("_0_1_0_"));

        ListView list = (ListView) phone.find("AllMessagesList");
        // The context menu is opened on row 1 of the list, and the new text changes one word of
        // the family-of-five question.
        list.showContextMenuForChild(list.getChildAt(1));
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        run(phone, "wait 1");
        run(phone, "type inputText Which card game keeps a family of five busy all evening?", "tap Update", "wait 2");
        // Reads Alice's own questions with the token her phone saved at registration.
        String mine = call("alice", UserPrefs.getInstance().getToken(), "admingetquestions", "username", "alice");
        assertTrue(mine, mine.contains("Which card game keeps a family of five busy all evening?"));
    }
}
