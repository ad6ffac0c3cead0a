/*
 * Alice sends a question, and two other users fetch its id through question_get. Each of them
 * answers with a message addressed to that id. After a Social refresh, tapping the question must
 * open ExpandedMultipleMessagesActivity listing both answers, and tapping one answer opens
 * ConvoViewWorldActivity. From the partner's card the block toggle is refused at first. After
 * points are bought and the phone syncs again, the same path blocks Cy, which the backend records
 * in Alice's questionBlocked field.
 */
package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;

import app.settings.UserPrefs;
import backend.Backend;
import co.ralvovel.ralvovel.ui.conversation.Ui;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J5, J25: a question answered by two users lists both conversations; one opens, with the partner's card, from which
 * the partner is blocked once the asker has the points for it.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsThreadsJobTest {

    @Test
    public void aQuestionsAnswersAreListedAndOpen() throws Exception {
        Backend backend = TestApp.startBackend();
        String bob = call("bobt", null, "account_register", "username", "bobt", "name", "Bob", "password", "secret99");
        String cy = call("cyt", null, "account_register", "username", "cyt", "name", "Cy", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Alice", "alicet", "secret99");
        run(phone, "type inputText Which book made you laugh out loud on a train?", "tap btnSend", "wait 2", "back");
        // The id of the first entry in bob's response is taken as the question that both users
        // answer.
        String qid = new JSONArray(call("bobt", bob, "question_get", "interests", "0,1,2,3,4,5", "count", "3")).getJSONObject(0).getString("id");
        // An answer is a message whose tousername is the question id.
        call("bobt", bob, "convo_sendmessage", "tousername", qid, "message", "Three Men in a Boat");
        call("cyt", cy, "convo_sendmessage", "tousername", qid, "message", "Good Omens, every page");
        run(phone, "tap Social");
        Ui.pullToRefresh(phone);
        run(phone, "tap Questions", "tap Which book made you laugh out loud on a train?", "wait 1");
        String s = phone.screen();
        assertEquals(s, "ExpandedMultipleMessagesActivity", phone.top().getClass().getSimpleName());
        // Both answers must be listed, and the empty-list text must not show.
        assertTrue(s, s.contains("Three Men in a Boat") && s.contains("Good Omens, every page") && !s.contains("No conversations"));
        run(phone, "tap Good Omens, every page", "wait 1");
        assertEquals("ConvoViewWorldActivity", phone.top().getClass().getSimpleName());
        run(phone, "tap profileImage", "wait 1"); // J25: the partner's card, with stats; blocking takes 250 points
        // The partner's stats must be on the card before blocking is tried.
        assertTrue(phone.screen(), phone.screen().contains("statReputation: Reputation: ✓"));
        run(phone, "tap toggleBlock");
        // Without enough points the toggle is refused with this message.
        assertTrue(phone.screen(), phone.screen().contains("reserved for elevated users"));

        // with 1000 points (bought through billing, set to paid by the test alone) she blocks him
        call("alicet", UserPrefs.getInstance().getToken(), "shop_buysell", "id", "1000", "count", "1", "isSelling", "0");
        // Four backs leave the card, the conversation and the list before Social is tapped and
        // refreshed, so the phone picks up the bought points.
        run(phone, "back", "back", "back", "back", "tap Social");
        Ui.pullToRefresh(phone);
        // Follows the same path as before. This time the toggle asks for confirmation, which is
        // answered Yes.
        run(phone, "tap Questions", "tap Which book made you laugh out loud on a train?", "wait 1", "tap Good Omens, every page", "wait 1",
                "tap profileImage", "wait 1", "tap toggleBlock", "tap Yes", "wait 2");
        // Cy's username must be the only entry in Alice's stored questionBlocked list.
        assertEquals("[cyt]", backend.userField("alicet", "questionBlocked"));
    }
}
