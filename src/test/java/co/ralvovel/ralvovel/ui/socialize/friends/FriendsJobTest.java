package co.ralvovel.ralvovel.ui.socialize.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cache.ContactCache;
import app.model.UserRelation;
import backend.Backend;
import device.Phone;
import device.TestApp;

/**
 * Friends from the app's start: search (no match, then a name) and Add; accept an incoming request;
 * the app opened again shows the accepted friends; decline and report a third user from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    private static void search(Phone phone, String text) throws Exception {
        phone.act("type search_src_text " + text);
        ((TextView) phone.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitNetwork(2);
    }

    @Test
    public void searchAddAcceptDeclineAndReport() throws Exception {
        Member bob = Member.register(backend, "bob", "Bobby");
        Member carl = Member.register(backend, "carl", "Carl");
        Member dora = Member.register(backend, "dora", "Dora");
        Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        carl.call("user_friendrequest", "tousername", "alice");
        dora.call("user_friendrequest", "tousername", "alice");
        for (String s : new String[]{"tap Social", "tap btnFriends", "menu menu_search", "tap menu_add"}) phone.act(s);
        search(phone, "zzz");
        assertEquals("No users found", ((TextView) phone.find("emptyTextView")).getText().toString());
        search(phone, "bob");
        phone.act("tap btnAdd");
        assertEquals("alice", new JSONObject(bob.call("account_sync")).getJSONObject("f").getJSONArray("p").getString(0));
        bob.call("user_friendrequest", "tousername", "alice");

        phone.act("back");
        phone.act("back");
        phone = new Phone().start(); // the app opened again syncs with the server
        for (String s : new String[]{"tap Social", "tap btnFriends", "tap Accept", "tap Dora", "menu menu_report", "tap radSpam", "tap Report",
                "menu menu_decline_request"}) phone.act(s);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Name: Bobby") && screen.contains("Name: Carl") && !screen.contains("Dora"));

        JSONObject friends = new JSONObject(Member.me(backend).call("account_sync")).getJSONObject("f");
        assertEquals(new JSONArray().put("bob").put("carl").toString(), friends.getJSONArray("a").toString());
        assertEquals(0, friends.getJSONArray("p").length());
        JSONArray reports = new JSONArray(bob.call("adminreportedusers"));
        assertEquals("dora", reports.getJSONObject(0).getString("reportusername"));
        assertEquals("Spam", reports.getJSONObject(0).getString("reason"));
        assertEquals(UserRelation.AcceptedFriend, ContactCache.getInstance().getContacts().get("carl").contactStatus);
    }
}
