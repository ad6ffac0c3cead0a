/*
 * Lists the questions the user sent that match a search Result, newest activity first, as rows of
 * the shared question layout. reload pulls the matches from ConversationStore and sorts them.
 * getView binds the question side through the inherited helpers, then looks up the question's
 * answers in the store to decide what the answer side shows.
 */
package app.answer2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import co.ralvovel.ralvovel.R;

import app.adapter.ConversationListAdapter;
import app.backup.ErrorLogger;
import app.cache.ChatText;
import app.cache.ConversationStore;
import app.data.Conversation;
import app.data.Result;
import app.model.LogTag;

import java.util.Collections;
import java.util.List;

/**
 * The Ask tab's list: the questions sent, one row per question (its latest conversation), newest
 * first. The Ask-side twin of AnswerListAdapter.
 */
public class ConversationAdapter extends ConversationListAdapter {
    private final Result query;

    public ConversationAdapter(Activity activity, Result query) {
        super(activity);
        this.query = query;
        reload();
    }

    public List<Conversation> getConversations() {
        return items;
    }

    @Override
    public synchronized void reload() {
        items = ConversationStore.getInstance().searchSentConversations(query);
        try {
            // Sorts by each conversation's last-message time, descending. If a comparison throws,
            // the error is logged and the list is kept in the order it was loaded.
            Collections.sort(items, (a, b) -> Long.compare(b.lastMessage().time, a.lastMessage().time));
        } catch (Exception e) {
            ErrorLogger.log(LogTag.Other, "Failed to sort questions");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Conversation convo = items.get(position);

        View v = convertView;
        // Rows this adapter inflates are tagged false, and a recycled view tagged true is replaced
        // with a freshly inflated one.
        if (v == null || (Boolean) v.getTag()) {
            v = activity.getLayoutInflater().inflate(R.layout.item_question_messages_ask_answer, parent, false);
            v.setTag(false);
        }
        bindAttachmentStatus(convo, v);
        bindLastActivity(convo, v);
        bindConversation(convo, v);
        // One answer shows its status and text; several show the list of answerers.
        List<Conversation> answers = ConversationStore.getInstance().getSentConversations(ChatText.sliceAfterColon(convo.username));
        // With no answers, the answer side stays as bindConversation cleared it.
        if (answers.size() == 1) {
            bindPullStatus(answers.get(0).status, v);
            bindPullText(answers.get(0), v);
            if (convo.archived) bindArchived(convo, v);
        } else if (answers.size() > 1)
            bindPullList(answers, v);
        return v;
    }
}
