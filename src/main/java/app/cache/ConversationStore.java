/*
 * Keeps every open chat in a process-wide in-memory cache keyed by conversation username, and
 * keeps that cache in step with the SQLite DAOs, the bitmap, sound, contact and message caches,
 * and ListenerHub callbacks. World conversations are also indexed by session key in sentKeys or
 * pulledKeys. Most mutators follow the same order: change the cached object, persist it through a
 * DAO, then call notifyChanged, which refreshes the open room and fires the callbacks for the
 * conversation's type. The constructor sets nothing, so reset must run before any other call,
 * because every map is null until then.
 */
package app.cache;

import android.graphics.Bitmap;

import data.AudioDao;
import data.BaseDao;
import app.data.ChatMessage;
import app.data.Conversation;
import data.ImageDao;
import app.data.MediaMessage;
import data.MessageDao;
import app.data.Result;
import data.UserDao;
import app.data.UserProfile;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.FriendRequestState;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.ReadState;
import app.model.UserRelation;
import app.settings.UserPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ConversationStore {
    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static ConversationStore instance;

    /**
     * Keyed by Conversation.username, and register is the only method that adds to it.
     */
    private HashMap<String, Conversation> conversations; // Cached conversations
    /**
     * Each list holds full conversation keys that share the session key ChatText.sliceAfterColon
     * returns. removeKey drops a group once its list is empty.
     */
    private HashMap<String, ArrayList<String >> pulledKeys; // Received/pulled world conversation keys, grouped by session key
    private HashMap<String, ArrayList<String >> sentKeys; // Sent world conversation keys, grouped by session key
    /**
     * Key of the conversation the room callbacks treat as open. reset sets it to an empty string,
     * and notifyChanged, setMessageStatus, setAnswerState and setRequestState call equals on it,
     * so it must not be null.
     */
    public String currentKey;
    /**
     * Held until takePendingKey moves its first message into the cache and clears this field.
     */
    public Conversation pendingConversation;
    /**
     * reset sets this to false, and no method here sets it to true.
     */
    public boolean ready;

    private ConversationStore() {
    }

    // Removes a conversation key from pulled/sent keys
    private void removeKey(String key, HashMap<String, ArrayList<String>> keys) {
        // Uses the same sliceAfterColon grouping as register, so the lookup finds the list the key
        // was added to.
        String sessionKey = ChatText.sliceAfterColon(key);
        if (keys.containsKey(sessionKey)) {
            List<String> temp = keys.get(sessionKey);
            for (int i = 0; i < temp.size(); ++i) {
                if (temp.get(i).equals(key)) {
                    // Removes by index and returns at once, so the index shift after removal never
                    // matters. If a key was registered twice, only its first copy goes.
                    temp.remove(i);
                    if (temp.size() == 0) {
                        // Drops the empty group, so getPulledKeyCount and getSentKeyCount count
                        // only groups that still hold keys.
                        keys.remove(sessionKey);
                    }
                    return;
                }
            }
        }
    }

    // Delete the conversation and its messages from sqlite tables, bitmap/sound/contact/conversation cache
    private void deleteChat(String key) {
        // Clears the persisted rows first, then the in-memory caches, for this conversation key.
        UserDao.deleteByUsername(key);
        MessageDao.deleteByUsername(key);
        ImageDao.deleteByUsername(key);
        AudioDao.deleteByUsername(key);

        // forget also records deleted-message stamps, so this must run while the conversation is
        // still cached.
        forget(key); // Remove from conversation cache, pulled/sent keys, bitmap/sound cache
        // Only contacts still marked Stranger are dropped. addMessage creates those for unknown
        // senders, while friends and other relations stay.
        if (ContactCache.getInstance().getContacts().containsKey(key)
        && ContactCache.getInstance().getContacts().get(key).contactStatus == UserRelation.Stranger) {
            ContactCache.getInstance().removeContact(key); // Remove from contact cache if stranger
        }
    }

    // Remove key from all conversation caches (including bitmap/sound cache) and pulled/sent keys
    // Save stamps of deleted messages that were sent later than lastSyncTime
    private void forget(String key) {
        if (conversations.containsKey(key)) {
            boolean saved = false;
            List<ChatMessage> messages = conversations.get(key).messages;
            // Walks from the newest message backward and stops at the first one not newer than
            // lastSyncTime, which relies on messages being ordered oldest first. Example: with
            // lastSyncTime 100 and times [90, 120, 150], it adds "150" and "120", then stops at
            // 90.
            for (int i = messages.size() - 1; i > -1; --i) {
                if (messages.get(i).time > UserPrefs.getInstance().getLastSyncTime()) {
                    UserPrefs.getInstance().getDeletedMessageStamps().add(String.valueOf(messages.get(i).time));
                    saved = true;
                } else {
                    break;
                }
            }
            if (saved) {
                // Gets the set and writes it back through the setter, so the additions above reach
                // the stored preference.
                HashSet<String> tmp = UserPrefs.getInstance().getDeletedMessageStamps();
                UserPrefs.getInstance().setDeletedMessageStamps(tmp);
            }

            BitmapCache.getInstance().getBitmaps().remove(key); // Clear bitmap cache for this conversation
            SoundPlayer.getInstance().getSounds().remove(key); // Clear sound cache for this conversation
            conversations.remove(key);
        }
        // Runs even when the conversation was not cached, so stale index entries are still
        // cleared.
        removeKey(key, sentKeys);
        removeKey(key, pulledKeys);
    }

    // Calls the type-appropriate method from ListenerHub
    private void notifyChanged(String username, ConversationType type, boolean refreshCurrent) {
        // With refreshCurrent set, the open room is acknowledged if its conversation is still
        // cached, or disconnected if it was removed. Callers that pass an empty username only
        // match when currentKey is also empty.
        if (refreshCurrent && currentKey.equals(username)) {
            if (conversations.containsKey(username)) {
                ListenerHub.roomAcknowledge();
            } else {
                ListenerHub.roomDisconnect();
            }
        }

        // Types not listed here fire no type-specific callback.
        switch (type) {
            case Friend:
            case FriendAnonymousRecived:
            case FriendAnonymousSent:
            case PulseConvo:
            case Nearby:
            case TipsConvo:
            case PonderConvo:
            case DiscoverPrivateChatReceived:
            case DiscoverPrivateChatSent:
                ListenerHub.viewStart();
                break;
            case WorldAnonymousSent:
                ListenerHub.toggleOn();
                ListenerHub.activityStart();
                break;
            case WorldAnonymousRecived:
            case WorldAnonymousPulled:
                ListenerHub.notificationClear();
                ListenerHub.activityStart();
                break;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. It does not call
     * reset.
     */
    public static synchronized ConversationStore getInstance() {
        if (instance == null) {
            instance = new ConversationStore();
        }
        return instance;
    }

    /**
     * Replaces the maps with new empty ones. Database rows, bitmap and sound caches, and
     * pendingConversation are left untouched.
     */
    public void reset() {
        conversations = new HashMap<String, Conversation>();
        currentKey = "";
        sentKeys = new HashMap<String, ArrayList<String >>();
        pulledKeys = new HashMap<String, ArrayList<String >>();
        ready = false;
    }

    // Loads messages older than the earliest cached message, along with their bitmaps and sounds
    public void loadHistory(Conversation convo) {
        // The first cached message's time is the paging boundary, so an empty conversation has no
        // boundary and nothing is loaded.
        if (convo == null || convo.messages.size() == 0) return;
        // Earlier messages are prepended, so the list stays oldest first. The new first message's
        // time then bounds the bitmap and sound loads. If the DAO returns nothing, the boundary is
        // unchanged.
        List<ChatMessage> temp = MessageDao.loadEarlierMessages(convo.username, convo.messages.get(0).time);
        convo.messages.addAll(0, temp);
        BitmapCache.getInstance().loadCache(convo.username, convo.messages.get(0).time);
        SoundPlayer.getInstance().loadSounds(convo.username, convo.messages.get(0).time);
    }

    // Moves a conversation to a new key, and renames it in messages, users, images, and audios tables
    public void renameConversation(String oldUsername, String newUsername) {
        Conversation convo = getConversation(oldUsername);
        if (convo != null) {
            // Every cached message is renamed too, so later DAO calls made with message.username
            // use the new key.
            convo.username = newUsername;
            for (ChatMessage message : convo.messages) {
                message.username = newUsername;
            }

            // Moves this conversation's bitmap and sound entries to the new key, so deleteMessage
            // and forget still find them.
            if (BitmapCache.getInstance().getBitmaps().containsKey(oldUsername)) {
                BitmapCache.getInstance().getBitmaps().put(newUsername, BitmapCache.getInstance().getBitmaps().get(oldUsername));
                BitmapCache.getInstance().getBitmaps().remove(oldUsername);
            }
            if (SoundPlayer.getInstance().getSounds().containsKey(oldUsername)) {
                SoundPlayer.getInstance().getSounds().put(newUsername, SoundPlayer.getInstance().getSounds().get(oldUsername));
                SoundPlayer.getInstance().getSounds().remove(oldUsername);
            }

            // The old key is removed from the map and both indexes before register, so no entry is
            // left under the old key.
            conversations.remove(oldUsername);
            String oldSessionKey = ChatText.sliceAfterColon(oldUsername);
            // Drops only this conversation's old key from both indexes, leaving other keys in the
            // group; register below re-adds this conversation.
            removeKey(oldUsername, pulledKeys);
            removeKey(oldUsername, sentKeys);

            // Re-adds the conversation under its new key and, for world types, under the new key's
            // session group.
            register(convo);
            // The persisted rows are renamed only after the memory state has moved.
            MessageDao.updateUsername(oldUsername, convo.username);
            UserDao.updateUsername(oldUsername, convo.username);
            ImageDao.updateUsername(oldUsername, convo.username);
            AudioDao.updateUsername(oldUsername, convo.username);
        }
    }

    // Creates a new sent world conversation keyed by the part after the colon, starting with a copy of the first message
    public void spawnReplyThread(String username, boolean singleAddress) {
        // Only a cached WorldAnonymousSent conversation is split off, and only when it is the
        // single sent conversation in its session group or singleAddress is true. The && binds
        // before ||, so singleAddress alone is enough.
        if (conversations.containsKey(username)) {
            Conversation convo = getConversation(username);
            if (convo != null && convo.type == ConversationType.WorldAnonymousSent) {
                List<Conversation> temp = getSentConversations(ChatText.sliceAfterColon(username));
                if (temp != null && temp.size() == 1 || singleAddress) {
                    // Example: username "a:b" splits to ["a", "b"], so the new key is ":b". A
                    // username with no colon gives one element and nothing is created.
                    String tmp[] = username.split(":");
                    if (tmp.length > 1 && convo.messages.size() > 0) {
                        String key = ":" + tmp[1];
                        ChatMessage message = convo.messages.get(0);
                        // Copies the first message's text, time and mediaType as a Self message
                        // into a new FirstAsk sent conversation that reuses kind, filter, scope
                        // and archived. If ":b" is already cached, addMessage appends the copy to
                        // that conversation instead.
                        addMessage(new ChatMessage(key, message.text, message.time, Perspective.Self, "", message.mediaType),
                                new Conversation(key, ConversationType.WorldAnonymousSent, ReadState.Read, AnswerState.FirstAsk, convo.kind, false, convo.filter, convo.scope, convo.archived));
                    }
                }
            }
        }
    }

    public String takePendingKey() {
        // Returns an empty string and leaves pendingConversation in place when it has no messages.
        if (pendingConversation != null && pendingConversation.messages != null && pendingConversation.messages.size() > 0) {
            String tmp = pendingConversation.username;
            ChatMessage message = pendingConversation.messages.get(0);
            // The message list is cleared before addMessage so that the message is added back
            // exactly once, not twice.
            pendingConversation.messages.clear();
            addMessage(message, pendingConversation);
            pendingConversation = null;
            return tmp;
        }
        return "";
    }

    public void addMessage(ChatMessage message, Conversation convo) {
        // Every sender gets a contact entry marked Stranger, which deleteChat removes again later.
        if (!ContactCache.getInstance().getContacts().containsKey(message.username)) {
            ContactCache.getInstance().addContact(new UserProfile(message.username, UserRelation.Stranger));
        }
        // The message is persisted before any branch below runs, including the branch that creates
        // a conversation.
        BaseDao.save(message);

        if (convo == null) {
            // A null convo gets a default Unread conversation keyed by the sender. It is
            // registered and saved without the category or draft setup used in the next branch.
            convo = new Conversation(message.username, ReadState.Unread);
            register(convo); // put convo in the right list
            BaseDao.save(convo);
        } else if (getConversation(convo.username) == null) { // New conversation
            register(convo); // put convo in the right list
            switch (convo.type) {
                case Nearby:
                case Friend:
                case FriendAnonymousRecived:
                case FriendAnonymousSent:
                case TipsConvo:
                case PulseConvo:
                case PonderConvo:
                    // Non-world types get NotApplicable as their category. World types keep the
                    // category their constructor set.
                    convo.category = AnswerState.NotApplicable;
                    break;
                case WorldAnonymousSent:
                    if (message.mediaType == MessageKind.Text) {
                        // Only text is cached here. Image and audio first messages are cached by
                        // addImageMessage and addAudioMessage before they call this method.
                        MessageCache.getInstance().cacheText(message);
                    }
                    break;
            }

            /* Set the new world conversation's draft field to quote this message */
            if (convo.type == ConversationType.WorldAnonymousSent
            || convo.type == ConversationType.WorldAnonymousRecived
            || convo.type == ConversationType.WorldAnonymousPulled) {
                // The draft gets a quote of the message. Other media types leave the draft
                // unchanged.
                switch(message.mediaType) {
                    case Text:
                        convo.draft = message.text;
                        break;
                    case Image:
                        convo.draft = ChatText.photoLabel(message.text);
                        break;
                    case Audio:
                        convo.draft = ChatText.audioLabel(message.text);
                        break;
                }
            }
            BaseDao.save(convo);
        } else if (getConversation(convo.username).messages.size() > 0) { // Existing conversation - just add message
            // Any new message in a FirstAsk or Answering conversation moves it to Answered,
            // whoever sent the message.
            if (getConversation(convo.username).category == AnswerState.FirstAsk
            || getConversation(convo.username).category == AnswerState.Answering) {
                getConversation(convo.username).category = AnswerState.Answered;
                BaseDao.update(getConversation(convo.username));
            }
            // From here on the cached instance is used, so changes the caller made to its own
            // convo object are ignored.
            convo = getConversation(convo.username);
        } else {
            convo = getConversation(convo.username);
        }
        // Appended at the end, which keeps the oldest-first order only if this message is the
        // newest.
        convo.messages.add(message);
        convo.participantIds.add(message.time);

        // Sticker texts in received or pulled world conversations count toward today's stats,
        // except the text "(No Thanks)".
        if ((convo.type == ConversationType.WorldAnonymousPulled || convo.type == ConversationType.WorldAnonymousRecived)
        && ChatText.isStickerText(message.text) && !message.text.equals("(No Thanks)")) {
            DayStatsTracker.getInstance().addToday(0, 1, 0);
        }
        // The room refresh matches on message.username, which is the same as the conversation key
        // when convo was null.
        notifyChanged(message.username, convo.type, true);
    }

    /* Add an image to the bitmap cache (when bitmap is not null) and the message to the conversation */
    public void addImageMessage(ChatMessage message, Conversation convo, Bitmap bitmap, boolean isSelf) {
        if(bitmap != null) {
            // The same condition addMessage uses to detect a new conversation. This must run
            // before addMessage, because afterwards getConversation no longer returns null.
            if (convo != null && getConversation(convo.username) == null && convo.type == ConversationType.WorldAnonymousSent) {
                MessageCache.getInstance().cacheImage(message, bitmap);
            }
            // The bitmap is stored whatever the conversation is, as long as one was given.
            BitmapCache.getInstance().storeBitmap(message, bitmap, isSelf);
        }
        addMessage(message, convo);
    }

    public void addAudioMessage(ChatMessage message, Conversation convo, MediaMessage media) {
        if(media != null) {
            // Same ordering rule as in addImageMessage: the first audio of a new sent world
            // conversation is cached before addMessage registers it.
            if (convo != null && getConversation(convo.username) == null && convo.type == ConversationType.WorldAnonymousSent) {
                MessageCache.getInstance().cacheAudio(message, media);
            }
            SoundPlayer.getInstance().storeAudio(message, media);
        }
        addMessage(message, convo);
    }

    // Only text, image and audio messages not sent by self qualify; text stickers and messages from auto-admin contacts don't
    public boolean canRetract(String username, int position, int category) {
        Conversation convo = getConversation(username);
        // Positions past the end return false, but a negative position would throw from get.
        if (convo == null || position >= convo.messages.size()) return false;
        ChatMessage message = convo.messages.get(position);
        if (message.speaker == Perspective.Self) return false;
        if (message.mediaType != MessageKind.Text && message.mediaType != MessageKind.Image && message.mediaType != MessageKind.Audio) return false;
        if (message.mediaType == MessageKind.Text) {
            // A nonzero stickerResource marks the text as a sticker, and stickers cannot be
            // retracted.
            if (ChatText.stickerResource(message.text) != 0) return false;
            if (ContactCache.isAutoAdmin(ContactCache.firstSegment(message.username))) return false;
        }
        // A message whose reaction already equals the requested category cannot be marked again.
        return (message.reaction != category);
    }

    public void setStarred(String username, boolean isStar) {
        Conversation convo = getConversation(username);
        if (convo == null) return;
        // Sets the conversation's deleted flag. searchPulledConversations and
        // searchSentConversations return conversations with this flag when overrideResult.success
        // is true.
        convo.deleted = isStar;
        BaseDao.update(convo);
        // Passing an empty username means the room refresh only happens when currentKey is also
        // empty.
        notifyChanged("", convo.type, true);
    }

    public void editMessage(String username, int position, String editedMessage) {
        Conversation convo = getConversation(username);
        // Compares against status, not text, and does nothing when the value is unchanged.
        if (convo == null || position >= convo.messages.size() || convo.messages.get(position).status.equals(editedMessage)) return;
        convo.messages.get(position).status = editedMessage;
        MessageDao.updateText(convo.messages.get(position).messageId, editedMessage);
        notifyChanged(username, convo.type, true);
    }

    public void setMessageStatus(Conversation convo, int position, int category) {
        ChatMessage message = convo.messages.get(position);
        // A reaction that is unchanged skips both the write and the notification.
        if (message.reaction == category) return;

        message.reaction = category;
        MessageDao.updateStatus(message.messageId, category);
        // A change to the last message of a conversation that is not open marks it Unread, and
        // setReadState sends its own notification.
        if (position == convo.messages.size() - 1 && !currentKey.equals(convo.username)) setReadState(convo.username, ReadState.Unread);

        // refreshCurrent is false here, so the open room is not refreshed, and only the type
        // callbacks fire.
        notifyChanged(convo.username, convo.type, false);
    }

    public void setAnswerState(String username, AnswerState category) {
        Conversation convo = getConversation(username);
        // No notifyChanged call here. Only the open room is acknowledged.
        if (convo == null || convo.category == category) return;

        convo.category = category;
        BaseDao.update(convo);
        if (currentKey.equals(convo.username)) ListenerHub.roomAcknowledge();
    }

    public void setRequestState(String username, FriendRequestState category) {
        Conversation convo = getConversation(username);
        if (convo == null || convo.sortOrder == category) return;

        convo.sortOrder = category;
        // Accepted also archives the conversation. Other states leave archived as it was.
        if (category == FriendRequestState.Accepted) {
            convo.archived = true;
        }
        BaseDao.update(convo);
        if (currentKey.equals(convo.username)) ListenerHub.roomAcknowledge();
    }

    // Set the conversation as either Read or Unread
    public void setReadState(String username, ReadState category) {
        Conversation convo = getConversation(username);
        // Does nothing if the conversation is missing or already in the requested state, so no
        // notification is sent.
        if (convo == null || convo.status == category) return;
        convo.status = category;
        BaseDao.update(convo);

        notifyChanged(username, convo.type, true);
    }

    public void markSeen(String username) {
        Conversation convo = getConversation(username);
        // Sets muted once and persists it. No callbacks fire.
        if (convo == null || convo.muted) return;
        convo.muted = true;
        BaseDao.update(convo);
    }

    // Remove a convo and notify with its type
    public void removeConversation(String username) {
        if (conversations.containsKey(username)) {
            // The type is read before deleteChat removes the conversation, because getConversation
            // returns null afterwards.
            ConversationType type = getConversation(username).type; // Preserve type for notifyChanged after deletion
            deleteChat(username);
            // The conversation is gone by now, so if it was open, notifyChanged calls
            // roomDisconnect.
            notifyChanged(username, type, true);
        }
    }

    // Delete a message, or its entire conversation if it is the last message and keepEmpty is false
    public void deleteMessage(String username, int position, boolean keepEmpty) {
        Conversation convo = getConversation(username);
        if (convo == null) return;

        // The position is read before any size check, so an invalid position throws.
        ChatMessage message = convo.messages.get(position);
        if (convo.messages.size() == 1 && !keepEmpty) {
            deleteChat(username);
        } else {
            if (message.mediaType == MessageKind.Image) {
                // The first part of the split message text is the uid used both as the ImageDao
                // key and as the key inside this conversation's bitmap map.
                String[] tmp = ChatText.splitAtSign(message.text);
                ImageDao.deleteByUid(tmp[0]);
                if (BitmapCache.getInstance().getBitmaps().containsKey(username)) {
                    BitmapCache.getInstance().getBitmaps().get(username).remove(tmp[0]);
                    // Drops the empty inner map, in the same way removeKey drops empty groups.
                    if (BitmapCache.getInstance().getBitmaps().get(username).size() == 0) {
                        BitmapCache.getInstance().getBitmaps().remove(username);
                    }
                }
            } else if (message.mediaType == MessageKind.Audio) {
                String[] tmp = ChatText.splitAtSign(message.text);
                AudioDao.deleteByUid(tmp[0]);
                if (SoundPlayer.getInstance().getSounds().containsKey(username)) {
                    SoundPlayer.getInstance().getSounds().get(username).remove(tmp[0]);
                    if (SoundPlayer.getInstance().getSounds().get(username).size() == 0) {
                        SoundPlayer.getInstance().getSounds().remove(username);
                    }
                }
            }

            // The same stamp rule forget applies, here for a single message.
            if (message.time > UserPrefs.getInstance().getLastSyncTime()) {
                HashSet<String> updatedDeletedMessageStamps = UserPrefs.getInstance().getDeletedMessageStamps();
                updatedDeletedMessageStamps.add(String.valueOf(message.time));
                UserPrefs.getInstance().setDeletedMessageStamps(updatedDeletedMessageStamps);
            }

            // Removes by int index, which must happen after the media cleanup above that read this
            // message.
            convo.messages.remove(position);
            MessageDao.deleteById(message.messageId);
        }
        // Uses the type captured from convo, which still works after deleteChat removed the
        // conversation.
        notifyChanged(username, convo.type, true);
    }

    public void deleteConversations(List<String> usernames) {
        // Only the first key is checked. Keys that are not cached still reach deleteChat, which
        // clears their database rows.
        if (usernames == null
        || usernames.size() <= 0
        || getConversation(usernames.get(0)) == null) return;

        // One notification uses the first conversation's type for the whole batch.
        ConversationType type = getConversation(usernames.get(0)).type; // To be able to notifyChanged after deletion
        for (int i = 0; i < usernames.size(); ++i) {
            deleteChat(usernames.get(i));
        }

        notifyChanged("", type, true);
    }

    // Replaces the first message text of all sent conversations under this key
    public void updateMessageText(String oldUsername, String newUsername) {
        // oldUsername is used here as a session key into sentKeys, not as a conversation key.
        List<Conversation> temp = getSentConversations(oldUsername);
        if (temp == null || temp.size() <= 0) return;

        for (Conversation convo : temp) {
            // Each conversation's first message gets the new text, and its draft is rebuilt the
            // same way addMessage builds it.
            convo.messages.get(0).text = newUsername;
            convo.messages.get(0).update();

            switch(convo.messages.get(0).mediaType) {
                case Text:
                    convo.draft = newUsername;
                    break;
                case Image:
                    convo.draft = ChatText.photoLabel(newUsername);
                    break;
                case Audio:
                    convo.draft = ChatText.audioLabel(newUsername);
                    break;
            }
            convo.update();
        }
        // substring(1, 14) needs oldUsername to have at least 14 characters, or it throws.
        MessageCache.getInstance().rename(oldUsername.substring(1, 14), newUsername);
        // One notification covers every conversation that was updated.
        notifyChanged(oldUsername, ConversationType.WorldAnonymousSent, true);
    }

    /**
     * Counts session groups, not conversations.
     */
    public int getPulledKeyCount() { return pulledKeys.size(); }

    public int getSentKeyCount() { return sentKeys.size(); }

    // Returns the keys equal to username or starting with username + "~"
    public List<String> findRelatedKeys(String username) {
        // Example: "bob" matches "bob" and "bob~2" but not "bobby" or "bob2".
        List<String> relatedKeys = new ArrayList<String >();
        String startsWith = username + "~";
        for (Conversation convo : conversations.values()) {
            if (convo.username.startsWith(startsWith) || convo.username.equals(username)) {
                relatedKeys.add(convo.username);
            }
        }
        return relatedKeys;
    }

    /**
     * Works per session group. If success is true, it returns every conversation with the deleted
     * flag. Otherwise, if message is non-empty, it returns those whose draft contains it, ignoring
     * case. Otherwise it returns the newest conversation in each group.
     */
    public synchronized ArrayList<Conversation> searchPulledConversations(Result overrideResult) {
        ArrayList<Conversation> results = new ArrayList<Conversation>();
        for (ArrayList<String> tempKeys : pulledKeys.values()) {
            if (tempKeys.size() <= 0) {
                continue;
            } else if (overrideResult.success) {
                for (String username : tempKeys) {
                    Conversation pulled = conversations.get(username);
                    // Reads the flag with no null check, so every indexed key must be cached.
                    if (pulled.deleted) {
                        results.add(pulled);
                    }
                }
                continue;
            } else if (overrideResult.message != null && !overrideResult.message.isEmpty()) {
                for (String username : tempKeys) {
                    Conversation pulled = conversations.get(username);
                    if (pulled != null && pulled.draft != null && pulled.draft.toLowerCase().contains(overrideResult.message.toLowerCase()))
                        results.add(pulled);
                }
                continue;
            }

            // Otherwise take the conversation with the most recent last message under this key
            Conversation pulled = conversations.get(tempKeys.get(0));
            for (int i = 1; i < tempKeys.size(); ++i) {
                Conversation tempPulled = conversations.get(tempKeys.get(i));
                if (tempPulled.lastMessage().time > pulled.lastMessage().time) {
                    pulled = tempPulled;
                }
            }
            if (pulled != null) {
                results.add(pulled);
            }
        }
        return results;
    }

    /**
     * Uses the same three modes as searchPulledConversations, applied to sentKeys.
     */
    public synchronized ArrayList<Conversation> searchSentConversations(Result overrideResult) {
        ArrayList<Conversation> results = new ArrayList<Conversation>();
        for (ArrayList<String> tempKeys : sentKeys.values()) {
            if (tempKeys.size() <= 0) {
                continue;
            } else if (overrideResult.success) {
                for (String username : tempKeys) {
                    Conversation sent = conversations.get(username);
                    if (sent.deleted) {
                        results.add(sent);
                    }
                }
                continue;
            } else if (overrideResult.message != null && !overrideResult.message.isEmpty()) {
                for (String username : tempKeys) {
                    Conversation sent = conversations.get(username);
                    if (sent != null && sent.draft != null && sent.draft.toLowerCase().contains(overrideResult.message.toLowerCase())) {
                        results.add(sent);
                    }
                }
                continue;
            }

            // Otherwise take the conversation with the most recent last message under this key
            Conversation sent = conversations.get(tempKeys.get(0));
            for (int i = 1; i < tempKeys.size(); ++i) {
                Conversation tempSent = conversations.get(tempKeys.get(i));
                if (tempSent.lastMessage().time > sent.lastMessage().time) {
                    sent = tempSent;
                }
            }
            if (sent != null) {
                results.add(sent);
            }
        }
        return results;
    }

    /**
     * Returns a new list in registration order, which is empty when the group does not exist.
     */
    private synchronized ArrayList<Conversation> conversationsFor(HashMap<String, ArrayList<String>> keys, String key) {
        ArrayList<Conversation> results = new ArrayList<Conversation>();
        if (keys.containsKey(key)) {
            for (String temp : keys.get(key)) {
                results.add(conversations.get(temp));
            }
        }
        return results;
    }

    public ArrayList<Conversation> getPulledConversations(String key) {
        return conversationsFor(pulledKeys, key);
    }

    public ArrayList<Conversation> getSentConversations(String key) { return conversationsFor(sentKeys, key); }

    /**
     * Scans every cached conversation, so the result order follows the HashMap and is not sorted.
     */
    public ArrayList<Conversation> getConversationsByType(HashSet<ConversationType> types) {
        ArrayList<Conversation> results = new ArrayList<Conversation>();
        for (Conversation conversation : conversations.values()) {
            if (types.contains(conversation.type)) {
                results.add(conversation);
            }
        }
        return results;
    }

    /**
     * Direct map lookup with no synchronization. It returns null for keys that are not cached.
     */
    public Conversation getConversation(String key) {
        return conversations.get(key);
    }

    // Caches the conversation and adds its key to sentKeys or pulledKeys for world conversations
    public synchronized void register(Conversation convo) {
        // A second register with the same key replaces the map entry but lists the key twice in
        // its group, and removeKey removes only one copy.
        conversations.put(convo.username, convo);

        if (convo.type == ConversationType.WorldAnonymousSent) {
            // Groups by the same sliceAfterColon key that removeKey and getSentConversations use.
            String key = ChatText.sliceAfterColon(convo.username);
            if (!sentKeys.containsKey(key)) {
                sentKeys.put(key, new ArrayList<String>());
            }
            sentKeys.get(key).add(convo.username);

        } else if (convo.type == ConversationType.WorldAnonymousRecived
        || convo.type == ConversationType.WorldAnonymousPulled) {
            String key = ChatText.sliceAfterColon(convo.username);
            if (!pulledKeys.containsKey(key)) {
                pulledKeys.put(key, new ArrayList<String>());
            }
            pulledKeys.get(key).add(convo.username);

        }
    }

}
