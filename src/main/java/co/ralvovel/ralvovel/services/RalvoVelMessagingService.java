/*
 * Turns Firebase data messages into app actions and system notifications. While no sync is
 * running, onMessageReceived routes each payload either to a broadcast notification or to
 * PushHandler for topic, gift, reaction-refresh and chat events. showNotification builds
 * per-conversation alerts. It first fills the shared title and largeIcon fields through
 * buildContentIntent, then decides on a sound through category, rate and quiet-hour rules. Next it
 * picks or creates a notification channel matching that sound, adds reply actions for chat-like
 * types and posts under an id derived from the conversation or the type. Each data message sets
 * the static instance to the live service so getInstance can hand it to other code.
 */
package co.ralvovel.ralvovel.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.MediaCache2;
import app.data.Conversation;
import app.messaging.PushHandler;
import app.model.ActivityType;
import app.model.ConversationType;
import app.network.AccountSync;
import app.settings.UserPrefs;
import app.settings.UserSettings;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.main.MainActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

public class RalvoVelMessagingService extends FirebaseMessagingService {
    /**
     * Replaced by the running service whenever a data message arrives. getInstance builds one with
     * the constructor only if none was set.
     */
    private static RalvoVelMessagingService instance;
    /**
     * title and largeIcon are written by buildContentIntent and loadAvatarIcon and read by
     * showNotification right after. buildContentIntent must therefore run before the builder is
     * assembled.
     */
    private String title;
    private Bitmap largeIcon;

    /**
     * Returns the sound to play for one notification, or null for silence. Category 2 is always
     * silent. Category 1 sounds only when the conversation exists and is flagged deleted. Category
     * 0 silences world questions, pulse posts, comments and nearby; pulse, tips and ponder chats
     * sound only under the same deleted-conversation rule, and other types pass through. Anything
     * that passes then faces the rate limit and quiet hours.
     */
    private Uri resolveSoundUri(ActivityType activityType, String conversationId) {
        UserSettings us = UserPrefs.getInstance().cache;
        int soundSettings = us.getNotificationSoundCategory();

        // 2 = no sound; 1 and 0 restrict which notifications play a sound
        if (soundSettings == 2)
            return null;
        else if (us.getNotificationSoundCategory() == 1) {
            Conversation conversation = ConversationStore.getInstance().getConversation(conversationId);
            if (conversation != null && conversation.deleted) {
                // Play sound
            } else {
                return null;
            }
        }
        else if (us.getNotificationSoundCategory() == 0) {
            if (activityType == ActivityType.WorldAnonymousMessage_NotAnswered || // World question
                    activityType == ActivityType.PulsePost ||
                    activityType == ActivityType.PulseComment ||
                    activityType == ActivityType.TipsComment ||
                    activityType == ActivityType.PonderComment ||
                    activityType == ActivityType.Nearby) {
                return null;
            } else if (activityType == ActivityType.PulseConvo ||
                    activityType == ActivityType.TipsConvo ||
                    activityType == ActivityType.PonderConvo) {
                Conversation conversation = ConversationStore.getInstance().getConversation(conversationId);

                if (conversation != null && conversation.deleted) {
                    // Play sound
                } else {
                    return null;
                }
            }
        }

        // resolve rate
        String[] vals = UserPrefs.getInstance().getNotificationTimes();
        // The first stored time is read as epoch millis, and setNotificationTime is handed now
        // before the comparison, whether or not this call ends silent. Example: last at 10000 and
        // now at 30000 gives 10000 > 5000, so there is no sound.
        long lastNotificationTime = Long.parseLong(vals[0]);
        long now = ChatText.nowMillis();
        UserPrefs.getInstance().setNotificationTime(vals, now);
        if (lastNotificationTime > now - 25000L) return null;

        // resolve quiet hour
        boolean soundNeeded = false;
        if (us.isEnableQuietHour()) {
            // Minutes since midnight, compared with the quiet-hour bounds in the same unit; both
            // bounds are inclusive. When from > to, the range wraps midnight. With from 1320
            // (22:00) and to 420 (07:00), 23:30 (1410) and 06:00 (360) are quiet, while 12:00
            // (720) is not.
            int number = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
            if ((us.getQuietHourFrom() <= us.getQuietHourTo() && (number >= us.getQuietHourFrom() && number <= us.getQuietHourTo())) ||
                    (us.getQuietHourFrom() > us.getQuietHourTo() && (number >= us.getQuietHourFrom() || number <= us.getQuietHourTo()))) {
                // inside quiet hours: no sound
            } else {
                soundNeeded = true;
            }
        } else {
            soundNeeded = true;
        }

        if (soundNeeded) {
            Uri soundUri;
            // Maps the chosen sound id to a raw resource URI in this package. Ids outside 0 to 4
            // fall back to the same sound as id 0.
            switch (us.getNotificationSoundFileId()) {
                case 0:
                    soundUri = Uri.parse(String.format("android.resource://%s/%s", getApplicationContext().getPackageName(), R.raw.aurora));
                    break;
                case 1:
                    soundUri = Uri.parse(String.format("android.resource://%s/%s", getApplicationContext().getPackageName(), R.raw.sms));
                    break;
                case 2:
                    soundUri = Uri.parse(String.format("android.resource://%s/%s", getApplicationContext().getPackageName(), R.raw.click));
                    break;
                case 3:
                    soundUri = Uri.parse(String.format("android.resource://%s/%s", getApplicationContext().getPackageName(), R.raw.chime));
                    break;
                case 4:
                    soundUri = Uri.parse(String.format("android.resource://%s/%s", getApplicationContext().getPackageName(), R.raw.bubble));
                    break;
                default:
                    soundUri = Uri.parse(String.format("android.resource://%s/%s", getApplicationContext().getPackageName(), R.raw.aurora));
                    break;
            }
            return soundUri;
        }
        return null;
    }

