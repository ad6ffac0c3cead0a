package co.ralvovel.ralvovel.ui.questions;

import static device.TestApp.run;

import static device.TestApp.call;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import co.ralvovel.ralvovel.ui.conversation.Peer;
import co.ralvovel.ralvovel.ui.questions.admin.AdminQuestionsUserDialog;
import device.Phone;
import device.TestApp;

/** J8: an admin lists reported questions, sees the asker's stats and the reason, opens the question to answer and removes it; another is kept and its report leaves the list too; a reported photo shows and a reported voice plays, also on a second visit. */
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
        Peer dana = Peer.register(backend, "dana"); // a photo and a voice question, reported: shown as a photo and a player
        dana.upload("imagesendmessage", java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(TestApp.pickedPhoto().getPath())), "tousername", ":1700000000002", "imagename", "dana?1700000000002", "caption", "Which bird is this?", "interest", "2");
        dana.upload("audiosendmessage", new byte[2 * 88200], "tousername", ":1700000000003", "filename", "dana~1700000000003", "caption", "Which bird sings this?", "interest", "2");
        for (String id : new String[]{"dana:1700000000002_0_2_0_0_0_0", "dana:1700000000003_0_2_0_0_0_0"})
            call("cleo", cleo, "convo_report", "threadid", id, "isReport", "{\"00_dana\":\"bird\"}", "option", "Spam");
        admin.performClick();
        run(phone, "wait 2");
        assertTrue(phone.screen(), !phone.screen().contains("learn to swim") && phone.screen().contains("postText: Which bird is this?") && !phone.screen().contains("dana?"));
        run(phone, "fling list", "tap Play", "wait 1");
        assertTrue(phone.screen(), phone.screen().contains("postText: Which bird sings this?") && phone.screen().contains("-: 00:01"));
        run(phone, "back"); // a second visit: the voice question plays again
        admin.performClick();
        run(phone, "wait 2", "fling list", "tap Play", "wait 1");
        assertTrue(phone.screen(), phone.screen().contains("-: 00:01"));
        assertTrue(call("cleo", cleo, "admingetquestions", "username", "bob").contains("learn to swim"));
    }

    @Test
    public void cancellingTheReportOptionsWhileTheQuestionLoadsStillOpensIt() throws Exception {
        String gus = call("gus", null, "account_register", "username", "gus", "name", "Gus", "password", "secret99");
        call("gus", gus, "convo_sendmessage", "tousername", ":1700000000009", "message", "Is it rude to ask for a refund?", "interest", "2", "gender", "0", "age", "0", "isself", "0");
        Phone phone = TestApp.signedIn("Admin", "sampleadmin", "secret99"); // adminRemovesAReportedQuestion, which JUnit runs first, leaves the admin signed in
        AdminQuestionsUserDialog options = new AdminQuestionsUserDialog(); // as a row of the reported list opens it
        Bundle args = new Bundle();
        args.putString("threadID", "gus:1700000000009_0_2_0_0_0_0");
        args.putString("reportBy", "cleo");
        args.putString("reportReason", "Spam");
        options.setArguments(args);
        options.show(((FragmentActivity) phone.top()).getSupportFragmentManager(), "Reporting Options");
        phone.settle();
        phone.find("btnAnswer").performClick();
        run(phone, "back", "wait 3"); // the admin cancels the options while the question loads
        assertTrue(phone.screen(), phone.screen().contains("ConvoViewWorldActivity") && phone.screen().contains("Is it rude to ask for a refund?"));
    }
}
