/*
 * Runs the chat screen for a Discover private conversation, where the sender first chooses to
 * reply as themselves or anonymously. onCreate reads the launch extras, and refreshAnswerView then
 * shows either the two choice buttons or the normal text input. Choosing a button appends a suffix
 * to username, makes it the store's currentKey, and loads or creates the matching Conversation.
 * From then on, the text, image and audio send methods each add the message to ConversationStore
 * before starting the network task. Only failures get an effect from the task listeners: a toast.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.ProfileEditActivity;

import com.google.android.material.button.MaterialButton;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.DrawableCache;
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
import app.model.ImageFormat;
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
import app.network.ConvoThankYou;

import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.data.UserProfile;

import java.util.Locale;

/**
 * Answer-choice state lives in anonOk and showAnswerButtons; convo, username and convoList are
 * shared with ConversationActivity and are replaced when a choice is made.
 */
public class ConvoViewDiscoverActivity extends ConversationActivity {

    /**
     * Whether the Anonymous choice is offered. It comes from the launch intent, or from saved
     * state after recreation.
     */
    private boolean anonOk;
    /**
     * True while the Anonymous/Myself buttons replace the text input. updateDiscoverState sets it,
     * and either button click clears it.
     */
    private boolean showAnswerButtons;
    /**
     * The MessageType rebuilt in onCreate from the ordinal stored by createIntent.
     */
    protected MessageType creationReason;
    // -----------------------------------------------------------------------------------
    public static String hashUsername(String username) {
        // Polynomial hash with base 31, seed 7, reduced modulo 999999999999 on every step. This
        // keeps key below 10^12, so key*31 cannot overflow a long and the result fits the 12-digit
        // field. For "ab": 7*31+97 = 314, then 314*31+98 = 9832, giving "ab!1000000009832".
        long key = 7;
        for (int i = 0; i < username.length(); i++)
            key = (key * 31 + username.charAt(i)) % 999999999999L;

        // The output is username, then "!", then a literal "1", then the key zero-padded to 12
        // digits.
        return String.format(Locale.getDefault(),"%s%s1%012d",
                username,
                "!",
                key);
    }
    // -----------------------------------------------------------------------------------
    @SuppressWarnings("UnusedParameters")
    private void onBlockConfirmed(DialogInterface finalExitDialog, int whichButton) {
        // The dialog and button arguments are ignored. Any positive confirmation reports the
        // conversation.
        reportConversation();
    }
    // -----------------------------------------------------------------------------------
    @SuppressWarnings("UnusedParameters")
    private void onAnonymousClicked(View v) {
        // Tag the conversation key as anonymous
        username = username + "_0";
        // Makes the suffixed key the store's current key. The Thank You request in
        // onOptionsItemSelected sends to this key.
        ConversationStore.getInstance().currentKey = username;
        // Reuses an existing conversation for this key if the store has one. Otherwise it builds
        // one whose final constructor flag is false, where onMyselfClicked passes true.
        convo = ConversationStore.getInstance().getConversation(username);
        if (convo == null)
            convo = new Conversation(username,
                    ConversationType.DiscoverPrivateChatSent,
                    ReadState.Read, AnswerState.NotApplicable,
                    TopicCategory.None, false,
                    GenderFilter.All,
                    AgeRange.All,
                    false);

        // The list is rebound because convo now refers to a different object than the one shown
        // before.
        convoList.setAdapter(new ConversationAdapter(this, convo.messages));

        showAnswerButtons = false;
        // Hides the buttons, brings back the text input, and focuses it after 300 ms.
        refreshAnswerView(300);
    }
    // -----------------------------------------------------------------------------------
    @SuppressWarnings("UnusedParameters")
    private void openProfileEdit(DialogInterface dialog, int which) {
        // Dialog callback from onMyselfClicked. It opens the profile editor, and the conversation
        // key stays unchanged.
        startActivity(ProfileEditActivity.createIntent(this));
    }
    // -----------------------------------------------------------------------------------
    @SuppressWarnings("UnusedParameters")
    private void onMyselfClicked(View view) {
        // Replying as yourself requires a profile image. Without one, only a prompt is shown, so
        // username, convo and the choice buttons stay as they were.
        UserProfile currentUser = ContactCache.getInstance().getCurrentContact();
        if(currentUser.image == null) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle("No profile image");
            alertDialog.setMessage("You don't have a profile image setup yet, would you like to update your profile?");
            // Cancel has no listener, so it only dismisses the dialog.
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", this::openProfileEdit);
            alertDialog.show();

        } else {
            // Tag the conversation key as sent by the user themselves
            username = username + "_1";
            // Same steps as onAnonymousClicked, but with the "_1" suffix and a true final flag on
            // a newly built Conversation.
            ConversationStore.getInstance().currentKey = username;
            convo = ConversationStore.getInstance().getConversation(username);
            if (convo == null)
                convo = new Conversation(username,
                        ConversationType.DiscoverPrivateChatSent,
                        ReadState.Read, AnswerState.NotApplicable,
                        TopicCategory.None, false,
                        GenderFilter.All,
                        AgeRange.All,
                        true);

            convoList.setAdapter(new ConversationAdapter(this, convo.messages));

            showAnswerButtons = false;
            refreshAnswerView(300);
        }
    }
    // -----------------------------------------------------------------------------------
    public static Intent createIntent(Context context, String recipient, boolean anonOk) {
        // Every Discover launch records MessageType.DiscoverMessage as the creation reason.
        Intent intent = new Intent(context, ConvoViewDiscoverActivity.class);
        intent.putExtra("username", recipient);
        intent.putExtra("isAnonOk", anonOk);
        // The enum goes in as its ordinal, and onCreate maps it back with values()[...].
        // Reordering MessageType constants would change which reason is read back.
        intent.putExtra("creationReason", MessageType.DiscoverMessage.ordinal());
        // CLEAR_TOP lets an existing instance of this activity in the task be reused instead of
        // stacking another on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id is assigned before super.onCreate runs, so it is already in place during
        // the base class setup.
        layoutResId = R.layout.activity_convo;
        super.onCreate(savedInstanceState);

        // The intent value defaults to true. When the activity is recreated, the saved bundle
        // value wins over it.
        anonOk = getIntent().getBooleanExtra("isAnonOk", true);
        if (savedInstanceState != null)
            anonOk = savedInstanceState.getBoolean("isAnonOk");

        // An intent without the extra falls back to ordinal 0, the first MessageType constant.
        creationReason = MessageType.values()[getIntent().getIntExtra("creationReason",0)];
        // This relies on convo being non-null once super.onCreate returns, since
        // updateDiscoverState reads convo.username.
        updateDiscoverState();
        refreshAnswerView(800);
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
        // The view with id toolbar is hidden every time the menu is built.
        findViewById(R.id.toolbar).setVisibility(View.GONE);
        getMenuInflater().inflate(R.menu.menu_convo_discover, menu);
        // Thank You starts hidden. It is shown only for a DiscoverPrivateChatSent conversation
        // that is not yet muted, so a muted conversation never offers it again.
        menu.findItem(R.id.menu_heartyou).setVisible(false);
        if (convo.type == ConversationType.DiscoverPrivateChatSent && !convo.muted)
            menu.findItem(R.id.menu_heartyou).setVisible(true);

        return super.onCreateOptionsMenu(menu);
    }
    // -----------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_heartyou) {
            // The item is hidden at once so it cannot be tapped twice while the request is
            // running.
            item.setVisible(false);
            progressDialog.show(getSupportFragmentManager(), toString());
            // The request targets the store's currentKey, which may carry the "_0"/"_1" suffix,
            // rather than this activity's username. Its text matches the marker that onItemClick
            // looks for.
            ConvoThankYou send = new ConvoThankYou(ConversationStore.getInstance().currentKey, "(Thank You)");
            send.setListener(new ConvoThankYou.ThankYouListener() {
                @Override
                public void onDone() {
                    SoundPlayer.getInstance().playSound(ConvoViewDiscoverActivity.this, NotificationSound.thumbsup, UserPrefs.getInstance().cache.isEnableSound());
                    progressDialog.dismiss();
                    // Setting muted keeps the item hidden the next time the menu is built.
                    convo.muted = true;
                    UiUtils.maybePromptRate(ConvoViewDiscoverActivity.this);
                }

                @Override
                public void onError(String message) {
                    progressDialog.dismiss();
                    UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_SHORT);
                    // Rebuilding the menu brings the item back, because muted is still false after
                    // a failure.
                    invalidateOptionsMenu();
                }
            });
            send.send();

            return true;
        }

        if(id == R.id.menu_more) {
            View menuItemView = findViewById(R.id.menu_more);
            View popupView = getLayoutInflater().inflate(R.layout.dialog_convo_more, null, false);
            // The popup receives this activity, the favourite entry title and the block label.
            // onLast below handles the block confirmation.
            MoreMenuPopup popupWindow = new MoreMenuPopup(
                    popupView,
                    this.favoriteMenuTitle(),
                    R.string.menublockdiscover,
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
        // Runs only when the conversation is unread. It marks it read in the store, clears the
        // socialize badge, and tells ListenerHub listeners with false.
        if (convo.status == ReadState.Unread) {
            ConversationStore.getInstance().setReadState(username, ReadState.Read);
            UserPrefs.getInstance().setBadgingSocialize(false);
            ListenerHub.channelReply(ActionType.Socialize, false);
        }
    }
    // -----------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves anonOk so that onCreate can restore it over the intent value after recreation.
        savedInstanceState.putBoolean("isAnonOk", anonOk);
        super.onSaveInstanceState(savedInstanceState);
    }
    // -----------------------------------------------------------------------------------
    @Override
    public void onLast() {
        // Yes goes through onBlockConfirmed to reportConversation. Cancel just closes the dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Block User");
        alertDialog.setMessage("Permanently block this user from sending you Mixer messages?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", this::onBlockConfirmed);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", (DialogInterface.OnClickListener) null);
        alertDialog.show();
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected void sendAudio(byte[] data, int duration, String category) {
        // Null or empty recordings are dropped without any feedback.
        if(data==null || data.length==0)
            return;

        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());
        UiUtils.hideKeyboard(this);
        long now = ChatText.nowMillis();
        // The tag is the current user id, then a one-char kind marker, then the millisecond time.
        // For id u42, marker M and time 1000 it is "u42M1000", and the title becomes "u42M1000@"
        // followed by the category.
        String tag = String.format("%s%c%s", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Audio), now);
        String title = String.format("%s@%s", tag, category);

        // The MediaMessage and the ChatMessage share the same tag and timestamp.
        MediaMessage medium = new MediaMessage(tag, data, username, now, duration);

        ChatMessage message = new ChatMessage(username, title, now, Perspective.Self, "Sending", MessageKind.Audio);
        // A Stranger contact is recorded under this conversation's username, using the current
        // screen title as its name.
        ContactCache.getInstance().addContact(
                new UserProfile(this.getTitle().toString(), username, UserRelation.Stranger));
        // The message is stored locally before upload, so it appears with status "Sending" even if
        // the send later fails.
        ConversationStore.getInstance().addAudioMessage(message, convo, medium);

        saveProfileImageIfMissing();

        // The index is read after addAudioMessage, so it refers to the last entry in the list at
        // that point.
        SendAudioMessage send = new SendAudioMessage(medium, username, category, convo.messages.size()-1,
                convo.category,
                TopicCategory.General,
                GenderFilter.All,
                AgeRange.All,
                false);

        send.setListener2(new SendAudioMessage.SendAudioCallback() {
            @Override
            public void onError(String message) {
                // Failures only show a toast. The local message stays in the list with its
                // "Sending" status.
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

        // Messages whose text is exactly "(Thank You)" show a reward dialog instead of the default
        // item handling.
        ChatMessage chat = convo.messages.get(position);
        if (chat.text.equals("(Thank You)")) {
            String title = "Great Job!";
            String body = "3 \u2764 were rewarded for your help!";
            // The wording depends on who sent the thank-you: Self means this user gave the reward.
            if(chat.speaker==Perspective.Self)
                body = "We rewarded 3 \u2764 to this user!";

            UiUtils.showInfoDialog(this, title, body);
        } else {
            super.onItemClick(position, message);
        }
    }
    // -----------------------------------------------------------------------------------
    @Override
    protected boolean sendMessage(String text) {
        // Empty input is sent as a single space; other text goes through padSpecialText. The key
        // is the list size before the message is added. For example, with 4 messages the new one
        // is sent with key 4.
        sendTextMessage(text.isEmpty() ? " " : ChatText.padSpecialText(text), convo.messages.size());
        // Always returns true, whatever the network result.
        return true;
    }
    // -----------------------------------------------------------------------------------
    public void sendTextMessage(String text, int key) {
        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());
        // Unlike the media messages, no timestamp is passed to the ChatMessage constructor here.
        ChatMessage message = new ChatMessage(username, text, Perspective.Self, "Sending", MessageKind.Text);
        ContactCache.getInstance().addContact(
                new UserProfile(getTitle().toString(), username, UserRelation.Stranger));
        // The message is added to the store before the network task starts, as in the media sends.
        ConversationStore.getInstance().addMessage(message, convo);

        saveProfileImageIfMissing();

        SendMessageTask send = new SendMessageTask(username, text, key);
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
        // Builds the image tag the same way as the audio tag in sendAudio, with the Image kind
        // marker.
        String tag = String.format("%s%c%s", ContactCache.getInstance().getCurrentUserId(), MediaCache2.getTypeMarker(MessageKind.Image), now);
        String title = String.format("%s@%s", tag, category);

        ChatMessage message = new ChatMessage(username, title, now, Perspective.Self, "Sending", MessageKind.Image);
        ContactCache.getInstance().addContact(
                new UserProfile(this.getTitle().toString(), username, UserRelation.Stranger));
        // The bitmap is stored locally with the message before upload, and its index is read right
        // after.
        ConversationStore.getInstance().addImageMessage(message, convo, bitmap, true);

        saveProfileImageIfMissing();

        SendPhotoTask send = new SendPhotoTask(bitmap, tag, username, category, convo.messages.size()-1,
                convo.category,
                TopicCategory.General,
                GenderFilter.All,
                AgeRange.All,
                false);

        final SendPhotoTask.SendPhotoListener listener = new SendPhotoTask.SendPhotoListener() {
            @Override
            public void onError(String message) {
                UiUtils.showToast(getApplicationContext(), message, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone() {
            }
        };
        send.setListener(listener);
        send.send();
    }
    // -----------------------------------------------------------------------------------
    private void saveProfileImageIfMissing() {
        // Only sent Discover conversations are handled here. The contact is keyed by the first
        // segment of convo.username.
        if(convo.type == ConversationType.DiscoverPrivateChatSent) {
            // Store a contact with a profile image for the other user if none is cached
            String userId = ContactCache.firstSegment(convo.username);
            boolean hasImage = false;
            // A contact counts as having an image only if it is cached and its image field is
            // non-null.
            if (ContactCache.getInstance().getContacts().containsKey(userId)) {
                UserProfile profile = ContactCache.getInstance().getContacts().get(userId);
                if(profile.image!=null)
                    hasImage = true;
            }

            if(!hasImage) {
                Bitmap bitmap;
                // Prefers a cached drawable for this id, rendered to 600x600. Otherwise it falls
                // back to the bundled large default profile picture.
                Drawable drawable = DrawableCache.getInstance().getDrawable(getResources(), userId);
                if (drawable != null) {
                    bitmap = MediaCache2.drawableToBitmap(drawable, 600, 600);
                } else {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_profile_large);
                }

                UserProfile contact = new UserProfile(userId, UserRelation.Stranger);
                ContactCache.getInstance().addContact(contact);
                // The contact is registered first, then its bitmap is stored as PNG under the same
                // id.
                ContactCache.getInstance().setBitmap(userId, bitmap, ImageFormat.PNG);
            }
        }
    }
    // -----------------------------------------------------------------------------------
    private void refreshAnswerView(int delayMS) {
        if (showAnswerButtons) {
            findViewById(R.id.entertext).setVisibility(View.GONE);
            TextView text = (TextView) findViewById(R.id.answertext);
            text.setVisibility(View.VISIBLE);
            // The hint text depends on anonOk: one string when the user may choose, another when
            // the anonymous path is not offered.
            text.setText(anonOk ? R.string.howtochat : R.string.howtochatforced);
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_idea, 0, 0, 0);

            // The hint keeps its current margins but is pinned to the bottom, full width, by
            // copying them onto fresh bottom-gravity params. This assumes the hint's parent is a
            // FrameLayout, because of the cast.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);

            FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) text.getLayoutParams();
            params.setMargins(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin);
            text.setLayoutParams(params);

            View view = findViewById(R.id.acceptordecline);
            view.setVisibility(View.VISIBLE);

            MaterialButton decline = (MaterialButton) findViewById(R.id.btnDecline);
            // Clearing the icon before setting the new one replaces whatever icon the layout gave
            // the accept/decline buttons. The decline button is repurposed as Anonymous and hidden
            // when anonOk is false.
            decline.setIcon(null);
            decline.setVisibility(anonOk ? View.VISIBLE : View.GONE);
            decline.setText(R.string.anonymous);
            decline.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mixer_anon));
            decline.setTextSize(19);
            decline.setOnClickListener(this::onAnonymousClicked);

            MaterialButton accept = (MaterialButton) findViewById(R.id.btnAccept);
            // The accept button becomes Myself and is always visible while the choices are shown.
            accept.setIcon(null);
            accept.setVisibility(View.VISIBLE);
            accept.setText(R.string.myself);
            accept.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_mixer_nonanon));
            accept.setTextSize(19);
            accept.setOnClickListener(this::onMyselfClicked);

        } else {
            findViewById(R.id.entertext).setVisibility(View.VISIBLE);
            findViewById(R.id.acceptordecline).setVisibility(View.GONE);
            findViewById(R.id.answertext).setVisibility(View.GONE);
            // Once a choice has been made, the text input returns and is focused after delayMS:
            // 800 ms at start-up, 300 ms after a click.
            focusInputAfterDelay(delayMS);
        }

        // Update nav bar color
        if(UiUtils.isGestureNavigation(this)) {
            // With gesture navigation, the system bar takes the accent color while the choice bar
            // is visible, and is transparent otherwise.
            if (findViewById(R.id.acceptordecline).getVisibility()==View.VISIBLE)
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.colorAccent));
            else
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.transparent));
        }

        // The title reads "Myself" when convo.archived is true, and "Anonymous" otherwise.
        if (convo.archived)
            setTitle("Myself");
        else
            setTitle("Anonymous");
    }
    // -----------------------------------------------------------------------------------
    private void updateDiscoverState() {
        // The choice buttons are shown only when the conversation's username is empty.
        if (convo.username.isEmpty())
            showAnswerButtons = true;
        else
            showAnswerButtons = false;
    }
}