    /**
     * Builds a 64 dp rounded bitmap from the cached contact image and stores it in largeIcon. When
     * the id is not a contact or has no image, it returns false without touching largeIcon, so
     * callers can supply their fallback.
     */
    private boolean loadAvatarIcon(String userOrGroupId) {
        if (ContactCache.getInstance().getContacts().containsKey(userOrGroupId) &&
                ContactCache.getInstance().getContacts().get(userOrGroupId).image != null) {
            int px = MediaCache2.dpToPx(getResources(), 64);
            largeIcon = MediaCache2.drawableToBitmap(MediaCache2.toRoundedDrawable(getResources(), ContactCache.getInstance().getContacts().get(userOrGroupId).image, 2.0f), px, px);
            return true;
        }
        return false;
    }

    /**
     * Sets title and largeIcon for the type and returns the tap action. A normal message uses the
     * avatar of the contact keyed by the conversation id. World replies and mixer chats try the
     * first segment of the conversation id, but only when the stored conversation is archived,
     * because the || short-circuits. Otherwise a type icon is used.
     */
    private PendingIntent buildContentIntent(ActivityType activityType, String conversationId, String fromName) {
        switch (activityType) {
            case NormalMessage:
                title = fromName + ":";
                if (!loadAvatarIcon(conversationId)) {
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_profile_small);
                }
                break;
            case FriendRequest:
                title =  "Friend Request!";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_friend_request);
                break;
            case FriendAccept:
                title =  "Friend Accepted!";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_friend_request);
                break;
            case Nearby:
                title = "Nearby:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_nearby);
                break;
            case FriendAnonymousMessage:
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_anonymously_friend);
                Conversation conversation = ConversationStore.getInstance().getConversation(conversationId);
                // An anonymous friend message shows a fixed title when it was received and the
                // sender's name when it was sent.
                if (conversation != null && conversation.type == ConversationType.FriendAnonymousRecived) {
                    title = "Friend Message:";
                } else if (conversation != null && conversation.type == ConversationType.FriendAnonymousSent) {
                    title = fromName;
                }
                break;

            case WorldAnonymousMessage_Answered:
                title = "World Reply:";
                // check for avatar
                Conversation worldConv = ConversationStore.getInstance().getConversation(conversationId);
                if (worldConv == null || !worldConv.archived ||
                     !loadAvatarIcon(ContactCache.firstSegment(conversationId)))
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_question);
                break;

            case WorldAnonymousMessage_NotAnswered:
                title = "New World Question:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_question);
                break;

            case TipsComment:
                title = "Tips Comment:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_tips);
                break;

            case TipsConvo:
                title = "Tips Chat:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_tips);
                break;

            case PonderComment:
                title = "Ponder Answer:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_ponder);
                break;

            case PonderConvo:
                title = "Ponder Chat:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_ponder);
                break;

            case PulseComment:
                title = "Pulse Comment:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_pulse);
                break;

            case PulseConvo:
                title = "Pulse Chat:";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_pulse);
                break;

            case PulsePost:
                title = "New Pulse!";
                largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_pulse);
                break;

            case DiscoverPrivateChat:
                title = "Mixer Chat:";
                Conversation conv = ConversationStore.getInstance().getConversation(conversationId);
                String nameSplited = ContactCache.firstSegment(conversationId);
                if (conv == null || !conv.archived ||
                        !loadAvatarIcon(nameSplited)) // load avatar image
                    largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_discover);
                break;
            default:
                title = "New Notification";
                break;
        }
        Intent notificationIntent = NotificationActivity.createIntent(this, conversationId, activityType);
        Intent mainIntent = MainActivity.createLaunchIntent(this);

        // Stacks the main screen under the notification screen, so going back from the latter
        // lands in the app. The request code is the conversation id's hash. With
        // FLAG_UPDATE_CURRENT, a second alert for the same conversation updates the existing
        // PendingIntent's extras instead of creating another.
        return PendingIntent.getActivities(this, conversationId.hashCode(), new Intent[]{mainIntent, notificationIntent},
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Every type that reaches here gets an inline reply whose text arrives under key_text_reply.
     * Unanswered world questions also get a redirect action with no text input.
     */
    private ArrayList<NotificationCompat.Action> buildReplyActions(ActivityType activityType, String conversationId) {
        ArrayList<NotificationCompat.Action> actions = new ArrayList<>();

        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply")
                .setLabel(getResources().getString(R.string.typemessagehint))
                .build();

        Intent replyAnswerIntent = ReplyReceiverService.createReplyIntent(this, conversationId, activityType, false);
        PendingIntent replyAnswerPendingIntent =
                PendingIntent.getService(getApplicationContext(), conversationId.hashCode(), replyAnswerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action.Builder replyActionBuilder =
                new NotificationCompat.Action.Builder(
                        0, getResources().getString(R.string.reply),
                        replyAnswerPendingIntent).addRemoteInput(remoteInput);
        actions.add(replyActionBuilder.build());

        if (activityType == ActivityType.WorldAnonymousMessage_NotAnswered) {
            Intent redirectIntent = ReplyReceiverService.createReplyIntent(this, conversationId, activityType, true);
            PendingIntent redirectPendingIntent =
                    PendingIntent.getService(getApplicationContext(), conversationId.hashCode(), redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            NotificationCompat.Action.Builder redirectActionBuilder =
                    new NotificationCompat.Action.Builder(
                            0, getResources().getString(R.string.redirect),
                            redirectPendingIntent);
            actions.add(redirectActionBuilder.build());
        }

        return actions;
    }

    public RalvoVelMessagingService() {

    }

    /**
     * Returns the service stored by the last data message, or a newly constructed one when none
     * has arrived in this process.
     */
    public static synchronized RalvoVelMessagingService getInstance() {
        if (instance == null)
            instance = new RalvoVelMessagingService();
        return instance;
    }

    /**
     * The app cannot change a channel's sound or vibration once the channel exists, so each
     * distinct sound gets its own channel id. Silent alerts share one id with no sound or
     * vibration. Creating an existing id again is allowed. Below API 26 no channel is made and the
     * empty id is returned, which NotificationCompat ignores on those versions.
     */
    public String createNotificationChannel(Uri soundUri) {
        String id = "";
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel;

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (soundUri == null) {
                id = "RalvoVel_NoSound";
                channel = new NotificationChannel(id, "No Sound", importance);
                channel.enableVibration(false);
                channel.setSound(null, null);
            } else {
                // The path of an android.resource URI built above ends in the resource id, so each
                // sound resource maps to its own channel id.
                id = "RalvoVelWithSound_" + soundUri.getPath();
                channel = new NotificationChannel(id, "With Sound", importance);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 200, 100});
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                channel.setSound(soundUri, audioAttributes);
            }
            channel.setDescription("Chatterly Notifications");
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }

        return id;
    }

    /**
     * Shows a server broadcast with a fixed icon that opens the main screen. It always posts under
     * the ordinal of ActivityType.Main, so a new broadcast replaces the previous one.
     */
    private void showBroadcastNotification(String title, String body) {
        String notificationChannelId = createNotificationChannel(Uri.parse(""));

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.notification_anonymous_world);
        Notification notification = new NotificationCompat.Builder(this, notificationChannelId)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setLargeIcon(largeIcon)
                .setSmallIcon(R.drawable.ic_activity_main_icon) // notification icon
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .build();

        // Auto-cancel removes the broadcast once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(ActivityType.Main.ordinal(), notification);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Payloads with an empty data map are ignored here.
        if (remoteMessage.getData().size() > 0) {
            RalvoVelMessagingService.instance = this;
            Map<String, String> data = remoteMessage.getData();
            // Nothing is handled during an account sync. The time field is parsed before any
            // routing, so every handled data message must carry a numeric time or Long.parseLong
            // throws.
            if (!AccountSync.isSyncing()) {
                long time = Long.parseLong(data.get("time"));
                String message = data.get("message");
                String fromName = data.get("fromname");
                String messageType = data.get("messagetype");
                String fromUsername = data.get("fromusername");
                String toUsername = data.get("tousername");
                String broadcastMessage = data.get("broadcast");

                // Routing order matters. A broadcast key wins over a topic, and gift and msgreact
                // are checked before the generic chat path, which needs all five sender fields to
                // be non-null.
                if (broadcastMessage != null) {
                    showBroadcastNotification(fromName, broadcastMessage);
                } else if (data.containsKey("topic")) {
                    String cid = data.get("cid");
                    String pid = data.get("pid");
                    String isSelf = data.get("isSelf");
                    String category = data.get("category");
                    String scope = data.get("scope");
                    // Topic events pass their ids and flags to PushHandler as raw strings, and any
                    // of them may be null when the key is absent.
                    PushHandler.handleEvent(data.get("topic"), cid, pid, message, messageType, time, isSelf, category, scope);
                } else if (messageType != null &&  messageType.equals("gift")) {
                    PushHandler.handleGift(fromUsername, message, time);
                } else if (messageType != null &&  messageType.equals("msgreact")) {
                    PushHandler.handleRefresh(fromUsername, message);
                } else if (message != null && fromName != null && messageType != null && fromUsername != null && toUsername != null) {
                    // Chat pushes are accepted when no user is loaded or the push targets the
                    // current user. They are handled only when their time is after the last sync
                    // time.
                    if (ContactCache.getInstance().getCurrentContact() == null ||
                            toUsername.equals(ContactCache.getInstance().getCurrentUserId())) {
                        if (UserPrefs.getInstance().getLastSyncTime() < time)
                            PushHandler.handlePush(time, message, fromName, messageType, fromUsername);
                    }
                }
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The refreshed registration token is handed to PushHandler.
        PushHandler.setToken(token);
    }

    /**
     * Does nothing while the snooze end time is still in the future. buildContentIntent runs first
     * because it fills title and largeIcon. The sound decision then selects the channel.
     */
    public void showNotification(String conversationId, String fromUserName, String content, ActivityType activityType) {
        if (UserPrefs.getInstance().cache.getSnoozeEndTime() > ChatText.nowMillis()) return;

        PendingIntent contentIntent = buildContentIntent(activityType, conversationId, fromUserName);
        android.net.Uri soundUri = resolveSoundUri(activityType, conversationId);
        String notificationChannelId = createNotificationChannel(soundUri);

        // setDefaults(4) is DEFAULT_LIGHTS and setPriority(2) is PRIORITY_MAX, which matter before
        // API 26. Sound and vibration are set explicitly, and vibration is dropped whenever the
        // sound is null, matching the silent channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                .setDefaults(4)
                .setSound(soundUri)
                .setPriority(2)
                .setLargeIcon(largeIcon)
                .setShowWhen(true)
                .setVibrate(soundUri == null ? null : new long[]{0, 200, 100})
                .setSmallIcon(R.drawable.ic_activity_main_icon) // notification icon
                .setColor(ContextCompat.getColor(this, R.color.colorAccent));

        // --------------------------------------------
        // [*] The following activity types are replied
        // --------------------------------------------
        if (activityType == ActivityType.WorldAnonymousMessage_Answered ||
                activityType == ActivityType.WorldAnonymousMessage_NotAnswered ||
                activityType == ActivityType.FriendAnonymousMessage ||
                activityType == ActivityType.NormalMessage ||
                activityType == ActivityType.Nearby ||
                activityType == ActivityType.PulseConvo ||
                activityType == ActivityType.TipsConvo ||
                activityType == ActivityType.PonderConvo  ||
                activityType == ActivityType.DiscoverPrivateChat) {
            // Actions keep list order, so reply comes first and redirect, when present, comes
            // second.
            ArrayList<NotificationCompat.Action> actions = buildReplyActions(activityType, conversationId);

            for (int i = 0; i < actions.size(); i++)
                notificationBuilder.addAction(actions.get(i));
        }

        // The notification ID is derived from the conversation ID by default
        String notificationId = conversationId;

        // Types such as PonderComment, PulseComment, PulsePost, TipsComment, FriendAccept and FriendRequest
        // share one notification per type, which is overwritten by each new event
        if (activityType == ActivityType.PulseComment
                || activityType == ActivityType.PulsePost
                ||activityType == ActivityType.FriendAccept
                || activityType == ActivityType.FriendRequest
                || activityType == ActivityType.TipsComment
                || activityType == ActivityType.PonderComment) {
                notificationId = activityType.toString();
        }
        // Get an instance of the Notification manager
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting with an id that is already shown replaces that notification. This is how the
        // per-type and per-conversation grouping takes effect.
        mNotifyMgr.notify(notificationId.hashCode(), notificationBuilder.build());
    }
}
