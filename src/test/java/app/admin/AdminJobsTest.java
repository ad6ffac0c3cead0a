/*
 * Drives one admin session end to end against a local test backend. The setup calls act as two
 * ordinary accounts that post questions, answers, reports and gallery items. A newly registered
 * admin phone then walks the More, Paradise and Social screens, and each check reads the screen, a
 * view or the backend's records. firstRow reads the first row of a list by binding it through its
 * adapter directly.
 */
package app.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.network.ReportUserTask;
import backend.Backend;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.MoreJob;
import device.Phone;
import device.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * From the More tab the admin looks a user up, bans them and opens their messages, questions (a reported one's stats, then removed) and posts;
 * from Paradise, the reported users; in a user's gallery, the user's social links, a reported item's counts, and the item removed.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    @SuppressWarnings("unchecked")
    private static String firstRow(Phone phone, int listId, int textId) {
        RecyclerView list = phone.top().findViewById(listId);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        return ((TextView) row.itemView.findViewById(textId)).getText().toString();
    }

    @Test
    public void adminFlagsAUserSeesTheirItemsAndTheReportedUsers() throws Exception {
        Backend backend = TestApp.startBackend();
        // Two ordinary accounts; each later call passes the account name along with the value
        // returned here.
        String amy = TestApp.call("amyx", null, "account_register", "username", "amyx", "name", "Amy", "password", "secret99");
        String bob = TestApp.call("bobx", null, "account_register", "username", "bobx", "name", "Bob", "password", "secret99");
        TestApp.call("amyx", amy, "convo_sendmessage", "tousername", "world:q1", "message", "Who likes tea?", "interest", "1");
        TestApp.call("amyx", amy, "convo_sendmessage", "tousername", "world:q2", "message", "amyx?1700000000999@Which bird is this?", "interest", "1"); // a photo question
        TestApp.call("bobx", bob, "convo_report", "threadid", "amyx:q2_0_1_0_0_0_0", "isReport", "{\"00_amyx\":\"Which bird is this?\"}"); // Bob reports it
        TestApp.call("amyx", amy, "paradisetips_addpost", "text", "Tea tip", "convoType", "convomessage", "tags", "");
        TestApp.call("bobx", bob, "convo_sendmessage", "tousername", "amyx:q1", "message", "Hi Amy"); // an answer to her question
        TestApp.call("amyx", amy, "convo_report", "threadid", "bobx:q1", "isReport", "{\"00_bobx\":\"Hi Amy\"}"); // she reports it
        // Link slot 0 gets a username; the gallery check below expects it to show as the facebook
        // link.
        TestApp.call("bobx", bob, "usergallery_update", "linkSocial", "0", "linkUsername", "bob.fb");
        TestApp.call("bobx", bob, "usergallery_addpost", "text", "Old joke", "convoType", "convomessage");
        // The newer gallery item gets one reaction and one report, the counts that the admin's
        // tile shows later.
        String spam = TestApp.call("bobx", bob, "usergallery_addpost", "text", "Spam link", "convoType", "convomessage");
        TestApp.call("amyx", amy, "usergallery_react", "pid", spam, "react", "10");
        TestApp.call("amyx", amy, "usergallery_report", "pid", spam);
        Phone phone = TestApp.registerNewUser("Sam", "sampleadmin", "secret12");
        // The admin reports its own account, which the reported-users list later shows as its
        // first row.
        new ReportUserTask("sampleadmin", "iReport").send();
        phone.act("tap More");
        MoreJob.tap(phone, R.id.btnfeedback);
        assertEquals("AdminProfileActivity", phone.top().getClass().getSimpleName());
        phone.act("type input amyx");
        phone.act("tap search"); // the button beside the input, as the user taps it
        phone.act("wait 1");
        assertTrue(phone.screen(), phone.screen().contains("Amy"));
        // Only the second account's report of the photo question counts among reports by others,
        // so the line starts with 1.
        String reports = ((TextView) phone.top().findViewById(R.id.QReports)).getText().toString(); // further down
        assertTrue(reports, reports.startsWith("QReports (others)    1 "));
        phone.act("menu Ban");
        assertEquals("Ok", ShadowToast.getTextOfLatestToast());
        // The ban is the first moderation record, an adminflagprofile call with option ban.
        assertTrue(backend.moderation().toString(), backend.moderation().get(0).matches("adminflagprofile .*\"option\":\"ban\".*"));
        MoreJob.tap(phone, R.id.getMsgs);
        assertTrue(phone.screen(), phone.screen().contains("Hi Amy"));
        phone.act("back");
        MoreJob.tap(phone, R.id.getquestions);
        assertTrue(phone.screen(), phone.screen().contains("Who likes tea?"));
        for (String s : new String[]{"tap username 2", "tap stats", "wait 1"}) phone.act(s); // the photo question's row
        assertTrue(phone.screen(), phone.screen().contains("reports 1"));
        // Removal goes through a send step, and the backend query afterwards proves the photo
        // question is gone.
        for (String s : new String[]{"tap Ok", "tap username 2", "tap remove", "tap Send", "wait 1"}) phone.act(s);
        assertFalse(TestApp.call("amyx", amy, "admingetquestions", "username", "amyx").contains("Which bird"));
        phone.act("back");
        MoreJob.tap(phone, R.id.getSocial);
        assertTrue(phone.screen(), phone.screen().contains("Tea tip"));
        phone.act("back");
        phone.act("back");

        phone.act("tap Paradise");
        MoreJob.tap(phone, R.id.admins);
        assertEquals("AdminSocialReportedActivity", phone.top().getClass().getSimpleName());
        MoreJob.tap(phone, R.id.menu_info);
        assertEquals("AdminUsersReportedActivity", phone.top().getClass().getSimpleName());
        phone.act("tap Auto"); // the list loads on a segment change
        phone.act("tap Reports");
        // The admin's self-report from the setup is the row read here.
        assertEquals("sampleadmin", firstRow(phone, R.id.list, R.id.username));

        // Bob's gallery: a visitor sees his social links; the admin removes an item and it leaves the list.
        phone.act("back");
        phone.act("back");
        // Opens the second account's gallery through friend search and waits for its items to
        // load.
        for (String s : new String[]{"tap Social", "tap btnFriends", "menu menu_search", "tap Bob", "tap profile_gallery", "wait 2"}) phone.act(s);
        assertEquals(View.VISIBLE, phone.find("link_facebook").getVisibility());
        assertTrue(phone.screen(), phone.screen().contains("react: 1\n  report: 1")); // the reported tile, as an admin sees it
        RecyclerView gallery = phone.top().findViewById(R.id.galleryList);
        // Both gallery items are listed before removal.
        assertEquals(2, gallery.getAdapter().getItemCount());
        // The menu item is built by hand and passed to onContextItemSelected, as a long-press on
        // the newest tile would.
        RoboMenuItem report = new RoboMenuItem(RuntimeEnvironment.getApplication()); // the newest tile's long-press item
        report.setTitle("Report");
        phone.top().onContextItemSelected(report);
        // settle lets the resulting screen appear before its remove button is tapped.
        phone.settle();
        for (String s : new String[]{"tap remove", "wait 2"}) phone.act(s);
        // One tile remains, so the removed item has left the adapter's list.
        assertEquals(1, gallery.getAdapter().getItemCount());
    }
}
