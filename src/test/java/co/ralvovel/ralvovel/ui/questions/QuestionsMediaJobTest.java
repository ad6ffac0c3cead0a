/*
 * Checks that media questions need points. A first try at attaching media is met with a reputation
 * message. Points are then bought through a direct shop call, and a refresh on the Social tab
 * brings them to the phone. A voice question is recorded and sent, followed by a photo question
 * whose gallery result is handed to the ask fragment. A recursive search of the fragment tree
 * finds that fragment. A second user then fetches questions and must see both texts.
 */
package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.call;
import static device.TestApp.run;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.answer2.AskQuestionFragment;
import app.settings.UserPrefs;
import co.ralvovel.ralvovel.ui.conversation.Ui;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J2 with media: a voice and a photo question, asked once the asker has the points they need, reach another user. */
@RunWith(RobolectricTestRunner.class)
public class QuestionsMediaJobTest {

    /**
     * Searches depth first for the first AskQuestionFragment, going into each fragment's child
     * manager. It returns null when the tree has none, and the onActivityResult call in the test
     * would then throw a NullPointerException.
     */
    private static Fragment ask(FragmentManager fm) {
        for (Fragment f : fm.getFragments()) {
            Fragment found = f instanceof AskQuestionFragment ? f : ask(f.getChildFragmentManager());
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void voiceAndPhotoQuestionsReachAnotherUser() throws Exception {
        // The backend is started inside the test because this class has no class-level setup.
        TestApp.startBackend();
        String bob = call("bobv", null, "account_register", "username", "bobv", "name", "Bob", "password", "secret99");
        Phone phone = TestApp.registerNewUser("Alice", "alicev", "secret99");
        TestApp.allowMedia();
        run(phone, "type inputText Guess which bird sings this?", "tap btnMedia");
        // Before any purchase the media button must be refused with this message.
        assertTrue(phone.screen(), phone.screen().contains("Reputation too low"));
        run(phone, "back");
        call("alicev", UserPrefs.getInstance().getToken(), "shop_buysell", "id", "1000", "count", "1", "isSelling", "0"); // paid, by the test alone
        run(phone, "tap Social");
        Ui.pullToRefresh(phone); // the sync brings her points
        // Returning to Questions means the media button is tried again with the new points.
        run(phone, "tap Questions");

        // The record button is tapped twice, with a two-second wait between the taps, before the
        // question is sent.
        run(phone, "tap btnMedia", "tap Use Microphone", "tap btn_record", "wait 2", "tap btn_record", "tap btnSend", "wait 2");
        run(phone, "back", "type inputText Which city is this?", "tap btnMedia", "tap Choose Photos");
        // Delivers the photo pick by calling onActivityResult on the ask fragment found from the
        // top activity. It passes request code 9, RESULT_OK and the picked photo's URI as data.
        // The top activity must be a FragmentActivity or the cast fails.
        ask(((FragmentActivity) phone.top()).getSupportFragmentManager()).onActivityResult(9, Activity.RESULT_OK,
                new Intent().setData(TestApp.pickedPhoto())); // the gallery app's answer
        run(phone, "wait 1", "tap btnSend", "wait 2");

        String got = call("bobv", bob, "question_get", "interests", "0,1,2,3,4,5", "count", "3");
        // Each text must appear in bob's response with an @ directly before it.
        assertTrue(got, got.contains("@Guess which bird sings this?") && got.contains("@Which city is this?"));
    }
}
