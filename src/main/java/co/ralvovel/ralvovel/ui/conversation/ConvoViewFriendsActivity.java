/*
 * Runs the chat screen for conversations with friends, including anonymous messages to a friend
 * and replies to existing threads. createIntent works out the title from the contact cache and
 * passes it with the recipient and reason in the intent. onCreate then picks or builds the
 * Conversation for that reason and may send data handed over by IncomingSharedDataActivity. The
 * send methods add the message to ConversationStore first and then start the network task, whose
 * listeners react only to failure. The overflow menu leads to an unfriend request that closes the
 * screen on success.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.shared_to_ralvovel.IncomingSharedDataActivity;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.SoundPlayer;
import app.cache.UiUtils;
import app.settings.UserPrefs;

import app.model.ActionType;
import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.GenderFilter;
import app.model.MessageKind;
import app.model.MessageType;
import app.model.NotificationSound;
import app.model.Perspective;
import app.model.ReadState;
import app.model.TopicCategory;
import app.model.UserRelation;

import app.network.SendAudioMessage;
import app.network.SendMessageTask;
import app.network.SendPhotoTask;
import app.network.Unfriend;

import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.data.UserProfile;

public class ConvoViewFriendsActivity extends ConversationActivity {

    /**
     * The reason decoded in onCreate; it decides setupConversation's branch and whether the
     * options menu is inflated.
     */
    private MessageType creationReason;
    // ---------------------------------------------------------------------------------------
    public static String encodeTitle(String user, MessageType reason) {
        // Only anonymous messages get a unique key: user, "~", the current time, "#", then the
        // current user id. For "bob" at time 1000 with current id u42 this gives "bob~1000#u42".
        // Any other reason returns user unchanged.
        String encoded = user;
        if (reason == MessageType.FriendAnonymousMessage) {
            encoded = user + "~"
                    + ChatText.nowMillis()
                    + "#"
                    + ContactCache.getInstance().getCurrentUserId();
        }

        return encoded;
    }
    // ---------------------------------------------------------------------------------------
    private static String getConversationTitle(String user, MessageType reason) {
        String title = "";
        // Reasons not listed in the switch fall through and leave the title as "".
        switch (reason) {
            case ReplyExisting:
            case FriendNormalMessage:
                // For normal and reply conversations the key itself is the contact id. If that
                // contact is not cached, the title is empty.
                if (ContactCache.getInstance().getContacts().containsKey(user))
                    title = ContactCache.getInstance().getContacts().get(user).displayName;
                else
                    return "";
                break;

            // For anonymous messages the user id is the first segment of the key
            case  FriendAnonymousMessage:
                // Anonymous keys are looked up by their first segment, and " (Anonymous)" is
                // appended to the contact's name.
                String userId = ContactCache.firstSegment(user);
                if (ContactCache.getInstance().getContacts().containsKey(userId)) {
                    UserProfile profile = ContactCache.getInstance().getContacts().get(userId);
                    title = profile.displayName + " (Anonymous)";
                }
                else
                    return "";
        }

        return title;
    }
    // -----------------------------------------------------------------------------------
    private void processSharedData() {
        // An image takes precedence, and the shared text becomes its category. Both static fields
        // are cleared after use, so the same share is not sent again.
        if(IncomingSharedDataActivity.sharedImage !=null) {
            sendImage(IncomingSharedDataActivity.sharedImage, IncomingSharedDataActivity.sharedText);
            IncomingSharedDataActivity.sharedImage = null;
            IncomingSharedDataActivity.sharedText = null;
        } else if(IncomingSharedDataActivity.sharedText!=null) {
            // Text without an image is sent as a normal message.
            sendMessage(IncomingSharedDataActivity.sharedText);
            IncomingSharedDataActivity.sharedText = null;
        }
    }
    // -----------------------------------------------------------------------------------
    @SuppressWarnings("UnusedParameters")
    private void onUnfriendConfirmed(DialogInterface finalExitDialog, int whichButton) {
        progressDialog.show(getSupportFragmentManager(), toString());
        // The request is sent for the first segment of username rather than the full conversation
        // key.
        String userId = ContactCache.firstSegment(username);
        Unfriend request = new Unfriend(userId);
        request.setListener(new Unfriend.UnfriendListener() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(), "User Removed", Toast.LENGTH_SHORT);
                // On success the activity closes. On error it stays open and only shows a toast.
                finish();
            }

            @Override
            public void onError(String message) {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
            }
        });
        request.send();
    }
    // -----------------------------------------------------------------------------------
    public static Intent createIntent(Context context, String recipient, MessageType reason, boolean sendData) {
        Intent intent = new Intent(context, ConvoViewFriendsActivity.class);

        intent.putExtra("username", recipient);
        // The title is read from the contact cache when the intent is built, not when the activity
        // starts.
        intent.putExtra("title", getConversationTitle(recipient, reason));
        intent.putExtra("sendThisData", sendData);
        // The reason is stored as an enum ordinal, which onCreate turns back with values()[...].
        intent.putExtra("creationReason", reason.ordinal());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }
    // -----------------------------------------------------------------------------------
    private void setupConversation(MessageType reason) {
        switch (reason) {
            case FriendNormalMessage:
                // Normal messages reuse the stored conversation for this username. The adapter is
                // set here only when a new one had to be built.
                convo = ConversationStore.getInstance().getConversation(username);
                if (convo==null) {
                    convo = new Conversation(username,
                        ConversationType.Friend,
                        ReadState.Read,
                        AnswerState.NotApplicable,
                        TopicCategory.None,
                        false,
                        GenderFilter.All,
                        AgeRange.All,
                        false);

                    convoList.setAdapter(new ConversationAdapter(this, convo.messages));
                }
            break;

            case FriendAnonymousMessage:
                // Anonymous messages always start a new FriendAnonymousSent conversation, with no
                // lookup in the store.
                convo = new Conversation(username,
                        ConversationType.FriendAnonymousSent,
                        ReadState.Read,
                        AnswerState.NotApplicable,
                        TopicCategory.None,
                        false,
                        GenderFilter.All,
                        AgeRange.All,
                        false);

                // ReplyExisting has no case, so it keeps whatever convo the base class set up.
                convoList.setAdapter(new ConversationAdapter(this, convo.messages));
        }
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutResId = R.layout.activity_convo_social;
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra("title"));
        // A missing extra falls back to ordinal 0, the first MessageType constant.
        creationReason = MessageType.values()[getIntent().getIntExtra("creationReason",0)];
        boolean sendData = getIntent().getBooleanExtra("sendThisData", false);

        setupConversation(creationReason);
        // The shared data is posted to the handler, so it is sent only after onCreate, and
        // setupConversation before it, have finished.
        if(sendData)
            new Handler().post(this::processSharedData);

        focusInputAfterDelay(800);
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected boolean hasAudioEnabled() {
        return true;
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected boolean canAttach() {
        return true;
    }
    // -----------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only replies to an existing conversation get this menu. Other reasons keep the base
        // menu.
        if (creationReason == MessageType.ReplyExisting)
            getMenuInflater().inflate(R.menu.menu_convo_friends, menu);

        return super.onCreateOptionsMenu(menu);
    }
    // -----------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.menu_more) {
            View menuItemView = findViewById(R.id.menu_more);
            View popupView = getLayoutInflater().inflate(R.layout.dialog_convo_more, null, false);
            // The popup gets this activity, the favourite entry title and the remove label. onLast
            // below handles the remove confirmation.
            MoreMenuPopup popupWindow = new MoreMenuPopup(
                    popupView,
                    this.favoriteMenuTitle(),
                    R.string.menuremove,
                    this);
            popupWindow.showAsDropDown(menuItemView, 0, 0, Gravity.END | Gravity.BOTTOM);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        // When the conversation is unread, marks it read, clears the socialize badge and notifies
        // ListenerHub with false.
        if (convo.status == ReadState.Unread) {
            ConversationStore.getInstance().setReadState(username, ReadState.Read);
            UserPrefs.getInstance().setBadgingSocialize(false);
            ListenerHub.channelReply(ActionType.Socialize, false);
        }
    }
    // -----------------------------------------------------------------------------------
    @Override
    public void onLast() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Unfriend User");
        alertDialog.setMessage("Remove user from your friends list and delete this conversation?");
        // Yes calls onUnfriendConfirmed, which sends the unfriend request. Cancel only closes the
        // dialog.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", this::onUnfriendConfirmed);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);

        alertDialog.show();
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected void sendAudio(byte[] data, int duration, String category) {
        // Same tag and title scheme as the image send below. Null or empty audio is ignored.
        if(data==null || data.length==0)
            return;

        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());
        UiUtils.hideKeyboard(this);
        long now = ChatText.nowMillis();
        String tag = String.format("%s%c%s", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Audio), now);
        String title = String.format("%s@%s", tag, category);

        MediaMessage medium = new MediaMessage(tag, data, username, now, duration);

        ChatMessage message = new ChatMessage(username, title, now, Perspective.Self, "Sending", MessageKind.Audio);
        ContactCache.getInstance().addContact(
                new UserProfile(this.getTitle().toString(), username, UserRelation.Stranger));
        // Stored locally before upload. Unlike the Discover screen, no contact image is cached for
        // the other user.
        ConversationStore.getInstance().addAudioMessage(message, convo, medium);

        // The index is taken after the message was added, so it refers to the newest entry.
        SendAudioMessage send = new SendAudioMessage(medium, username, category, convo.messages.size()-1,
                convo.category,
                TopicCategory.General,
                GenderFilter.All,
                AgeRange.All,
                false);

        send.setListener2(new SendAudioMessage.SendAudioCallback() {
            @Override
            public void onError(String message) {
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone() {
            }
        });
        send.send();
    }
    // -----------------------------------------------------------------------------------
    @Override
    public void onItemClick(int position, String message) {
        // Verify message still exists
        if (position >= convo.messages.size()
                || position < 0)
            return;

        // Every in-range position is passed to the base handler; there is no special case for any
        // message text here.
        super.onItemClick(position, message);
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected boolean sendMessage(String text) {
        // Empty text becomes one space, and the key is the list size before adding. For example, 2
        // messages gives key 2.
        sendTextMessage(text.isEmpty() ? " " : ChatText.padSpecialText(text), convo.messages.size());
        return true;
    }
    // -----------------------------------------------------------------------------------
    public void sendTextMessage(String text, int key) {
        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());
        ChatMessage message = new ChatMessage(username, text, Perspective.Self, "Sending", MessageKind.Text);
        ContactCache.getInstance().addContact(
                new UserProfile(getTitle().toString(), username, UserRelation.Stranger));
        ConversationStore.getInstance().addMessage(message, convo);

        // This send task is built with the conversation category and the default topic, gender and
        // age filters.
        SendMessageTask send = new SendMessageTask(username, text, key, convo.category, TopicCategory.General, GenderFilter.All, AgeRange.All, false);
        final SendMessageTask.SendMessageListener listener = new SendMessageTask.SendMessageListener() {
            @Override
            public void onError(String message) {
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone() {
            }
        };
        send.setCallback(listener);
        send.send();
    }
    // -----------------------------------------------------------------------------------
    @Override
    public void sendImage(Bitmap bitmap, String category) {
        if(bitmap==null)
            return;

        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());
        UiUtils.hideKeyboard(this);
        long now = ChatText.nowMillis();
        // Tag is current user id, image marker, then timestamp; the title appends "@" and the
        // category.
        String tag = String.format("%s%c%s", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Image), now);
        String title = String.format("%s@%s", tag, category);

        ChatMessage message = new ChatMessage(username, title, now, Perspective.Self, "Sending", MessageKind.Image);
        ContactCache.getInstance().addContact(
                new UserProfile(this.getTitle().toString(), username, UserRelation.Stranger));
        // The image message is stored before upload, and its position is read after the store
        // call.
        ConversationStore.getInstance().addImageMessage(message, convo, bitmap, true);

        SendPhotoTask send = new SendPhotoTask(bitmap, tag, username, category, convo.messages.size()-1,
                convo.category,
                TopicCategory.General,
                GenderFilter.All,
                AgeRange.All,
                false);

        final SendPhotoTask.SendPhotoListener listener = new SendPhotoTask.SendPhotoListener() {
            @Override
            public void onError(String message) {
                // Failures only produce a long toast. The stored message keeps its "Sending"
                // status.
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone() {
            }
        };
        send.setListener(listener);
        send.send();
    }
}
