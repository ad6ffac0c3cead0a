/*
 * Shows the user's friends as an alphabetical, sectioned list, with a pending-requests section
 * first whenever the cache holds pending ids, and offers chat, anonymous chat or removal from each
 * row's context menu. onCreate groups the cached friends by first letter into contactsByLetter,
 * and populateList then builds one section per letter and records requestCount and friendCount.
 * ListenerHub calls run when data changes, and refreshList compares those recorded counts with the
 * cache to choose between a full rebuild and a plain redraw. The activity registers itself as the
 * hub's action handler in onCreate, and clears that in onDestroy, where it also cancels the friend
 * notifications.
 */
package co.ralvovel.ralvovel.ui.socialize.friends;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewFriendsActivity;

import app.friends.PendingFriendsAdapter;
import app.friends.ContactsAdapter;

import app.cache.ContactCache;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.model.ActionType;
import app.model.ActivityType;
import app.model.MessageType;

import app.network.Unfriend;

import app.settings.UserPrefs;

import app.data.UserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FriendsActivity extends RalvoVelBaseActivity implements ListenerHub.ActionHandler
{
    /**
     * Keyed by lowercase first character; the TreeMap keeps sections in ascending key order, and
     * each list holds friends already sorted by name. It is replaced wholesale by
     * groupContactsByLetter.
     */
    private TreeMap<Character, ArrayList<UserProfile>>  contactsByLetter;
    /**
     * Pending ids and friends counted by the last populateList; refreshList compares them with the
     * cache to detect added or removed rows.
     */
    private int requestCount;
    private int friendCount;

    public FriendsActivity()
    {
    }

    /**
     * If either cached count differs from the recorded one, the sections are rebuilt, because a
     * new or removed row can change which letter sections exist. For example, recorded 4 friends
     * and a cache now holding 5 forces a rebuild, while equal counts only redraw the existing
     * adapter.
     */
    private void refreshList()
    {

        if (!isFinishing()) {

            RecyclerView listView = findViewById(R.id.friendsList);

            if(friendCount != ContactCache.getInstance().getFriends().size() || requestCount !=  ContactCache.getInstance().getPendingIds().size())
            {
                // The first visible position is taken before the adapter is replaced and restored
                // afterwards, so the list does not jump to the top; the cast relies on
                // populateList always installing a LinearLayoutManager.
                int offset = ((LinearLayoutManager) listView.getLayoutManager()).findFirstVisibleItemPosition();
                groupContactsByLetter();
                populateList();
                listView.scrollToPosition(offset);
            }
            else
            {
                listView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * The progress dialog shown here is finished in both callbacks. The confirmation dialog is
     * dismissed only on success; on error it stays open and the error text is shown as a toast.
     */
    private void confirmRemoveFriend(String friendId,  DialogInterface dialog, int id)
    {
        progressDialog.show(getSupportFragmentManager(), toString());

        Unfriend reqSender = new Unfriend(friendId);
        reqSender.setListener(new Unfriend.UnfriendListener()
        {
            @Override
            public void onSuccess()
            {
                progressDialog.finishProgress();
                dialog.dismiss();
            }

            @Override
            public void onError(String err)
            {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), err,  Toast.LENGTH_SHORT);
            }
        });
        reqSender.send();
    }

    /**
     * Ignores case, so "alex", "Ann" and "bob" sort in that order instead of putting capitalised
     * names first.
     */
    private static int compareByName(UserProfile a, UserProfile b)
    {
        return a.displayName.compareToIgnoreCase(b.displayName);
    }

    /**
     * Builds a new sectioned adapter on every call: the pending section only when pending ids
     * exist, then one ContactsAdapter per letter in key order.
     */
    private void populateList()
    {
        RecyclerView listView = findViewById(R.id.friendsList);

        io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter treeRecyclerAdapter = new io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter();

        // Reset before counting, so an empty pending list leaves 0 here rather than the previous
        // value.
        requestCount = 0;
        if(ContactCache.getInstance().getPendingIds().size()!= 0)
        {
            requestCount =  ContactCache.getInstance().getPendingIds().size();

            PendingFriendsAdapter adapter = new PendingFriendsAdapter(this);
            treeRecyclerAdapter.addSection(adapter);
        }

        friendCount = 0;
        // friendCount ends as the total across all sections; for example, sections 'a' with 2 and
        // 'b' with 3 give 5, matching the number of friends grouped.
        for (Map.Entry<Character, ArrayList<UserProfile>> entry : contactsByLetter.entrySet())  {
            ContactsAdapter adapter = new ContactsAdapter(this, entry.getKey(), entry.getValue());
            treeRecyclerAdapter.addSection(adapter);

            ArrayList<UserProfile> list = entry.getValue();

            friendCount += list.size();
        }

        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(treeRecyclerAdapter);

        // Selections arrive in onContextItemSelected, which expects each item's intent action to
        // carry the account id.
        registerForContextMenu(listView);

        updateEmptyView();
    }

    public static Intent createIntent(Context context)
    {
        return new Intent(context, FriendsActivity.class);
    }

    /**
     * Looks up each friend id in the contact map, sorts by name, then buckets by lowercase first
     * character. For example, "Ann", "bob" and "alex" sort to alex, Ann, bob and group as 'a' =
     * [alex, Ann] and 'b' = [bob].
     */
    private void groupContactsByLetter()
    {
        contactsByLetter = new TreeMap<>();

        ArrayList<UserProfile> list = new ArrayList<>();

        Iterator it_lc = ContactCache.getInstance().getFriends().iterator();
        while(it_lc.hasNext()) {
            Object key = it_lc.next();
            // Every friend id is expected to have an entry in the contacts map, since the profile
            // is used for sorting straight away.
            UserProfile cp = ContactCache.getInstance().getContacts().get((String)key);
            list.add(cp);
        }

        Collections.sort(list, (a, b) -> compareByName(a, b));

        for(UserProfile p : list)
        {
            // Profiles with an empty display name share the space key, which sorts before letters
            // in the TreeMap.
            Character ch = ' ';
            if(p.displayName.length() > 0)
                ch = p.displayName.toLowerCase().charAt(0);
            if (!contactsByLetter.containsKey(ch))
                contactsByLetter.put(ch, new ArrayList<>());
            contactsByLetter.get(ch).add(p);
        }

    }

    /**
     * Reads the cache directly, not the recorded counts, so it reflects the current data even when
     * called mid-rebuild.
     */
    private void updateEmptyView() {

        if( ContactCache.getInstance().getPendingIds().size() == 0 && ContactCache.getInstance().getFriends().size() == 0)
        {
            findViewById(R.id.friendsList).setVisibility(View.GONE);
            findViewById(R.id.emptyContacts).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.friendsList).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyContacts).setVisibility(View.GONE);
        }
    }

    @Override
    public void run()
    {
        // Posts to the UI thread whatever thread the hub calls from, since refreshList touches
        // views.
        this.runOnUiThread(() -> refreshList());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The account id travels in the menu item's intent action, and the cases match titles as
        // exact strings.
        final String accountId = item.getIntent().getAction();
        switch (item.getTitle().toString())
        {
            case "Message":
            {
                MessageType type = MessageType.FriendNormalMessage;
                startActivity(ConvoViewFriendsActivity.createIntent(this, accountId, type, false));
                return true;
            }
            case "Message Anonymously":
            {
                MessageType type = MessageType.FriendAnonymousMessage;
                // The anonymous chat gets an encoded title built from the id and type rather than
                // the raw account id.
                startActivity(ConvoViewFriendsActivity.createIntent(this, ConvoViewFriendsActivity.encodeTitle(accountId, type), type, false));
                return true;
            }
            case "Remove":
            {
                // Only the Yes button runs confirmRemoveFriend; Cancel has no listener and simply
                // closes the dialog.
                androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this).create();
                dialog.setTitle("Are you sure?");
                dialog.setMessage("Removing user from contact will delete all current conversations with this user, are you sure?");
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (d, i) -> confirmRemoveFriend(accountId, d, i));
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
                dialog.show();
                return true;
            }
            default:
                return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends);

        // Counts are zeroed before the first build.
        requestCount = 0;
        friendCount = 0;
        groupContactsByLetter();
        populateList();

        // Registered only after populateList, so a callback's notifyDataSetChanged path always
        // finds an adapter installed.
        ListenerHub.setActionHandler(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_friends, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // The notification ids are the hashCodes of the activity type names; whatever posts those
        // notifications must derive ids the same way for the cancel to match.
        NotificationManager mgr = (NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        mgr.cancel(ActivityType.FriendAccept.toString().hashCode());
        mgr.cancel(ActivityType.FriendRequest.toString().hashCode());

        // Cleared so the hub stops calling run on a destroyed activity.
        ListenerHub.setActionHandler(null);

        // A set new-pending-contact flag is cleared, and the Socialize channel is told with false.
        if(UserPrefs.getInstance().isNewPendingContact()) {
            UserPrefs.getInstance().setNewPendingContact(false);
            ListenerHub.channelReply(ActionType.Socialize, false);
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Search opens SearchFriendsActivity; any other item falls through to the base class.
        if (item.getItemId() == R.id.menu_search) {
            startActivity(SearchFriendsActivity.createIntent(this));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
