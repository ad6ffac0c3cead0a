package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.data.ChatMessage;
import app.data.Conversation;
import app.messaging2.BaseListAdapter;
import app.model.MessageKind;
import app.model.ReadState;

import java.util.List;

/**
 * The question lists' rows (item_question_messages_ask_answer): the question with its category,
 * kind and time, then the answer side: one answer's text and read state, or the number of
 * answers.
 */
public abstract class ConversationListAdapter extends BaseListAdapter {

    public ConversationListAdapter(Activity activity) {
        super(activity);
    }

    /** The kind of the question: a camera or microphone mark for a photo or voice question. */
    protected void bindAttachmentStatus(Conversation convo, View v) {
        ImageView icon = v.findViewById(R.id.attachmentIcon);
        MessageKind kind = convo.messages.isEmpty() ? MessageKind.Text : convo.messages.get(0).mediaType;
        icon.setVisibility(kind == MessageKind.Image || kind == MessageKind.Audio ? View.VISIBLE : View.GONE);
        icon.setImageResource(kind == MessageKind.Audio ? R.drawable.ic_convo_attachment_mic : R.drawable.ic_convo_attachment_photo);
    }

    protected void bindLastActivity(Conversation convo, View v) {
        ChatMessage last = convo.lastMessage();
        ((TextView) v.findViewById(R.id.lastActivity)).setText(last == null ? "" : last.formatDisplayTime());
    }

    /** The question itself, its category, and bold text while unread. */
    protected void bindConversation(Conversation convo, View v) {
        TextView question = v.findViewById(R.id.questionText);
        question.setText(convo.messages.isEmpty() ? "" : label(convo.messages.get(0)));
        question.setTypeface(null, convo.status == ReadState.Unread ? Typeface.BOLD : Typeface.NORMAL);
        ((ImageView) v.findViewById(R.id.categoryImage)).setImageResource(ChatText.categoryIcon(convo.kind));
        // cleared here; only the answer binders below fill them
        ((TextView) v.findViewById(R.id.pullText)).setText("");
        v.findViewById(R.id.pullStatus).setVisibility(View.GONE);
        v.findViewById(R.id.archived).setVisibility(View.GONE);
    }

    protected void bindPullStatus(ReadState status, View v) {
        v.findViewById(R.id.pullStatus).setVisibility(status == ReadState.Unread ? View.VISIBLE : View.GONE);
    }

    protected void bindPullText(Conversation pulled, View v) {
        ChatMessage last = pulled.lastMessage();
        ((TextView) v.findViewById(R.id.pullText)).setText(last == null ? "" : label(last));
    }

    protected void bindArchived(Conversation convo, View v) {
        v.findViewById(R.id.archived).setVisibility(convo.archived ? View.VISIBLE : View.GONE);
    }

    /** Several answers: their number, marked while any is unread. */
    protected void bindPullList(List<Conversation> pulled, View v) {
        boolean unread = false;
        for (Conversation c : pulled) unread |= c.status == ReadState.Unread;
        ((TextView) v.findViewById(R.id.pullText)).setText(pulled.size() + " answers");
        bindPullStatus(unread ? ReadState.Unread : ReadState.Read, v);
    }
}
