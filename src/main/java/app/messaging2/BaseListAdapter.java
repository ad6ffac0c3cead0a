package app.messaging2;

import android.app.Activity;
import android.widget.BaseAdapter;

import app.data.Conversation;

import java.util.ArrayList;

/**
 * Base of the conversation list adapters: holds the rows, and refresh() reloads them from
 * ConversationStore through the subclass before redrawing.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    protected final Activity activity;
    protected ArrayList<Conversation> items = new ArrayList<>();

    public BaseListAdapter(Activity activity) {
        this.activity = activity;
    }

    /** Refills items. */
    public abstract void reload();

    public void refresh() {
        reload();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Conversation getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Unread rows get the unread background. */
    protected void bindStatus(app.model.ReadState state, android.view.View view) {
        view.setBackgroundResource(state == app.model.ReadState.Unread ? co.ralvovel.ralvovel.R.drawable.list_selector_thread_list_unread : co.ralvovel.ralvovel.R.drawable.list_selector_thread_list_read);
    }

    /** A message as the lists show it: a photo, a voice message or a gift by its label, text as it is. */
    protected static String label(app.data.ChatMessage message) {
        if (message.mediaType == app.model.MessageKind.Image) return app.cache.ChatText.photoLabel(message.text);
        if (message.mediaType == app.model.MessageKind.Audio) return app.cache.ChatText.audioLabel(message.text);
        if (message.mediaType == app.model.MessageKind.StickerGift) return "☆Gift☆";
        return message.text;
    }

    /** The row's Preview line shows the last message. */
    protected void bindPreview(Conversation item, android.view.View view) {
        ((android.widget.TextView) view.findViewById(co.ralvovel.ralvovel.R.id.Preview)).setText(label(item.lastMessage()));
    }
}
