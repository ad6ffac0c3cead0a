/*
 * Lets the user answer or dismiss a conversation straight from its notification. onHandleIntent
 * reads the conversation id, type and decline flag written by createReplyIntent. With no inline
 * reply text, it cancels the notification, and a decline first removes the conversation from the
 * store. With reply text, it shortens the text, reposts the notification showing the last stored
 * message plus the reply, and sends a QuestionAnswer for still-unanswered world questions.
 * sendReply then stores the message and sends it. Every post and cancel uses the hash of the
 * conversation id, so a failure notice replaces the reply notice.
 */
package co.ralvovel.ralvovel.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.main.MainActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.UiUtils;

import app.model.AgeRange;
import app.model.ActivityType;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.GenderFilter;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.TopicCategory;

import app.network.QuestionAnswer;
import app.network.SendMessageTask;

import app.data.ChatMessage;
import app.data.Conversation;
import app.data.UserProfile;

/**
 * Handles reply and dismiss actions from message notifications. IntentService runs each intent on
 * one worker thread, in order. notificationType and contentIntent are instance fields set while
 * handling a reply; sendReply keeps the conversation's contentIntent for a later failure notice.
 */
public class ReplyReceiverService extends IntentService {
    /**
     * Set from the intent's ordinal at the start of every onHandleIntent. showReplyNotification
     * reads it for the reply and tap intents and for the sender label.
     */
    private ActivityType notificationType;
    /**
     * Written by showReplyNotification and read by sendReply just after. Because onHandleIntent
     * shows first and sends second, this decides which tap target a failure notice gets.
     */
    private PendingIntent contentIntent;

    public ReplyReceiverService() {
        // The name passed to IntentService labels its worker thread.
        super("ReplyReceiverService");
    }

    /**
     * Pads the text with ChatText.padSpecialText and appends it to the stored conversation as a
     * Self message with status "Sending". It then sends the text with the conversation's
     * AnswerState and fixed General/All/All topic, gender and age values. seq is the count the
     * caller took before this message was added, so a conversation holding 5 messages sends seq 5.
     * On success nothing further happens; on error a failure notice is posted.
     */
    private void sendReply(final String cId, final String msg, int seq) {
        final String message = ChatText.padSpecialText(msg);
        final ChatMessage newMsg = new ChatMessage(cId, message, Perspective.Self, "Sending", MessageKind.Text);

        Conversation originConvo = ConversationStore.getInstance().getConversation(cId);
        AnswerState convoCategory = originConvo.category;
        ConversationStore.getInstance().addMessage(newMsg, originConvo);
        // Copied into a local so the callback keeps this reply's tap target even if a later intent
        // overwrites the field before the error arrives.
        final PendingIntent failureIntent = contentIntent;

        SendMessageTask sendMessageTask = new SendMessageTask(cId, message, seq, convoCategory, TopicCategory.General, GenderFilter.All, AgeRange.All, false);
        sendMessageTask.setCallback(new SendMessageTask.SendMessageListener() {
            @Override public void onDone() { }

            @Override
            public void onError(String result) {
                showSendFailure(cId, failureIntent);
            }
        });

        sendMessageTask.send();
    }

