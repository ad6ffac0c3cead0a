/*
 * Searches one conversation's messages for a term and returns the chosen hit's index in that
 * conversation's message list to the caller. The term and thread id arrive in the Intent built by
 * createIntent; the conversation comes from ConversationStore, and the activity finishes at once
 * if none is found. filterMessages scans the messages, fills results (shared with the adapter) and
 * positionMap, then refreshes the adapter. onResultClicked looks up the hit's index and returns it
 * as the result data, with the term as the action.
 */
package co.ralvovel.ralvovel.ui.conversation.search;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.UiUtils;

import app.model.MessageKind;

import app.data.ChatMessage;
import app.data.Conversation;

import java.util.ArrayList;
import java.util.HashMap;

public class ConvoViewSearchActivity extends RalvoVelBaseActivity implements ConvoSearchAdapter.SearchResultListener {

    /**
     * The same list object is handed to the adapter, so clearing and adding here changes the
     * adapter's data before updateResults runs.
     */
    protected ArrayList<ChatMessage> results;
    /**
     * Maps a message id to its index in conversation.messages at search time; a repeated id keeps
     * the last index.
     */
    protected HashMap<Integer, Integer> positionMap;

    protected String searchTerm;
    protected RecyclerView recyclerView;
    protected String threadId;
    protected Conversation conversation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_convo_search);

        searchTerm = getIntent().getStringExtra("searchTerm");
        threadId = getIntent().getStringExtra("threadid");

        if (savedInstanceState != null) {
            // A saved term overrides the Intent's term; the default keeps the Intent's term when
            // the key is absent.
            searchTerm = savedInstanceState.getString("searchTerm", searchTerm);
        }

        results = new ArrayList<>();
        positionMap = new HashMap<>();

        conversation = ConversationStore.getInstance().getConversation(threadId);
        if (conversation == null) {
            finish();
            // Returning stops the view setup, which would otherwise use a null conversation.
            return;
        }

        recyclerView = findViewById(R.id.messageList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with the empty results list.
        recyclerView.setAdapter(new ConvoSearchAdapter(this, results, searchTerm));

        setupToolbarAndSearch();

        // restore a previous search
        if (searchTerm != null && !searchTerm.isEmpty()) {
            ((EditText) findViewById(R.id.searchTxt)).setText(searchTerm);
            // This term is lower-cased like terms typed in onEditorAction, but not trimmed.
            filterMessages(searchTerm.toLowerCase());
        }
    }


    private void onNavigateUp(View view) {
        finish();
    }

    private boolean onEditorAction(TextView view, int actionID, KeyEvent keyEvent) {
        switch (actionID) {
            // Only the search action is handled; a term that is empty after trimming falls through
            // to false, so the keyboard keeps its default handling.
            case EditorInfo.IME_ACTION_SEARCH:
                String term = view.getText().toString().trim().toLowerCase();

                if (term.length() > 0) {
                    filterMessages(term);
                    return true;
                }
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the last term that was filtered, not whatever is still typed in the field.
        outState.putString("searchTerm", searchTerm);
        super.onSaveInstanceState(outState);
    }


    public static Intent createIntent(Context context, String threadID, String term) {
        Intent intent = new Intent(context, ConvoViewSearchActivity.class);
        intent.putExtra("searchTerm", term);
        intent.putExtra("threadid", threadID);

        return intent;
    }


    private void filterMessages(String term) {
        UiUtils.hideKeyboard(this);
        findViewById(R.id.searchTxt).clearFocus();

        // show progress
        progressDialog.show(getSupportFragmentManager(), toString());

        // History is loaded when the conversation is not yet selected and holds at least 75
        // messages. The conversation is then re-read from the store and marked selected, so later
        // searches skip the load.
        if (!conversation.selected && conversation.messages.size() >= 75) {
            // load history for search
            ConversationStore.getInstance().loadHistory(conversation);
            conversation = ConversationStore.getInstance().getConversation(threadId);
            conversation.selected = true;
            ListenerHub.roomAcknowledge();
        }

        searchTerm = term;
        results.clear();
        positionMap.clear();

        // The index i is the message's position in conversation.messages, and that is the value a
        // click returns.
        for (int i = 0; i < conversation.messages.size(); i++) {
            ChatMessage message = conversation.messages.get(i);
            MessageKind kind = message.mediaType;

            // stickers are never matched; images and audio are matched by their labels
            if (kind != MessageKind.StickerGift
                    && (kind == MessageKind.Image ? ChatText.photoLabel(message.text)
                    : kind == MessageKind.Audio ? ChatText.audioLabel(message.text)
                    : message.text).toLowerCase().contains(term)) {
                results.add(message);
                positionMap.put(message.messageId, i);
            }
        }

        // Shows either the list or the empty view, never both.
        if (results.size() > 0) {
            findViewById(R.id.messageList).setVisibility(View.VISIBLE);
            findViewById(R.id.empty_view).setVisibility(View.GONE);
        } else {
            findViewById(R.id.messageList).setVisibility(View.GONE);
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }

        progressDialog.finishProgress();
        ((ConvoSearchAdapter) recyclerView.getAdapter()).updateResults(results, term);
    }

    private void setupToolbarAndSearch() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> onNavigateUp(view));

        ((EditText) findViewById(R.id.searchTxt)).setOnEditorActionListener((view, actionID, keyEvent) -> onEditorAction(view, actionID, keyEvent));
        findViewById(R.id.searchTxt).requestFocus();

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }


    @Override
    public void onResultClicked(ChatMessage message) {
        // Clicks on messages missing from the map are ignored and the screen stays open.
        if (positionMap != null && positionMap.containsKey(message.messageId)) {
            int position = positionMap.get(message.messageId);

            Intent intent = new Intent();
            // The term travels as the Intent action and the index as the data Uri, so index 42
            // becomes the Uri "42"; the caller must parse them back.
            intent.setAction(searchTerm);
            intent.setData(Uri.parse(String.valueOf(position)));
            setResult(RESULT_OK, intent);

            finish();
        }
    }
}
