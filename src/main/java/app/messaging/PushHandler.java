/*
 * Turns incoming push events into updates to the local caches and into notifications. handlePush
 * dispatches on its action string: friend requests and accepts add a profile to ContactCache and
 * go through the in-app showNotification helper, while chat messages, gifts, deanon events and
 * refreshes are wrapped as JSON sync payloads for SyncProcessor.parseSyncPayload, whose result
 * decides whether to notify. handleEvent routes section events to handlePonder, handleTips and
 * handlePulse, which store comments or posts, record unread comments in UserPrefs, set badging
 * flags and alert ListenerHub. Where a conversation's key matches ConversationStore.currentKey,
 * several paths mark it read or skip the notification instead. setToken stores a new push id and
 * sends it to the server once a user is signed in.
 */
package app.messaging;

import app.backup.ErrorLogger;
import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.DataStore;
import app.cache.ListenerHub;
import app.cache.PonderCache;
import app.cache.PulseCache;
import app.cache.SyncProcessor;
import app.data.AnonymousComment;
import app.data.AnonymousReply;
import app.data.PlainRecord;
import app.data.Post;
import app.data.PonderPost;
import app.data.PostEntry;
import app.data.TipsPost;
import app.data.UserProfile;
import app.model.ActionType;
import app.model.ActivityType;
import app.model.AgeRange;
import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.GenderFilter;
import app.model.ImageFormat;
import app.model.LogTag;
import app.model.MessageKind;
import app.model.ReadState;
import app.model.Region2;
import app.model.Tab;
import app.model.UserRelation;
import app.model.ZodiacSign;
import app.network.ImageLoadRequest;
import app.network.ProfileBitmapTask;
import app.network.UpdatePushId;
import app.settings.UserPrefs;
import co.ralvovel.ralvovel.services.RalvoVelMessagingService;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler {

    /**
     * Records an AcceptedFriend profile whose image number and time come from the push, saves it
     * through updateContact, runs the in-app side first and then shows the system notification
     * with the FriendAccept type.
     */
    private static void notifyFriendAccepted(String id, String subject, long timestamp, int image) {
        UserProfile contact = new UserProfile(subject, id, image, 0L, 0, UserRelation.AcceptedFriend, "", timestamp, true, GenderFilter.All, AgeRange.All, Region2.NONE, ZodiacSign.NONE, "");
        contact.visible = true;
        ContactCache.getInstance().updateContact(contact, false);

        ActivityType activityType = ActivityType.FriendAccept;
        String msgText = subject + " is now your friend.";

        showNotification(id, msgText);

        RalvoVelMessagingService.getInstance().showNotification(id, subject, msgText, activityType);
    }

    /**
     * Same as notifyFriendAccepted, but the profile is PendingFriendIn, is added with addContact
     * rather than updated, and the notification uses the FriendRequest type.
     */
    private static void notifyFriendRequest(String id, String subject, long timestamp, int image) {
        UserProfile contact = new UserProfile(subject, id, image, 0L, 0, UserRelation.PendingFriendIn, "", timestamp, true, GenderFilter.All, AgeRange.All, Region2.NONE, ZodiacSign.NONE, "");
        contact.visible = true;
        ContactCache.getInstance().addContact(contact);

        ActivityType contextType = ActivityType.FriendRequest;
        String text = subject + " wants to be your friend.";

        showNotification(id, text);

        RalvoVelMessagingService.getInstance().showNotification(id, subject, text, contextType);
    }

    /**
     * Builds the sync text by hand; JSONObject.quote escapes giftId and sender so quotes inside
     * them cannot break the text. For example, giftId "g1", sender "u2" and time 5 give {ac:{ gf:
     * {log:[{id:"g1", threadid:"u2", t:5}], all:{}}}}, which org.json parses even though the keys
     * are unquoted. Any failure, from parsing or from the caches, is only logged under the
     * Notification tag.
     */
    public static void handleGift(String sender, String giftId, long time) {
        try {
            String msgLog = "{id:" + JSONObject.quote(giftId) + ", threadid:" + JSONObject.quote(sender) + ", t:" + time + "}";
            String logStr = String.format(Locale.getDefault(), "{ac:{ gf: {log:[%s], all:{}}}}", msgLog);

            JSONObject payload = new JSONObject(logStr);
            SyncProcessor.SyncResult syncData = SyncProcessor.getInstance().parseSyncPayload(payload);

            // When another conversation is open, a notification appears only if the sync result
            // asks for one. When the sender's own conversation is open, it is marked Read and
            // endRoom is called, and nothing is shown.
            if (!ConversationStore.getInstance().currentKey.equals(sender)) {
                if (syncData.notify) {
                    String mediaType = "Gift Received";
                    String preview = "☆Gift☆";
                    RalvoVelMessagingService.getInstance().showNotification(sender, mediaType, preview, syncData.notificationType);
                }
            } else {
                ConversationStore.getInstance().setReadState(sender, ReadState.Read);
                ListenerHub.endRoom();
            }
        } catch (Exception exc) {
            ErrorLogger.log(LogTag.Notification, exc.toString());
        }
    }

    /**
     * The action string selects one branch, and an action matching none of them does nothing.
     * Exceptions from any branch, such as a malformed tag or JSON error, are caught and logged
     * rather than thrown.
     */
    public static void handlePush(long time, String tag, String from, String action, String username) {
        try {
            // A friend request from someone already in the friends list is dropped silently.
            if (action.equals("friendrequest") && !ContactCache.getInstance().getFriends().contains(username)) {
                // The tag must have the form name=number, and the number becomes the profile
                // image, so "x=3" gives 3. A tag without "=" throws, and the catch below logs it.
                String[] parts = tag.split("=");
                notifyFriendRequest(username, from, time, Integer.parseInt(parts[1]));

            } else if (action.equals("friendaccept")) {
                String[] parts = tag.split("=");
                notifyFriendAccepted(username, from, time, Integer.parseInt(parts[1]));

            } else if (action.equals("convomessage") || action.equals("convoimage") || action.equals("convoaudio")) {
                // Wrap the pushed message as a sync payload for the conversation thread
                String threadId = String.format("msg:%s:%s", ContactCache.getInstance().getCurrentUserId(), username);

                JSONObject payload = new JSONObject();
                payload.put("m", new JSONObject().put(threadId, new JSONArray()));

                // The array is read back from the payload, so the two puts below fill the nested
                // array that parseSyncPayload will see.
                JSONArray entries = payload.getJSONObject("m").getJSONArray(threadId);
                entries.put(time);
                entries.put(tag);
                SyncProcessor.SyncResult syncInfo = SyncProcessor.getInstance().parseSyncPayload(payload);

                if (!ConversationStore.getInstance().currentKey.equals(username)) {
                    if (syncInfo.notify) {

                        // Text messages show the tag itself. Images and audio show the label that
                        // ChatText derives from the tag.
                        String alertText = tag;
                        if (action.equals("convoimage")) {
                            alertText = ChatText.photoLabel(tag);
                        } else if (action.equals("convoaudio")) {
                            alertText = ChatText.audioLabel(tag);
                        }
                        RalvoVelMessagingService.getInstance().showNotification(username, from, alertText, syncInfo.notificationType);
                    }
                } else {
                    ConversationStore.getInstance().setReadState(username, ReadState.Read);
                    ListenerHub.endRoom();

                    // With the conversation open and the sync reporting worldAnswered, the
                    // sender's profile bitmap is requested again. There is no listener, so the
                    // result is not handled here.
                    if (syncInfo.worldAnswered) {
                        String fromId = ContactCache.firstSegment(username);
                        ImageLoadRequest imageRequest = new ProfileBitmapTask(fromId, ImageFormat.PNG);
                        imageRequest.setListener(null);
                        imageRequest.send();
                    }
                }
            } else if (action.equals("deanon")) {
                // Wraps the event as {ac:{ da:[{id:<username>, s:<tag>, t:<time>}]}}, quoting
                // username and tag in the same way as handleGift.
                String msglog = "{id:" + JSONObject.quote(username) + ", s:" + JSONObject.quote(tag) + ", t:" + time + "}";
                String logStr = String.format(Locale.getDefault(), "{ac:{ da:[%s]}}", msglog);
                JSONObject payload = new JSONObject(logStr);
                SyncProcessor.SyncResult syncData = SyncProcessor.getInstance().parseSyncPayload(payload);

                if (ConversationStore.getInstance().currentKey.equals(username)) {
                    ConversationStore.getInstance().setReadState(username, ReadState.Read);
                    ListenerHub.endRoom();

                } else if (syncData.notify) {
                    // Only states "1", "3" and "4" have a message. Any other tag, such as "2",
                    // passes through the sync but shows nothing.
                    switch (tag) {
                        case "1":
                            RalvoVelMessagingService.getInstance().showNotification(username, from, "☆Deanonymize Requested☆", ActivityType.WorldAnonymousMessage_Answered);
                            break;
                        case "3":
                            RalvoVelMessagingService.getInstance().showNotification(username, from, "☆Deanonymize Request Accepted☆", ActivityType.WorldAnonymousMessage_Answered);
                            break;
                        case "4":
                            RalvoVelMessagingService.getInstance().showNotification(username, from, "☆Deanonymize Request Dismissed☆", ActivityType.WorldAnonymousMessage_Answered);
                            break;
                    }

                }
            }
        } catch (Exception e1) {
            ErrorLogger.log(LogTag.Notification, e1.toString());
        }
    }

    /**
     * A null parentId means a new post, and a non-null one means a comment on the post with id
     * messageId. For a comment, the post must already be in PonderCache or the event is dropped.
     * For a new post, parent is only a new empty object that nothing reads.
     */
    private static void handlePonder(String parentId, String messageId, String content, MessageKind envelopeType, long endTs) {
        String alertText = "";
        if (envelopeType == MessageKind.Text) {
            alertText = content;
        } else if (envelopeType == MessageKind.Image) {
            alertText = ChatText.photoLabel(content);
        } else if (envelopeType == MessageKind.Audio) {
            alertText = ChatText.audioLabel(content);
        }

        Post parent;
        String user;

        // The author comes from the first segment of parentId for comments and from the first
        // segment of messageId for new posts. The comparison below uses it to skip the user's own
        // events.
        if (parentId != null) {
            user = ContactCache.firstSegment(parentId);
            parent = PonderCache.getInstance().findPonder(messageId);
            if (parent == null) {
                return;
            }
        } else {
            user = ContactCache.firstSegment(messageId);
            parent = new PonderPost();
        }

        // Ignore events caused by the current user
        if (!user.equals(ContactCache.getInstance().getCurrentUserId())) {
            if (parentId != null) {
                // A comment older than the post's last edit is dropped; for example lastEdited 200
                // and endTs 150 return here.
                if (parent.lastEdited > endTs) {
                    return;
                }

                // The comment is cached and listeners are told before the open-thread check, so an
                // open thread still shows it but gets no unread record or notification.
                PlainRecord discussion = new PlainRecord(messageId, parentId, user, content, envelopeType, endTs, 0, false, 0);
                PonderCache.getInstance().addComment(discussion);
                ListenerHub.notifyText(messageId);

                if (ConversationStore.getInstance().currentKey.equals(messageId)) {
                    return;
                }

                // Records the comment as unread under the post id with scope Tab.Ponder's ordinal,
                // then flags the post and resets listener status.
                saveParadiseComment(alertText, endTs, Tab.Ponder.ordinal(), messageId);
                PonderCache.getInstance().setPostFlag(messageId, true);

                ListenerHub.resetStatus();

                RalvoVelMessagingService.getInstance().showNotification(messageId, "", alertText, ActivityType.PonderComment);
            }

            // Badges and the Ponder channel update are reached both for new posts from others and
            // for comments that pass the checks above.
            UserPrefs.getInstance().setBadgingParadise(true);
            UserPrefs.getInstance().setBadgingPonder(true);

            ListenerHub.channelReply(ActionType.Ponder, true);
            ListenerHub.sessionRun();
        }
    }

    /**
     * Works like handlePonder, but a new post is fully built and stored here. flagRaw, stateRaw
     * and zoneRaw are numeric strings, and each is parsed with Integer.parseInt.
     */
    private static void handlePulse(String sourceId, String messageId, String payload, MessageKind envelopeType, long endTs, String flagRaw, String stateRaw, String zoneRaw) {
        String alertText = "";
        if (envelopeType == MessageKind.Text) {
            alertText = payload;
        } else if (envelopeType == MessageKind.Image) {
            alertText = ChatText.photoLabel(payload);
        } else if (envelopeType == MessageKind.Audio) {
            alertText = ChatText.audioLabel(payload);
        }

        // Visibility stays World when zoneRaw is null or its number is not below the count of
        // AudienceGroup values. Otherwise, for example, "1" selects values()[1].
        AudienceGroup visibility = AudienceGroup.World;
        if (zoneRaw != null) {
            if (Integer.parseInt(zoneRaw) < AudienceGroup.values().length) {
                visibility = AudienceGroup.values()[Integer.parseInt(zoneRaw)];
            }
        }

        AnonymousComment root;
        String user;

        if (sourceId != null) {
            user = ContactCache.firstSegment(sourceId);
            root = PulseCache.getInstance().findPulse(messageId);
            if (root == null)
                return;
        } else {
            user = ContactCache.firstSegment(messageId);

            // The post is anonymous only when flagRaw is exactly 1. Emotion is chosen like
            // visibility, with Joy as the default.
            boolean anon = false;
            if (flagRaw != null)
                anon = Integer.parseInt(flagRaw) == 1;

            Emotion mood = Emotion.Joy;
            if (stateRaw != null) {
                if (Integer.parseInt(stateRaw) < Emotion.values().length) {
                    mood = Emotion.values()[Integer.parseInt(stateRaw)];
                }
            }

            root = new AnonymousComment(messageId, user, payload, envelopeType, anon, mood, visibility, endTs, 0, 0, false, false, 0);
        }

        // Ignore events caused by the current user
        if (!user.equals(ContactCache.getInstance().getCurrentUserId())) {
            if (sourceId != null) {
                // Same staleness rule as handlePonder, here against the post's timestamp. The
                // reply takes its anonymous flag from the stored post, not from the push.
                if (root.timestamp > endTs) {
                    return;
                }

                AnonymousReply response = new AnonymousReply(messageId, sourceId, user, payload, envelopeType, root.anonymous, endTs, 0, false, 0);
                PulseCache.getInstance().addComment(response);
                ListenerHub.dialogMessage(messageId);

                if (ConversationStore.getInstance().currentKey.equals(messageId)) {
                    return;
                }

                // The scope saved for a reply is the visibility parsed from this push's zoneRaw,
                // which is World when zoneRaw is absent; it is not read from the stored post.
                saveCommentPreference(alertText, endTs, visibility.ordinal(), messageId);
                PulseCache.getInstance().setPostFlag(messageId, true);

                ListenerHub.addMediaItem(visibility);

                RalvoVelMessagingService.getInstance().showNotification(messageId, "", alertText, ActivityType.PulseComment);

            } else {
                // A post already in PulseCache is treated as a duplicate, and nothing is stored or
                // shown for it.
                if (PulseCache.getInstance().findPulse(messageId) != null) {
                    return;
                }

                // An anonymous post also adds a PulseUser contact built from the post's summary.
                if (root.anonymous) {
                    UserProfile profile = new UserProfile(root.summary, UserRelation.PulseUser);
                    ContactCache.getInstance().addContact(profile);
                }
                PulseCache.getInstance().storePost(root);
                PulseCache.getInstance().saveActivityTime(root.audience, root.timestamp);

                // The key passed is the PulsePost constant's name rather than the message id,
                // unlike the comment notifications.
                RalvoVelMessagingService.getInstance().showNotification(ActivityType.PulsePost.toString(), "", alertText, ActivityType.PulsePost);

                ListenerHub.handleMediaEvent(root);
            }

            UserPrefs.getInstance().setBadgingPulse(true);

            ListenerHub.channelReply(ActionType.Pulse, true);
        }
    }

    /**
     * logIds is a comma-separated list turned into a JSON array, so "1,2" gives [1,2] and the
     * payload {"ac":{"rt":[1,2]}}. The sync result is ignored. Only an open conversation with the
     * sender gets roomAcknowledge and then roomLeave.
     */
    public static void handleRefresh(String sender, String logIds) {
        try {
            JSONArray refreshIds = new JSONArray("[" + logIds + "]");
            JSONObject payload = new JSONObject();
            payload.put("ac", new JSONObject().put("rt", refreshIds));
            SyncProcessor.getInstance().parseSyncPayload(payload);

            if (ConversationStore.getInstance().currentKey.equals(sender)) {
                ListenerHub.roomAcknowledge();
                ListenerHub.roomLeave();
            }
        } catch (Exception exc) {
            ErrorLogger.log(LogTag.Notification, exc.toString());
        }
    }

    /**
     * Mirrors handlePonder step by step, but uses DataStore with PostEntry comments, the
     * alertMessage and noticeReset listeners, scope Tab.Tips and the Tips badge and channel.
     */
    private static void handleTips(String parentId, String messageId, String content, MessageKind envelopeType, long endTs) {
        String alertText = "";
        if (envelopeType == MessageKind.Text) {
            alertText = content;
        } else if (envelopeType == MessageKind.Image) {
            alertText = ChatText.photoLabel(content);
        } else if (envelopeType == MessageKind.Audio) {
            alertText = ChatText.audioLabel(content);
        }

        Post parent;
        String user;

        if (parentId != null) {
            user = ContactCache.firstSegment(parentId);
            parent = DataStore.getInstance().findTip(messageId);
            if (parent == null) {
                return;
            }
        } else {
            user = ContactCache.firstSegment(messageId);
            parent = new TipsPost();
        }

        // Ignore events caused by the current user
        if (!user.equals(ContactCache.getInstance().getCurrentUserId())) {
            if (parentId != null) {
                if (parent.lastEdited > endTs) {
                    return;
                }

                PostEntry discussion = new PostEntry(messageId, parentId, user, content, envelopeType, endTs, 0, false, 0);
                DataStore.getInstance().addComment(discussion);
                ListenerHub.alertMessage(messageId);

                if (ConversationStore.getInstance().currentKey.equals(messageId)) {
                    return;
                }

                saveParadiseComment(alertText, endTs, Tab.Tips.ordinal(), messageId);
                DataStore.getInstance().setPostFlag(messageId, true);

                ListenerHub.noticeReset();

                RalvoVelMessagingService.getInstance().showNotification(messageId, "", alertText, ActivityType.TipsComment);
            }

            UserPrefs.getInstance().setBadgingParadise(true);
            UserPrefs.getInstance().setBadgingTips(true);

            ListenerHub.channelReply(ActionType.Tips, true);
            ListenerHub.sessionRun();
        }
    }

    /**
     * messageId, content and envelopeRaw are required; if any is null, the event is logged and
     * dropped. sourceId is passed as the parent id, and only the pulse path uses flagRaw, stateRaw
     * and zoneRaw. A section with no case is ignored.
     */
    public static void handleEvent(String section, String sourceId, String messageId, String content, String envelopeRaw, long endTs, String flagRaw, String stateRaw, String zoneRaw) {
        if (messageId == null || content == null || envelopeRaw == null) {
            ErrorLogger.log(LogTag.Notification, "Mismatch: ");
            return;
        }

        MessageKind envelopeType = MessageKind.fromTag(envelopeRaw);
        switch (section) {
            case "ponder":
                handlePonder(sourceId, messageId, content, envelopeType, endTs);
                break;
            case "tips":
                handleTips(sourceId, messageId, content, envelopeType, endTs);
                break;
            case "pulse":
                handlePulse(sourceId, messageId, content, envelopeType, endTs, flagRaw, stateRaw, zoneRaw);
                break;
            // This case uses none of the message fields; it only sets the Paradise and Discover
            // badges and alerts the DiscoverUser channel.
            case "discover": // a new Mixer card: messageId is its user
                UserPrefs.getInstance().setBadgingParadise(true);
                UserPrefs.getInstance().setBadgingDiscover(true);
                ListenerHub.channelReply(ActionType.DiscoverUser, true);
                break;
        }

    }

    /**
     * An empty token, or one equal to the stored push id, needs no work. A token shorter than 24
     * characters is logged and not stored.
     */
    public static void setToken(String token) {
        if (token.equals(UserPrefs.getInstance().getPushId()) || token.isEmpty()) {
            return;
        }

        if (token.length() < 24) {
            ErrorLogger.log(LogTag.Other, "Failed to obtain correct token");
            return;
        }

        // The token is saved even when no user is signed in. The server call below is made only
        // when the current user id is non-empty.
        UserPrefs.getInstance().setPushId(token);
        // Only send the new token to the server once a user is signed in
        if (ContactCache.getInstance().getCurrentUserId() == null || ContactCache.getInstance().getCurrentUserId().isEmpty()) {
            return;
        }

        UpdatePushId updatePushId = new UpdatePushId(token);
        updatePushId.setListener(null);
        updatePushId.send();
    }

    /**
     * Reads, changes and writes back the whole new-comments dictionary. Entries are keyed by post
     * id, so a later comment on the same post replaces the earlier one; for example the result is
     * {"p1":{"time":"150","msg":"hi","scope":"2"}}, with every value stored as a string.
     */
    private static void saveParadiseComment(final String alertText, final long timestamp, final int tabId, String key) {
        try {
            JSONObject jsonDict = UserPrefs.getInstance().getNewParadiseCommentsDict();
            jsonDict.put(key, new JSONObject(new HashMap<String, String>() {{
                put("time", String.valueOf(timestamp));
                put("msg", alertText);
                put("scope", String.valueOf(tabId));
            }}));
            UserPrefs.getInstance().setNewParadiseCommentsDict(jsonDict);

        } catch (JSONException e) {
            ErrorLogger.log(LogTag.Other, "setNewParadiseComments Failed");
        }
    }

    /**
     * Same read, change and write cycle as saveParadiseComment, but on the pulse comments
     * dictionary, with the audience ordinal as scope.
     */
    private static void saveCommentPreference(final String alertText, final long timestamp, final int zoneValue, String alertId) {
        try {
            JSONObject jsonDict = UserPrefs.getInstance().getNewPulseCommentsDict();
            jsonDict.put(alertId, new JSONObject(new HashMap<String, String>() {{
                put("time", String.valueOf(timestamp));
                put("msg", alertText);
                put("scope", String.valueOf(zoneValue));
            }}));
            UserPrefs.getInstance().setNewPulseCommentsDict(jsonDict);

        } catch (JSONException e) {
            ErrorLogger.log(LogTag.Other, "setNewCommentsPreference Failed");
        }
    }

    /**
     * Handles the in-app side of friend events before the system notification: it requests the
     * contact's profile bitmap with no listener, sets the pending-contact and Socialize badges,
     * and sends the text to the message and Socialize channels.
     */
    private static void showNotification(String uidContact, String infoText) {
        ImageLoadRequest imageRequest = new ProfileBitmapTask(uidContact, ImageFormat.PNG);
        imageRequest.setListener(null);
        imageRequest.send();

        UserPrefs.getInstance().setNewPendingContact(true);
        UserPrefs.getInstance().setBadgingSocialize(true);

        ListenerHub.channelMessage(infoText);

        ListenerHub.channelReply(ActionType.Socialize, true);
    }
}
