/*
 * Lets the user search other users by text, shows the results in a list, and can pick a phone
 * contact to send them an SMS invitation. searchUsers sends a UserSearchTask and, on success,
 * stores the results in the static searchResults and hands them to the list adapter; onStart runs
 * a null-query search whenever no results are held. Because searchResults is static, results
 * outlive a recreated activity: onSaveInstanceState sets stateSaved, and onDestroy drops the
 * results only when no state save came first, while the home button always drops them. The
 * address-book item starts a contact picker with request code 4, handled in onActivityResult.
 */
package co.ralvovel.ralvovel.ui.socialize.friends;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.more.SettingPrivacyMediaActivity;

import app.friends.SearchResultsAdapter;

import app.cache.UiUtils;

import app.backup.ErrorLogger;

import app.model.LogTag;

import app.network.UserSearchTask;

import app.data.UserProfile;

import java.util.ArrayList;

public class SearchFriendsActivity extends RalvoVelBaseActivity
{
    /**
     * True from onSaveInstanceState until the next onStart; tells onDestroy whether to keep the
     * static results.
     */
    private boolean         stateSaved;
    /**
     * Query of the last successful load only; a failed search leaves it unchanged, so resubmitting
     * the same text after an error sends again.
     */
    private String          lastQuery;

    /**
     * Static, so a new instance created after recreation starts with the previous results; all
     * instances share it.
     */
    static private ArrayList<UserProfile> searchResults;

    public SearchFriendsActivity()
    {
    }

    private void searchUsers(String query)
    {
        // A repeated non-null query is skipped, so submitting "sam" twice after a success sends
        // one request. A null query skips this check and always sends.
        if(query != null && query.equals(lastQuery))
            return;

        progressDialog.show(getSupportFragmentManager(), toString());

        UserSearchTask searchTask = new UserSearchTask(query);
        searchTask.setCallback(new UserSearchTask.UserSearchListener()
        {
            @Override
            public void onError(String err)
            {
                progressDialog.finishProgress();
                UiUtils.showToast(getApplicationContext(), err, Toast.LENGTH_SHORT);
            }

            @Override
            public void onLoaded(ArrayList<UserProfile> results)
            {
                progressDialog.finishProgress();

                lastQuery = query;
                // Stored before the adapter is updated, so a later onCreate can seed a new adapter
                // with the same list.
                searchResults = results;

                RecyclerView listView = findViewById(R.id.searchfriendsList);
                // The cast relies on onCreate having installed a SearchResultsAdapter.
                SearchResultsAdapter adapter = (SearchResultsAdapter)listView.getAdapter();
                adapter.setResults(searchResults);

                // The empty view is shown only when the returned list has no entries.
                findViewById(R.id.emptyTextView).setVisibility(results.size() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        searchTask.send();
    }

    public static Intent createIntent(Context context)
    {
        return new Intent(context, SearchFriendsActivity.class);
    }


    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 4
                    && resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    String[] projection = {Phone.NUMBER};
                    if (uri != null) {
                        // try-with-resources closes the cursor even if reading the row throws.
                        try (Cursor cursor = getContentResolver().query(uri,
                                projection, null, null, null)) {
                            if (cursor != null) {
                                // If the cursor has no row, getString throws and the outer catch
                                // logs it.
                                cursor.moveToFirst();
                                int numberColumnIndex = cursor.getColumnIndex(Phone.NUMBER);
                                String number = cursor.getString(numberColumnIndex);
                                Intent msg = new Intent(Intent.ACTION_SENDTO,
                                        Uri.fromParts("smsto", number, null));
                                msg.putExtra("sms_body", "Join me on Parlora :) A free and fun app for advice and chats!" + " -https://parlora.example/dl");
                                startActivity(msg);
                            }
                        }
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ErrorLogger.log(LogTag.Other, "Failed to get contacts" + ex.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friends_search);

        RecyclerView listView = findViewById(R.id.searchfriendsList);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setHasFixedSize(true);

        // The adapter starts with the current static list, which is null on a first visit or the
        // retained results after recreation.
        SearchResultsAdapter adapter = new SearchResultsAdapter(this, searchResults);

        listView.setAdapter(adapter);

        // Hidden until a search completes and onLoaded decides visibility.
        findViewById(R.id.emptyTextView).setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_search_friends, menu);

        // The SearchView is the action view of the menu_add item.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_add).getActionView();

        searchView.setQueryHint("Search Users...");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                searchUsers(query);
                // Returning false leaves SearchView's default submit handling in place after the
                // search starts.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Typing alone never searches; only submit does.
                return false;
            }
        });

        TextView searchText = searchView.findViewById(R.id.search_src_text);
        // Caps the query at 35 characters.
        searchText.setFilters(new InputFilter [] {new InputFilter.LengthFilter(35)});

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        // With no preceding state save, the results are cleared; after one, they are kept for the
        // recreated instance.
        if(!stateSaved)
        {
            searchResults = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home clears the results explicitly, so the next visit searches afresh.
                searchResults = null;
                finish();
                return true;
            case R.id.menu_setting:
                // Opens the privacy and media settings screen.
                startActivity(SettingPrivacyMediaActivity.newIntent(this));
                return true;
            case R.id.menu_openaddressbook:
                // Get phone contacts
                Intent contactPickerIntent = new Intent(
                        Intent.ACTION_PICK);
                contactPickerIntent
                        .setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                // Request code 4 must match the check in onActivityResult.
                startActivityForResult(contactPickerIntent,
                        4);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Marks that destruction may follow a state save, so onDestroy keeps the results.
        stateSaved = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reset on every start, so a later onDestroy without a save clears the results.
        stateSaved = false;

        // Null means a first visit or cleared results; searchUsers(null) bypasses the repeat check
        // and always sends.
        if(searchResults == null)
        {
            searchUsers(null);
        }
    }
}
