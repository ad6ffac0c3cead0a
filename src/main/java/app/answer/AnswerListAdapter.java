/*
 * Backs a list of the conversations matching one question: reload takes them from the shared
 * ConversationStore and sorts them newest first by last message time. getView then binds each row
 * and looks up the other user's pulled conversations to add a pull status or a pull list.
 */
package app.answer;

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
 * Lists the conversations found for a question, newest first.
 */
public class AnswerListAdapter extends ConversationListAdapter {
    private Result question;

    public AnswerListAdapter(Activity activity, Result question) {
        super(activity);
        this.question = question;
        // Loads here so items is filled before the first getView.
        reload();        // first load
    }

    /**
     * Orders by descending time: with a.time 100 and b.time 200 the diff is 100, so the result 1
     * puts b first; taking the sign of the long difference avoids narrowing it to int.
     */
    private static int compareByTime(Conversation a, Conversation b) {
        long bComp = b.lastMessage().time;
        long aComp = a.lastMessage().time;
        long diff = bComp - aComp;
        if  (diff > 0) return 1;
        if  (diff < 0) return -1;
        return 0;
    }

    @Override
    public synchronized void reload() {
        items = ConversationStore.getInstance().searchPulledConversations(question);
        try {
            // A sort failure is only logged and not rethrown, so reload still ends with the
            // fetched items in place.
            Collections.sort(items, (o1, o2)
                    -> compareByTime(o1,o2));
        } catch (Exception e) {
            ErrorLogger.log(LogTag.Other, "Failed to sort answers");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Conversation convo = items.get(position);

        View v = convertView;
        // A tag of true marks a view that this adapter must not reuse, so a new row is inflated
        // and tagged false.
        if (v == null || (Boolean) v.getTag()) {
            v = activity.getLayoutInflater().inflate(
                    R.layout.item_question_messages_ask_answer, parent, false);
            v.setTag(false);
        }
        bindAttachmentStatus(convo, v);
        bindLastActivity(convo, v);
        bindConversation(convo, v);
        String otherUsername = ChatText.sliceAfterColon(convo.username);
        List<Conversation> matches = ConversationStore.getInstance().getPulledConversations(otherUsername);
        // One match adds its status and text, plus the archived mark when this row is archived;
        // several matches are shown as a list; none adds nothing.
        if (matches.size() != 0) {
            if (matches.size() == 1) {
                Conversation foundConvo = matches.get(0);
                if (foundConvo != null) {
                    bindPullStatus(foundConvo.status, v);
                    bindPullText(foundConvo, v);
                    if (convo.archived) bindArchived(convo,v);
                }
            } else
                bindPullList(matches, v);
        }
        return v;
    }

}
