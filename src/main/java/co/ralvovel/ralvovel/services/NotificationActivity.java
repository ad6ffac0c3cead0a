/*
 * Receives taps on push notifications and sends the user on to the screen for the notification's
 * type. createIntent packs the conversation or item id under the "username" extra and the
 * ActivityType as its ordinal. onCreate reads both back, cancels the notification whose id is that
 * string's hash, and hands off to routeNotification. routeNotification resets the unread flags for
 * the matching section and starts the destination screen. The activity finishes after forwarding,
 * or at once when no id is present; it does neither when the id equals ConversationStore's
 * currentKey.
 */
package co.ralvovel.ralvovel.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewDiscoverActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewFriendsActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewSocialActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewWorldActivity;
import co.ralvovel.ralvovel.ui.main.MainActivity;
import co.ralvovel.ralvovel.ui.paradise.ponders.comments.PonderCommentsActivity;
import co.ralvovel.ralvovel.ui.paradise.tips.comments.TipsCommentsActivity;
import co.ralvovel.ralvovel.ui.pulse.comments.PulseCommentsActivity;
import co.ralvovel.ralvovel.ui.socialize.friends.FriendsActivity;

import app.cache.ListenerHub;
import app.cache.ConversationStore;

import app.model.ActionType;
import app.model.ActivityType;
import app.model.HomeSection;
import app.model.MessageType;

import app.settings.UserPrefs;

/**
 * Handles redirects from push notification
 */
public class NotificationActivity extends RalvoVelBaseActivity {

    /**
     * The type travels as an ordinal, so reading it back depends on ActivityType's constant order
     * being the same on both sides. SINGLE_TOP with CLEAR_TOP means that if an instance already
     * sits in the task, the activities above it are cleared and that instance receives the intent
     * instead of a new one being created.
     */
    public static Intent createIntent(Context context, String contextId, ActivityType activityType) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("username", contextId);
        intent.putExtra("notificationType", activityType.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // route user
        String contactId = getIntent().getStringExtra("username");
        // A missing extra gives 0, the first declared ActivityType. An ordinal outside the enum's
        // range would throw ArrayIndexOutOfBoundsException.
        ActivityType actType = ActivityType.values()[getIntent().getIntExtra("notificationType", 0)];
        if (contactId != null) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification ids are the String hashCode of the conversation id, the same value
            // ReplyReceiverService posts and cancels with, so this removes the tapped
            // notification.
            mNotificationManager.cancel(contactId.hashCode());

            // launching the notification destination Activity
            routeNotification(contactId, actType);
        } else {
            // Without an id there is nothing to route, so this activity closes immediately.
            finish();
        }
    }

    /**
     * Each branch clears the UserPrefs badge flag for the section the type belongs to, calls
     * ListenerHub.channelReply with that section's ActionType and false, and builds the
     * destination intent. The whole switch is skipped when the id equals ConversationStore's
     * currentKey, and then the activity is left open.
     */
    private void routeNotification(final String notificationId, ActivityType activityType) {
        if (!notificationId.equals(ConversationStore.getInstance().currentKey)) {
            Intent intent;
            switch (activityType) {
                case FriendRequest:
                    // FriendRequest and FriendAccept take identical paths: they clear both the
                    // pending-contact flag and the socialize flag, then open FriendsActivity.
                    UserPrefs.getInstance().setNewPendingContact(false);
                    UserPrefs.getInstance().setBadgingSocialize(false);
                    ListenerHub.channelReply(ActionType.Socialize, false);
                    intent = FriendsActivity.createIntent(NotificationActivity.this);
                    break;

                // Both friend message types open the friends conversation view on the existing
                // conversation, using MessageType.ReplyExisting.
                case FriendAnonymousMessage:
                case NormalMessage:
                    UserPrefs.getInstance().setBadgingSocialize(false);
                    ListenerHub.channelReply(ActionType.Socialize, false);
                    intent = ConvoViewFriendsActivity.createIntent(NotificationActivity.this, notificationId, MessageType.ReplyExisting, false);
                    break;

                // Nearby and the three topic conversation types share one conversation view and
                // the socialize badge.
                case Nearby:
                case TipsConvo:
                case PonderConvo:
                case PulseConvo:
                    UserPrefs.getInstance().setBadgingSocialize(false);
                    ListenerHub.channelReply(ActionType.Socialize, false);
                    intent = ConvoViewSocialActivity.createIntent(NotificationActivity.this, notificationId, MessageType.ReplyExisting);
                    break;

                case DiscoverPrivateChat:
                    UserPrefs.getInstance().setBadgingSocialize(false);
                    ListenerHub.channelReply(ActionType.Socialize, false);
                    intent = ConvoViewDiscoverActivity.createIntent(NotificationActivity.this, notificationId, true);
                    break;

                // World messages split by answered state. Answered clears the Ask badge and
                // not-answered clears the Answer badge, yet both open the same world conversation
                // view.
                case WorldAnonymousMessage_Answered:
                    UserPrefs.getInstance().setBadgingAsk(false);
                    ListenerHub.channelReply(ActionType.Ask, false);
                    intent = ConvoViewWorldActivity.createIntent(NotificationActivity.this, notificationId);
                    break;

                case WorldAnonymousMessage_NotAnswered:
                    UserPrefs.getInstance().setBadgingAnswer(false);
                    ListenerHub.channelReply(ActionType.Answer, false);
                    intent = ConvoViewWorldActivity.createIntent(NotificationActivity.this, notificationId);
                    break;

                case FriendAccept:
                    UserPrefs.getInstance().setNewPendingContact(false);
                    UserPrefs.getInstance().setBadgingSocialize(false);
                    ListenerHub.channelReply(ActionType.Socialize, false);
                    intent = FriendsActivity.createIntent(NotificationActivity.this);
                    break;

                // Pulse posts store the pulse tab index in UserPrefs before opening the main
                // screen. setFlags replaces whatever flags createLaunchIntent set with SINGLE_TOP
                // alone.
                case PulsePost:
                    UserPrefs.getInstance().setTabIndex(HomeSection.Pulse.ordinal());
                    UserPrefs.getInstance().setBadgingPulse(false);
                    ListenerHub.channelReply(ActionType.Pulse, false);
                    intent = MainActivity.createLaunchIntent(NotificationActivity.this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                // Comment notifications clear no UserPrefs badge. They only signal their section
                // through ListenerHub and open the comment list for the item id, with true as the
                // last argument.
                case PulseComment:
                    ListenerHub.channelReply(ActionType.Pulse, false);
                    intent = PulseCommentsActivity.createIntent(NotificationActivity.this, notificationId, true);
                    break;
                case TipsComment:
                    ListenerHub.channelReply(ActionType.Paradise, false);
                    intent = TipsCommentsActivity.createIntent(NotificationActivity.this, notificationId, true);
                    break;
                case PonderComment:
                    ListenerHub.channelReply(ActionType.Paradise, false);
                    intent = PonderCommentsActivity.getStartIntent(NotificationActivity.this, notificationId, true);
                    break;

                // Main, and any type without its own case, opens the main screen.
                case Main:
                default:
                    intent = MainActivity.createLaunchIntent(NotificationActivity.this);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
            }
            // Finishing right after startActivity keeps this routing activity out of the back
            // stack.
            startActivity(intent);
            finish();
        }
    }
}
