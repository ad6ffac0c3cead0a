/*
 * Shows search hits as chat bubbles, each with its time, its side and colours set by who sent it,
 * and every occurrence of the query marked with a background colour. The result list and the query
 * come from ConvoViewSearchActivity, which also receives clicks through SearchResultListener.
 * updateResults swaps both and redraws the whole list. Each holder maps a clicked row back to
 * messages by adapter position, so the listener gets the message object itself.
 */
package co.ralvovel.ralvovel.ui.conversation.search;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.MediaCache2;

import app.model.Perspective;
import app.model.MessageKind;

import java.util.ArrayList;
import java.util.List;

import app.data.ChatMessage;

public class ConvoSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The activity passed to the constructor, so clicks go back to it.
     */
    private final SearchResultListener listener;
    /**
     * Holds the caller's list reference, so changes the caller makes to that list show here once
     * the adapter is notified.
     */
    private List<ChatMessage> messages;
    private String query;
    private int smallPadding;
    private int mediumPadding;
    private int largePadding;

    public ConvoSearchAdapter(ConvoViewSearchActivity activity, List<ChatMessage> results, String query) {
        messages = results;
        listener = activity;
        // A null query becomes the empty string here; updateResults takes its query as given.
        this.query = (query != null ? query : "");
        // Pixel sizes for 2, 5 and 30 dp, computed once from the activity's resources.
        smallPadding = MediaCache2.dpToPx(activity.getResources(), 2);
        mediumPadding = MediaCache2.dpToPx(activity.getResources(), 5);
        largePadding = MediaCache2.dpToPx(activity.getResources(), 30);
    }


    public void updateResults(ArrayList<ChatMessage> results, String query) {
        this.messages = results;
        this.query = query;

        // The whole set is replaced, so every row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.item_convo_search, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;

        ChatMessage message = messages.get(position);
        bindText(message, messageViewHolder.dateView);
        bindMessage(message, messageViewHolder);
    }



    private void bindText(ChatMessage message, TextView timeView) {
        timeView.setText(message.formatDisplayTime());
    }

    private void bindMessage(ChatMessage message, MessageViewHolder holder) {
        TextView textView = holder.textView;

        // Holders are recycled, so visibility and drawables from an earlier row are reset first.
        holder.textView.setVisibility(View.VISIBLE);
        holder.textView.setCompoundDrawables(null, null, null, null);

        // Images and audio show labels built from their text, the same strings the activity
        // searches, so highlights fall on what was matched; stickers show no text.
        if (message.mediaType == MessageKind.Image) {
            textView.setText(ChatText.photoLabel(message.text));
        } else if (message.mediaType == MessageKind.StickerGift) {
            textView.setText("");
        } else if (message.mediaType == MessageKind.Text) {
            textView.setText(message.text);
        } else  if (message.mediaType == MessageKind.Audio) {
            textView.setText(ChatText.audioLabel(message.text));
        }

        bindBubbleLayout(message, holder);

        // search for the query
        highlightQuery(textView, query);
    }

    private void bindBubbleLayout(ChatMessage message, MessageViewHolder holder) {
        TextView textView = holder.textView;
        LinearLayout textContainer = holder.textContainer;
        LinearLayout textOuterContainer = holder.rowContainer;

        // Messages from the other side sit at the start with dark text on the other bubble; all
        // the rest sit at the end with white text on the self bubble.
        if (message.speaker == Perspective.Other) {
            textContainer.setBackgroundResource(R.drawable.chat_other_xml);
            textOuterContainer.setGravity(Gravity.START);

            // dark text
            int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.darkTextColor);
            textView.setTextColor(color);
        } else {
            textContainer.setBackgroundResource(R.drawable.chat_self_xml);
            textOuterContainer.setGravity(Gravity.END);

            // white text
            int color = ContextCompat.getColor(holder.itemView.getContext(), R.color.white);
            textView.setTextColor(color);
        }


        // The outer margin is the large one, so a message from the other side gets 5 dp on the
        // left and 30 dp on the right, and your own messages get the mirror image.
        int leftMargin = message.speaker == Perspective.Other ? mediumPadding : largePadding;
        int rightMargin = message.speaker == Perspective.Other ? largePadding : mediumPadding;

        // padding
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(leftMargin, smallPadding, rightMargin, smallPadding);
        textContainer.setLayoutParams(params);

        // The right padding is set to the left padding; the top is 6 dp (2 dp times 3) and the
        // bottom is 10 dp (2 dp times 5).
        textContainer.setPadding(textContainer.getPaddingLeft(),
                smallPadding * 3, textContainer.getPaddingLeft(),
                smallPadding * 5);
    }

    private void highlightQuery(TextView textView, String query) {
        // Matching is on a lower-cased copy; when any match exists the view shows the original
        // text with the highlights.
        String text = textView.getText().toString();
        // The query must already be lower case, as the activity provides it, or mixed-case queries
        // find nothing.
        String original = text.toLowerCase();

        // search for the query
        int start = original.indexOf(query, 0);
        Spannable span = new SpannableString(text);

        // Each search starts one character after the last match start, so overlapping matches
        // count: "aa" in "aaa" is marked at 0 and 1. When nothing matches, the view keeps its
        // plain text.
        for (int i = 0; i < original.length() && start != -1; i = start + 1) {
            start = original.indexOf(query, i);
            if (start == -1) {
                break;
            } else {
                // Highlight the term.
                int color = ContextCompat.getColor(textView.getContext(), R.color.lightPink);
                span.setSpan(new BackgroundColorSpan(color), start, start + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The same span is set again after each match, so the last call shows every
                // highlight.
                textView.setText(span, TextView.BufferType.SPANNABLE);
            }
        }
    }

    public interface SearchResultListener {
        void onResultClicked(ChatMessage message);
    }

    /**
     * An inner class, so it reads the adapter's current messages and listener.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder {

        private final TextView textView;
        private final LinearLayout rowContainer;
        private final LinearLayout textContainer;
        private final TextView dateView;

        public MessageViewHolder(View itemView) {
            super(itemView);

            rowContainer = itemView.findViewById(R.id.convoTextRowItemContainer);
            textContainer = itemView.findViewById(R.id.textContainer);
            textView = itemView.findViewById(R.id.convoText);
            dateView = itemView.findViewById(R.id.convoDate);

            itemView.setOnClickListener(view -> onItemClick(view));
        }

        private void onItemClick(View view) {
            int position = getAdapterPosition();
            // The position is NO_POSITION while the row is detached or pending a layout change;
            // reading messages with it would throw.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            listener.onResultClicked(messages.get(position));
        }
    }
}
