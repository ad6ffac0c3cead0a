/*
 * Feeds a RecyclerView with PulseSummary rows, each showing a title, a host line built from the
 * summary's body, a relative time, a likeCount/replyCount pair and four avatar slots. The
 * constructor appends five fixed sample entries to the caller's list, so they appear after
 * whatever it already held. Pinned rows get four different profile drawables and others a shared
 * anonymous image, after which the slots from likeCount up to replyCount switch to an
 * empty-profile image.
 */
package chatlist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;

import java.util.ArrayList;

import app.data.PulseSummary;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<PulseSummary> chats;

    public ChatListAdapter (AppCompatActivity activity, ArrayList<PulseSummary> chats) {
        // The list is used as given, so the caller's list gains the five entries. Their times lie
        // 0 ms, 12 s, 20 min, about 33.3 h and about 13.9 days before now.
        this.chats = chats;
        this.chats.add((new PulseSummary("Come relax and chill", "hostName", true, ChatText.nowMillis(), 1, 4, 0)));
        this.chats.add((new PulseSummary("Can't sleep", "Anonymous", false, ChatText.nowMillis()-12000, 2, 4, 0)));
        this.chats.add((new PulseSummary("Help meeee", "Anonymous", false, ChatText.nowMillis()-1200000, 3, 4, 0)));
        this.chats.add((new PulseSummary("Relationship", "Anonymous", false, ChatText.nowMillis()-120000000, 3, 4, 0)));
        this.chats.add((new PulseSummary("12345678901234567890", "hostName", true, ChatText.nowMillis()-1200000000, 3, 4, 0)));
    }

    public PulseSummary getChat(int index) {
        // Returns null past the end; a negative index still makes ArrayList throw.
        if (index < chats.size()) {
            return chats.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ChatViewHolder holder = (ChatViewHolder) viewHolder;
        PulseSummary chat = getChat(position);
        holder.title.setText(chat.title);
        holder.host.setText(String.format("Host: %s", chat.body));
        holder.lastHistory.setText(String.format("Lastest: %s", chat.formatRelativeTime()));
        holder.limit.setText(String.format("%s/%s", chat.likeCount, chat.replyCount));

        if(chat.pinned){
            holder.user1.setImageResource(R.drawable.ic_profile_fish);
            holder.user2.setImageResource(R.drawable.ic_profile_fox);
            holder.user3.setImageResource(R.drawable.ic_profile_bear);
            holder.user4.setImageResource(R.drawable.ic_profile_butterfly);
        } else {
            holder.user1.setImageResource(R.drawable.notification_anonymous_world);
            holder.user2.setImageResource(R.drawable.notification_anonymous_world);
            holder.user3.setImageResource(R.drawable.notification_anonymous_world);
            holder.user4.setImageResource(R.drawable.notification_anonymous_world);
        }


        ImageView[] imageView = {holder.user1, holder.user2, holder.user3, holder.user4};
        // Fills slots likeCount to replyCount minus one: likeCount 1 and replyCount 4 blank user2
        // to user4 and leave user1. replyCount must not exceed 4, the length of the array.
        for (int i = chat.likeCount; i < chat.replyCount; i++) {
            imageView[i].setImageResource(R.drawable.ic_empty_profile_small);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_paradise_chats, parent, false);
        return new ChatViewHolder(view);
    }


    /**
     * Finds each row's views once at creation so binding only sets their content.
     */
    private static class ChatViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView host;
        private final TextView lastHistory;
        private final TextView limit;
        public ChatViewHolder(View view){
            super(view);

            title = view.findViewById(R.id.chatTitle);
            host = view.findViewById(R.id.chatHost);
            lastHistory = view.findViewById(R.id.chatLastHistory);
            limit = view.findViewById(R.id.chatLimit);
            user1 = view.findViewById(R.id.chatUser1);
            user2 = view.findViewById(R.id.chatUser2);
            user3 = view.findViewById(R.id.chatUser3);
            user4 = view.findViewById(R.id.chatUser4);
        }

        private final ImageView user1;
        private final ImageView user2;
        private final ImageView user3;
        private final ImageView user4;
    }
}
