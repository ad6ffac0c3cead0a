/*
 * Lists every conversation under one question key, taken from the sent or the pulled store
 * depending on isSent, which is fixed at construction. Unlike the Ask list, each row here is a
 * single conversation. getView therefore binds that conversation's own read state, answer text and
 * archived mark directly.
 */
package app.conversations;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.ralvovel.ralvovel.R;

import app.adapter.ConversationListAdapter;
import app.cache.ConversationStore;
import app.data.Conversation;

/**
 * The conversations of one question key (ExpandedMultipleMessagesActivity): the sent threads when
 * isSent, else the pulled ones, each row with the question and its answer side.
 */
public class ExpandedConversationsAdapter extends ConversationListAdapter {
    private final String username;
    private final boolean isSent;

    public ExpandedConversationsAdapter(Activity activity, String username, boolean isSent) {
        super(activity);
        this.username = username;
        this.isSent = isSent;
        reload();
    }

    @Override
    public void reload() {
        items = isSent ? ConversationStore.getInstance().getSentConversations(username)
                : ConversationStore.getInstance().getPulledConversations(username);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Conversation convo = items.get(position);
        // Any recycled row is reused as it is, since every field it shows is bound again below.
        View v = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.item_question_messages_ask_answer, parent, false);
        bindAttachmentStatus(convo, v);
        bindLastActivity(convo, v);
        bindConversation(convo, v);
        bindPullStatus(convo.status, v);
        bindPullText(convo, v);
        // bindConversation has already hidden the archived mark, so only archived conversations
        // need this call.
        if (convo.archived) bindArchived(convo, v);
        return v;
    }
}
