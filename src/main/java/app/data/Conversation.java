/*
 * Mutable state of one chat conversation: the other user, its type and read state, filter
 * settings, flags, the loaded messages and a set of participant ids. Every constructor starts from
 * the no-argument one, which gives each field a default, and then overwrites only the values it is
 * given. lastMessage reads the end of the messages list, and toString summarizes the main fields.
 */
package app.data;

import app.cache.ChatText;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.FriendRequestState;
import app.model.GenderFilter;
import app.model.ReadState;
import app.model.TopicCategory;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Conversation extends storage.Persistable {
    public String username;
    
    public ConversationType type;
    
    public ReadState status;
    
    public AnswerState category;
    
    public TopicCategory kind;
    
    public boolean muted;

    public GenderFilter filter;

    public AgeRange scope;

    public boolean archived;

    public boolean deleted;

    public long createdAt;

    public List<ChatMessage> messages;

    public long lastMessageId;

    public FriendRequestState sortOrder;

    public String nickname;

    public Set<Long> participantIds;
    public boolean selected;
    public String draft;
    
    public Conversation() {
        status = ReadState.Unread;
        messages = new ArrayList<ChatMessage>();
        type = ConversationType.Friend;
        username = "";
        participantIds = new HashSet<Long>();
        category = AnswerState.NotApplicable;
        kind = TopicCategory.General;
        lastMessageId = -1;
        muted = false;
        nickname = "";
        filter = GenderFilter.All;
        scope = AgeRange.All;
        archived = false;
        deleted = false;
        // Stamped at construction, so a Conversation built to hold loaded data carries the current
        // time until the caller overwrites it.
        createdAt = ChatText.nowMillis();
        sortOrder = FriendRequestState.NA;
        selected = false;
        draft = "";
    }
    
    /**
     * Returns the list's final element, or a new ChatMessage when the list is empty, so callers
     * get an object rather than null in that case.
     */
    public ChatMessage lastMessage() {
        ChatMessage msg = null;
        if (messages.size() > 0) {
            msg = messages.get(messages.size() - 1);
        } else {
            msg = new ChatMessage();
        }
        return msg;
    }
    
    @Override
    public String toString() {
        // Throws NullPointerException if type or status has been set to null, since toString is
        // called on each.
        return String.format("Username: %s, ConvoType: %s, MessageStatus: %s, Messages: %s", username, type.toString(), status.toString(), messages.toString());
    }
    
    public Conversation(final String username, final ConversationType type) {
        this();
        this.username = username;
        this.type = type;
    }
    
    public Conversation(final String username, final ReadState msgStatus) {
        this();
        this.username = username;
        this.status = msgStatus;
    }
    
    /**
     * Leaves lastMessageId, createdAt, nickname and the other fields not passed in at the defaults
     * set by this().
     */
    public Conversation(final String username, ConversationType type, final ReadState msgStatus, AnswerState category,
            TopicCategory kind, boolean muted, GenderFilter filter, AgeRange scope, boolean archived) {
        this();
        this.username = username;
        this.type = type;
        this.status = msgStatus;
        this.category = category;
        this.muted = muted;
        this.kind = kind;
        this.filter = filter;
        this.scope = scope;
        this.archived = archived;
    }
}
