/*
 * Registers three other users against the backend, two of whom send Alice friend requests. Alice's
 * phone then runs a search, taps Add, sends an SMS invite from a contact pick and accepts a
 * returned request. After the app restarts, she accepts Carl, then reports and declines Dora.
 * Contact picks are served by a content provider registered for the contacts authority, and the
 * SMS intent is read from the shadow application. The end state is checked on the backend, in the
 * friend lists and the report, and in the local contact cache.
 */
package co.ralvovel.ralvovel.ui.socialize.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import app.cache.ContactCache;
import app.model.UserRelation;
import backend.Backend;

import device.TestApp;

/**
 * Friends from the app's start: requests and an accept arrive as pushes; search (no match, then a name) and Add; an SMS invite; accept an incoming request;
 * the app opened again shows the accepted friends; decline and report a third user from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {
    static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = TestApp.startBackend();
    }

    /**
     * Types the query into the search field and fires the search editor action directly, so the
     * search is submitted. It then waits on the phone's network work with the argument 2.
     */
    private static void search(device.Phone phone, String text) throws Exception {
        phone.act("type search_src_text " + text);
        ((TextView) phone.find("search_src_text")).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        phone.waitNetwork(2);
    }

    @Test
    public void searchAddAcceptDeclineAndReport() throws Exception {
        // The second argument is the login name, and the third is the display name that shows on
        // screen, such as Bobby.
        Member bob = Member.register(backend, "bob", "Bobby");
        Member carl = Member.register(backend, "carl", "Carl");
        Member dora = Member.register(backend, "dora", "Dora");
        device.Phone phone = TestApp.registerNewUser("Alice", "alice", "secret99");
        // Dora's request comes after Carl's, so the pushed notice checked below names Dora.
        carl.call("user_friendrequest", "tousername", "alice");
        dora.call("user_friendrequest", "tousername", "alice");
        // Opens Social, the friends screen, the search menu and the add item in sequence.
        for (String s : new String[]{"tap Social", "tap btnFriends", "menu menu_search", "tap menu_add"}) phone.act(s);
        assertTrue(phone.screen(), phone.screen().contains("Friend Request! Dora wants to be your friend.")); // pushed (the latest request)
        search(phone, "zzz");
        // A query with no match fills the empty view with this text.
        assertEquals("No users found", ((TextView) phone.find("emptyTextView")).getText().toString());
        search(phone, "bob");
        phone.act("tap btnAdd");

        // SMS invite: the picked phone contact's number goes into an SMS to it.
        phone.act("menu menu_openaddressbook");
        // A one-row cursor with a single phone number column, returned by every query to the
        // provider below.
        MatrixCursor number = new MatrixCursor(new String[]{Phone.NUMBER});
        number.addRow(new Object[]{"5550123"});
        // The provider is registered under the contacts authority so the picked contact's URI
        // resolves here. Only query returns data, and the other operations return null or 0.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return number; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ((SearchFriendsActivity) phone.top()).onActivityResult(4, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        // The SMS activity started by the pick is taken from the shadow application's queue of
        // started activities.
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("smsto:5550123", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").startsWith("Join me"));
        // Alice is the first name in Bob's pending array, which shows that the earlier Add sent
        // him a request.
        assertEquals("alice", new JSONObject(bob.call("account_sync")).getJSONObject("f").getJSONArray("p").getString(0));

        phone.act("back");
        // Back on the friends list, Bob shows as pending under the display name the search
        // returned.
        assertTrue(phone.screen(), phone.screen().contains("NamePending: Bobby")); // the name the search showed
        // Bob now sends Alice a request in return, and the toast asserted next announces him as a
        // friend.
        bob.call("user_friendrequest", "tousername", "alice");
        phone.act("back");
        String shown = phone.screen(); // Bob's accept, pushed (the Social list clears the notifications it shows)
        assertTrue(shown, shown.contains("[toast] Bobby is now your friend."));
        // The variable is reassigned, so every later action goes to the restarted app.
        phone = new device.Phone().start(); // the app opened again syncs with the server
        // Accept takes Carl's request, as the final checks show. Dora's profile is then opened so
        // she can be reported as spam and her request declined.
        for (String s : new String[]{"tap Social", "tap btnFriends", "tap Accept", "tap Dora", "menu menu_report", "tap radSpam", "tap Report",
                "menu menu_decline_request"}) phone.act(s);
        String screen = phone.screen();
        assertTrue(screen, screen.contains("Name: Bobby") && screen.contains("Name: Carl") && !screen.contains("Name: Dora"));

        // Member.me builds a member from the phone's stored username and token, so this sync reads
        // Alice's own lists. The array a must be bob then carl in that order, and p must be empty.
        JSONObject friends = new JSONObject(Member.me(backend).call("account_sync")).getJSONObject("f");
        assertEquals(new JSONArray().put("bob").put("carl").toString(), friends.getJSONArray("a").toString());
        assertEquals(0, friends.getJSONArray("p").length());
        // The admin report list is read with Bob's token, and its first entry must name Dora with
        // the reason Spam.
        JSONArray reports = new JSONArray(bob.call("adminreportedusers"));
        assertEquals("dora", reports.getJSONObject(0).getString("reportusername"));
        assertEquals("Spam", reports.getJSONObject(0).getString("reason"));
        // The local cache must agree with the server that Carl is an accepted friend.
        assertEquals(UserRelation.AcceptedFriend, ContactCache.getInstance().getContacts().get("carl").contactStatus);
    }
}