    @TargetApi(25)
    private void showReplyNotification(final String cId, final String msg) {
        String notificationChannel = ensureChannel();

        // The key must match the one onHandleIntent reads the typed text from.
        RemoteInput remoteInput = new RemoteInput.Builder("key_text_reply").setLabel(getResources().getString(R.string.typemessagehint)).build();

        Intent replyIntent = createReplyIntent(this, cId, notificationType, false);
        // The request code is the conversation id's hash, so each conversation gets its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one. FLAG_MUTABLE
        // is needed because the system writes the RemoteInput result into the intent.
        PendingIntent replyPendingIntent = PendingIntent.getService(getApplicationContext(), cId.hashCode(), replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                0,
                getResources().getString(R.string.reply),
                replyPendingIntent)
                .addRemoteInput(remoteInput)
                .build();

        Conversation convo = ConversationStore.getInstance().getConversation(cId);
        ChatMessage lastMessage = convo.lastMessage();
        Intent targetIntent = NotificationActivity.createIntent(this, cId, notificationType);
        // getActivities starts MainActivity with NotificationActivity on top. Since
        // NotificationActivity finishes after routing, the routed screen ends up with MainActivity
        // beneath it.
        contentIntent = PendingIntent.getActivities(this, cId.hashCode(), new Intent[]{MainActivity.createLaunchIntent(this), targetIntent }, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The conversation Person is "Me: " when the last stored message was the user's own.
        // Otherwise it uses the type's prefix, for example "World: " for either world message
        // type.
        Person cchat = new Person.Builder().setName(lastMessage.speaker == Perspective.Self ? "Me: "
                : getSenderPrefix(notificationType, cId)).build();

        Person mchat = new Person.Builder().setName("Me: ").build();
        NotificationCompat.MessagingStyle chatStyle = new NotificationCompat.MessagingStyle(cchat);
        chatStyle.addMessage(lastMessage.text, lastMessage.time, cchat);
        chatStyle.addMessage(msg, ChatText.nowMillis(), mchat);

        // setOnlyAlertOnce keeps the repost under the same id from sounding or vibrating again
        // while the notification is still showing.
        Notification n = new NotificationCompat.Builder(this, notificationChannel)
                .setOnlyAlertOnce(true)
                .setColor(ContextCompat.getColor(
                        this, R.color.colorAccent))
                .setSmallIcon(R.drawable.ic_activity_main_icon)
                .setStyle(chatStyle)
                .addAction(replyAction)
                .setContentIntent(contentIntent)
                .build();

        // Auto-cancel removes the notification once the user taps it.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(cId.hashCode(), n);
    }

    /**
     * Labels the other side of the chat view and defaults to "User: " for types without a case,
     * such as Main or the comment types. For NormalMessage, a cached contact whose displayName is
     * X gives "X: ". For FriendAnonymousMessage, the label depends on the stored conversation's
     * type, and any type other than the two handled gives an empty label.
     */
    private String getSenderPrefix(ActivityType activityType, String cId) {
        String prefix = "User: ";
        switch(activityType) {
            case NormalMessage:
                UserProfile contact = ContactCache.getInstance().getContacts().get(cId);
                prefix = contact.displayName + ": ";
                break;

            case FriendAnonymousMessage:
                Conversation convo = ConversationStore.getInstance().getConversation(cId);
                if (convo.type == ConversationType.FriendAnonymousRecived)
                    prefix = "Friend: ";
                else if (convo.type == ConversationType.FriendAnonymousSent)
                    prefix = "Friend (Anonymous): ";
                else
                    prefix = "";
                break;

            case WorldAnonymousMessage_Answered:
            case WorldAnonymousMessage_NotAnswered:
                prefix = "World: ";
                break;

            case Nearby:
                prefix = "Nearby: ";
                break;

            case PulseConvo: prefix = "Pulse: "; break;
            case TipsConvo: prefix = "Tips: "; break;
            case PonderConvo: prefix = "Ponder: "; break;

            case DiscoverPrivateChat:
                prefix = "Mixer: ";
                break;
        }

        return prefix;
    }

    /**
     * Uses the same "username" and "notificationType" keys as NotificationActivity.createIntent,
     * again carrying the type as its ordinal. isDecline makes onHandleIntent remove the
     * conversation when the intent arrives without reply text.
     */
    public static Intent createReplyIntent(Context context, String cId, ActivityType activityType, boolean isDecline) {
        Intent reply = new Intent(context, ReplyReceiverService.class);
        reply.putExtra("username", cId);
        reply.putExtra("notificationType", activityType.ordinal());
        reply.putExtra("isDecline", isDecline);
        return reply;
    }

    /**
     * Uses the tap target of the reply notification that sendReply was called for. It has no
     * reply action and replaces the conversation's notification.
     */
    @TargetApi(25)
    private void showSendFailure(String conversationId, PendingIntent tapIntent) {
        String notificationChannel = ensureChannel();
        // Unlike the reply notice, this one does not set only-alert-once, so posting it over an
        // existing notification with this id may alert again.
        Notification n = new NotificationCompat.Builder(this, notificationChannel)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setSmallIcon(R.drawable.ic_activity_main_icon)
                .setContentText("Failed to send")
                .setContentIntent(tapIntent)
                .build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(conversationId.hashCode(), n);
    }

    /**
     * Always returns the same fixed channel id. On API 26 and later it also registers the channel,
     * with high importance and lights but no vibration or sound. Registering an existing id again
     * does not reset user-changed settings, so calling this before every post does no harm. Below
     * API 26, NotificationCompat ignores the channel id.
     */
    public String ensureChannel(){
        String notificationChannelID = "RalvoVelNewChannel_NoSound";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(notificationChannelID,
                    "RalvoVel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("New RalvoVel Action");
            channel.enableLights(true);
            channel.enableVibration(false);
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }
        return notificationChannelID;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String conversationId = intent.getStringExtra("username");
        boolean isDecline = intent.getBooleanExtra("isDecline", false);
        // Stored before any branch so the notification builders see this intent's type.
        notificationType = ActivityType.values()[intent.getIntExtra("notificationType", 0)];
        // Null unless the system attached inline reply results to the intent.
        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);

        if (remoteInput == null) {
            // A decline removes the conversation from the store before its notification is
            // cancelled.
            if(isDecline)
                ConversationStore.getInstance().removeConversation(conversationId);
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(conversationId.hashCode());
        } else {
            Conversation convo = ConversationStore.getInstance().getConversation(conversationId);
            // If the conversation is no longer stored, there is nothing to reply into, so its
            // notification is just removed.
            if (convo == null) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(conversationId.hashCode());
            } else {
                CharSequence reply = remoteInput.getCharSequence("key_text_reply");
                // A results bundle without this key yields null, which is reported to the user as
                // an expired action.
                if (reply == null) {
                    UiUtils.showToast(getApplicationContext(), "(Activity Expired)", Toast.LENGTH_LONG);
                } else {
                    int maxInput = getResources().getInteger(R.integer.maxConvoInputLength);
                    // Caps the reply at the maxConvoInputLength resource. If that were 500, a
                    // 620-character reply would keep its first 500 characters and a 40-character
                    // one would stay whole.
                    String msg = reply.toString().substring(0, Math.min(maxInput, reply.length()));
                    // The notification is refreshed before sending so the reply shows at once and
                    // contentIntent is ready for sendReply's failure handler.
                    showReplyNotification(conversationId, msg);
                    // A reply to a world question that was still unanswered also sends a
                    // QuestionAnswer for the conversation, with no listener for its outcome.
                    if (notificationType == ActivityType.WorldAnonymousMessage_NotAnswered) {
                        QuestionAnswer questionAnswer = new QuestionAnswer(conversationId);
                        questionAnswer.setListener(null);
                        questionAnswer.send();
                    }
                    // The message count is read before sendReply adds the new message, so it is
                    // the count prior to this reply.
                    sendReply(conversationId, msg, convo.messages.size());
                }
            }
        }
    }
}
