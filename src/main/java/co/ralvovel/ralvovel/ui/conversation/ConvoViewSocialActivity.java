/*
 * Shows an anonymous socialize conversation opened from Nearby, Pulse, Tips or Ponder content. The
 * static factories build an intent carrying the user id, a title label, the reason as an ordinal
 * and, optionally, the original post's kind, text and media id. onCreate decodes the reason, and
 * setupConvo either reuses a stored conversation or creates one; original-post extras are read
 * only when a new Pulse, Tips or Ponder conversation is created. sendImage, sendAudio and
 * sendMessage each call sendReferenceMessage first, which quotes the original post once. Each send
 * then registers the peer as a stranger contact, stores the message in ConversationStore and
 * starts a network task whose errors show a toast.
 */
package co.ralvovel.ralvovel.ui.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import co.ralvovel.ralvovel.R;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.cache.DataStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PonderCache;
import app.cache.PulseCache;
import app.cache.SoundPlayer;
import app.cache.UiUtils;

import app.data.ChatMessage;
import app.data.Conversation;
import app.data.MediaMessage;
import app.data.UserProfile;

import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ActionType;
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

import app.settings.UserPrefs;

/**
 * Shared view for SOCIALIZE conversations
 * 
 */
public class ConvoViewSocialActivity extends ConversationActivity
{
    /**
     * The socialize source that opened the screen, decoded in onCreate from the ordinal stored by
     * createIntent or createOgIntent; sendReferenceMessage, setupConvo and onCreateOptionsMenu all
     * branch on it.
     */
    private MessageType creationReason;
    /**
     * Kind of the original post, held as a MessageKind ordinal; setupConvo defaults it to Text,
     * and sendReferenceMessage resets it to Text once the quote is sent.
     */
    private int ogType;
    /**
     * Text of the original post to quote; it is non-null and non-empty only until the reference
     * has gone out, which makes the quote a one-time step.
     */
    private String ogMessage;
    /**
     * Id used to load the original picture or audio from the cache that matches creationReason; it
     * is cleared once the reference is sent.
     */
    private String ogMediaId;

    /**
     * Add appropriate suffix to a uid, based on an enum type
     * @param username Unique identifier to manage
     * @param tip Suggestion to add 
     * @param reason Socialize type
     * @return Modified string
     */
    public static String withTypeSuffix(String username, String tip,
                                        MessageType reason)
    {
        // Each anonymous source uses its own separator between id and tip: ?, $, + or £. For
        // example, id "u1" with tip "t" and PulseMessage gives "u1$t"; ReplyExisting and any other
        // reason return the id unchanged and ignore the tip.
        if(reason == MessageType.NearbyAnonymousMessage)
            return username + "?" + tip;
        else if(reason == MessageType.PulseMessage)
            return username + "$" + tip;
        else if(reason == MessageType.TipsMessage)
            return username + "+" + tip;
        else if(reason == MessageType.PonderMessage)
            return username + "£" + tip;
        else
            return username;
    }

    /**
     * Maps a reason to the title shown on the screen, and reasons without a label give an empty
     * string; a null reason fails at the enum switch with a NullPointerException.
     */
    private static String anonymousLabelFor(MessageType reason)
    {
        String label = "";
        switch(reason)
        {
            case NearbyAnonymousMessage:
                label = "Nearby (Anonymous)";
                break;
            case PulseMessage:
                label = "Pulse (Anonymous)";
                break;
            case TipsMessage:
                label = "Tips (Anonymous)";
                break;
            case PonderMessage:
                label = "Ponder (Anonymous)";
                break;
            // Replies to an existing conversation get the plain label with no source name.
            case ReplyExisting:
                label = "Anonymous";
                break;
            default:
                label = "";
                break;
        }

        return label;
    }

    /**
     * Create intent to show Socialize conversation
     *
     * @param packageContext Current application context
     * @param username Unique identifier
     * @param reason Socialize type
     * @return Intent to display view
     */
    public static Intent createIntent(Context packageContext, String username,
                                      MessageType reason)
    {
        // The reason travels as its ordinal, so onCreate must decode it against the same
        // MessageType constant order. No original-post extras are added, so setupConvo later reads
        // ogType as Text and ogMessage as null and no quote is sent.
        Intent intent = new Intent(packageContext,
                ConvoViewSocialActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("title",
                anonymousLabelFor(reason));
        intent.putExtra("creationReason", reason.ordinal());
        // CLEAR_TOP finishes the activities above an existing instance of this screen in the task,
        // so repeated opens don't pile up copies.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Create original intent to show Socialize conversation
     *
     * @param packageContext Current application context
     * @param username Unique identifier
     * @param reason Socialize type
     * @param ogType Original message type
     * @param ogMessage Original message content
     * @param ogMediaId ID of media to adopt
     * @return Intent to display view
     */
    public static Intent createOgIntent(Context packageContext, String username,
                                      MessageType reason, int ogType,
                                      String ogMessage, String ogMediaId)
    {
        // Adds the same extras as createIntent plus the original post. setupConvo reads OGType,
        // OGMessage and OGMediaID only while creating a new Pulse, Tips or Ponder conversation, so
        // they are ignored for Nearby or for a conversation already in the store.
        Intent intent = new Intent(packageContext,
                ConvoViewSocialActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("title",
                anonymousLabelFor(reason));
        intent.putExtra("creationReason", reason.ordinal());
        intent.putExtra("OGType", ogType);
        intent.putExtra("OGMessage", ogMessage);
        intent.putExtra("OGMediaID", ogMediaId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    /**
     * Sends a quote of the post that opened the conversation ahead of the user's first outgoing
     * message. It reuses the original picture or audio when the matching cache returns it and
     * falls back to text otherwise. With the reason rendered by toString() as R and the post "hi",
     * the text is: In reference to R post: "hi". Nearby and ReplyExisting never quote.
     */
    private void sendReferenceMessage()
    {
        if (ogMessage != null && ogMessage.length() > 0
                && (creationReason == MessageType.PulseMessage
                || creationReason == MessageType.TipsMessage
                || creationReason == MessageType.PonderMessage))
        {
            String filler = String.format(
                    "In reference to %s post: \"%s\"", creationReason.toString(), ogMessage);
            // The field is cleared before any send because sendImage and sendAudio call this
            // method again before their own work. With ogMessage already null, that nested call
            // fails the guard instead of quoting twice.
            ogMessage = null; //send the reference only once

            // ogType holds an ordinal, so it is compared with ordinals; any kind other than Text,
            // Image or Audio falls through to a text-only quote.
            if (ogType == MessageKind.Text.ordinal())
            {
                sendTextMessage(filler, 0);
            }
            else if (ogType == MessageKind.Image.ordinal())
            {
                // Each source keeps its media in its own cache, so the lookup follows
                // creationReason; if no bitmap is found, only the quote text is sent.
                Bitmap picture = null;
                if (creationReason == MessageType.PulseMessage)
                    picture = PulseCache.getInstance().loadBitmap(ogMediaId);
                else if (creationReason == MessageType.TipsMessage)
                    picture = DataStore.getInstance().loadBitmap(ogMediaId);
                else if (creationReason == MessageType.PonderMessage)
                    picture = PonderCache.getInstance().loadBitmap(ogMediaId);

                if (picture != null)
                {
                    sendImage(picture, filler);
                }
                else
                {
                    sendTextMessage(filler, 0);
                }
            }
            else if (ogType == MessageKind.Audio.ordinal())
            {
                // Audio comes back as a MediaMessage from the same per-source caches. Its bytes
                // and kind feed sendAudio with the quote as the message, and a cache miss falls
                // back to text.
                MediaMessage m = null;
                if (creationReason == MessageType.PulseMessage)
                    m = PulseCache.getInstance().getFile(ogMediaId);
                else if (creationReason == MessageType.TipsMessage)
                    m = DataStore.getInstance().getFile(ogMediaId);
                else if (creationReason == MessageType.PonderMessage)
                    m = PonderCache.getInstance().getFile(ogMediaId);

                if (m != null)
                {
                    sendAudio(m.getBytes(), m.kind, filler);
                }
                else
                {
                    sendTextMessage(filler, 0);
                }
            }
            else
            {
                sendTextMessage(filler, 0);
            }

            // Resetting the kind and media id leaves nothing stale behind, and with ogMessage now
            // null the guard keeps every later send from quoting again.
            ogType = MessageKind.Text.ordinal();
            ogMediaId = null;
        }
    }

    /**
     * Initiate conversation for the given Socialize type
     *
     * @param reason Socialize type
     */
    private void setupConvo(MessageType reason)
    {
        ConversationAdapter adapter;

        // Every handled reason first asks ConversationStore for a conversation with this user.
        // Only when none exists is a new one built with the matching ConversationType, state Read,
        // no topic and unrestricted gender and age, and an adapter attached to its message list.
        // ReplyExisting and any other reason match no case and leave convo as it was.
        switch(reason)
        {
            case NearbyAnonymousMessage:
                // try to find a matching conversation
                // if found: setup with that
                this.convo = ConversationStore.getInstance()
                        .getConversation(username);

                // Nearby conversations never carry an original post, so no original-post extras
                // are read in this branch.
                if (this.convo == null)
                {
                    this.convo = new Conversation(username,
                            ConversationType.Nearby,
                            ReadState.Read, AnswerState.NotApplicable,
                            TopicCategory.None, false,
                            GenderFilter.All, AgeRange.All, false);

                    adapter = new ConversationAdapter(this, convo.messages);
                    convoList.setAdapter(adapter);
                }
                break;
            case PulseMessage:
                // try to find a matching conversation
                // if found: setup with that
                this.convo = ConversationStore.getInstance()
                        .getConversation(username);

                if(this.convo == null)
                {
                    this.convo = new Conversation(username,
                            ConversationType.PulseConvo,
                           ReadState.Read, AnswerState.NotApplicable,
                           TopicCategory.None, false,
                           GenderFilter.All, AgeRange.All, false);

                    adapter = new ConversationAdapter(this, convo.messages);
                    convoList.setAdapter(adapter);

                    // Original-post extras are loaded only for a newly created conversation; when
                    // an existing one is reopened, ogMessage keeps its null default and no quote
                    // is sent.
                    ogType = getIntent().getIntExtra("OGType", MessageKind.Text.ordinal());
                    ogMessage = getIntent().getStringExtra("OGMessage");
                    ogMediaId = getIntent().getStringExtra("OGMediaID");
                }
                break;
            case TipsMessage:
                // try to find a matching conversation
                // if found: setup with that
                this.convo = ConversationStore.getInstance()
                        .getConversation(username);

                if(this.convo == null)
                {
                    this.convo = new Conversation(username,
                            ConversationType.TipsConvo, ReadState.Read,
                            AnswerState.NotApplicable, TopicCategory.None,
                            false, GenderFilter.All, AgeRange.All, false);

                    adapter = new ConversationAdapter(this, convo.messages);
                    convoList.setAdapter(adapter);

                    ogType = getIntent().getIntExtra("OGType", MessageKind.Text.ordinal());
                    ogMessage = getIntent().getStringExtra("OGMessage");
                    ogMediaId = getIntent().getStringExtra("OGMediaID");
                }
                break;
            case PonderMessage:
                // try to find a matching conversation
                // if found: setup with that
                this.convo = ConversationStore.getInstance()
                        .getConversation(username);

                if(this.convo == null)
                {
                    this.convo = new Conversation(username,
                            ConversationType.PonderConvo, ReadState.Read,
                            AnswerState.NotApplicable, TopicCategory.None,
                            false, GenderFilter.All, AgeRange.All, false);

                    adapter = new ConversationAdapter(this, convo.messages);
                    convoList.setAdapter(adapter);

                    ogType = getIntent().getIntExtra("OGType", MessageKind.Text.ordinal());
                    ogMessage = getIntent().getStringExtra("OGMessage");
                    ogMediaId = getIntent().getStringExtra("OGMediaID");
                }
                break;
        }
    }

    @Override
    public void sendImage(Bitmap bitmap, String message)
    {
        // A null bitmap is dropped before anything else happens, including the reference quote.
        if(bitmap == null) return;

        // check for reference to old Socialize content
        sendReferenceMessage();

        // notify the user
        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out,
                UserPrefs.getInstance().cache.isEnableSound());
        UiUtils.hideKeyboard( this );

        // construct known name
        long now = ChatText.nowMillis();
        // The file name joins the current user id, the image type marker character and the send
        // time in milliseconds, with no separator. The locally stored text is that name, '@' and
        // the caption, so a caption "hi" gives userId, marker and time followed by @hi.
        String filename = String.format("%s%c%s",
                ContactCache.getInstance().getCurrentUserId(),
                MediaCache2.getTypeMarker(MessageKind.Image),
                now);
        String text = String.format("%s@%s", filename, message);
        // put a message on-screen while it's processing
        ChatMessage m = new ChatMessage(
                username,
                text,
                now,
                Perspective.Self,
                "Sending", MessageKind.Image);

        // The peer is stored as a stranger contact under this screen's title, such as Pulse
        // (Anonymous) for a Pulse chat.
        UserProfile up = new UserProfile(
                getTitle().toString(),
                username,
                UserRelation.Stranger);

        ContactCache.getInstance().addContact(up);
        // attach the image to a message and save it in the conversation store
        ConversationStore.getInstance().addImageMessage(m, this.convo, bitmap, true);

        // Unlike sendMessage, which reads the size before anything is added, this is read after
        // addImageMessage has stored the message, hence the minus one.
        int idx = this.convo.messages.size() - 1; //position of the new message in the local list

        // create the server call
        SendPhotoTask task = new SendPhotoTask(bitmap, filename, username,
                message, idx, this.convo.category, TopicCategory.General,
                GenderFilter.All, AgeRange.All, false);

        // Only failures surface, as a long toast; success needs no action because the message was
        // already stored before the upload started.
        task.setListener(new SendPhotoTask.SendPhotoListener() {
            @Override
            public void onError(String msg)
            {
                UiUtils.showToast(getApplicationContext(),
                        msg, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone()
            {
                //NO-OP
            }
        });

        // send it up to the server
        task.send();
    }

    //send socialize message
    @Override
    protected boolean sendMessage(String text)
    {
        // An empty entry becomes a single space so a message still goes out; any other text is
        // passed through ChatText.padSpecialText first.
        if(text.isEmpty()) text = " ";
        else text = ChatText.padSpecialText(text);

        //Deal with reference
        sendReferenceMessage();

        // Read after sendReferenceMessage, so a quote it just stored is already counted. With 3
        // messages and a quote stored first, the user's text gets index 4.
        int idx = this.convo.messages.size(); //position of the new message in the local list
        sendTextMessage(text, idx);
        // Always reports the message as handled; send failures show up later as toasts.
        return true;
    }

    /**
     * Shared by sendMessage and sendReferenceMessage: it plays the outgoing sound, registers the
     * peer, stores the message and starts SendMessageTask with idx passed through unchanged.
     * Unlike the image and audio paths, it neither hides the keyboard nor calls
     * sendReferenceMessage, which keeps the quote from recursing through it.
     */
    public void sendTextMessage(String text, int idx)
    {
        SoundPlayer.getInstance().playSound(this,
                NotificationSound.msg_out, UserPrefs.getInstance().cache.isEnableSound());

        // This ChatMessage constructor takes no timestamp, while the image and audio paths pass
        // the shared send time.
        ChatMessage m = new ChatMessage(
                username,
                text,
                Perspective.Self,
                "Sending", MessageKind.Text);

        UserProfile up = new UserProfile(
                getTitle().toString(),
                username,
                UserRelation.Stranger);

        ContactCache.getInstance().addContact(up);

        // keep the sent message in the conversation store
        ConversationStore.getInstance().addMessage(m, this.convo);

        SendMessageTask task = new SendMessageTask(username, text, idx);
        task.setCallback(new SendMessageTask.SendMessageListener() {
            @Override
            public void onError(String msg)
            {
                UiUtils.showToast(getApplicationContext(),
                        msg, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone()
            {
                //NO-op
            }
          });
        task.send();
    }

    /**
     * Set up a view to interact with Socialize content
     *
     * @param bundle Data passed to this context
     * @see ConvoViewSocialActivity#setupConvo
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        // layoutResId is assigned before super.onCreate runs, so the value is in place during the
        // base setup.
        layoutResId = R.layout.activity_convo_social;
        super.onCreate(bundle);
        setTitle(getIntent().getStringExtra("title"));
        // A missing extra gives ordinal 0, the first MessageType constant; an ordinal outside the
        // range throws ArrayIndexOutOfBoundsException.
        creationReason = MessageType.values()[getIntent().getIntExtra("creationReason",
                0)];

        // Runs after super.onCreate and after creationReason is set, because setupConvo attaches
        // adapters to convoList and branches on the decoded reason.
        setupConvo(creationReason);
        focusInputAfterDelay(800);
    }

    /**
     * Set context based menu as an option for this view
     *
     * @param menu View menu
     * @return If creation was successful
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The first match wins, testing either the launch reason or the stored conversation type,
        // in the order Nearby, Pulse, Tips, Ponder. When nothing matches, no menu is inflated here
        // and only super.onCreateOptionsMenu runs.
        if(creationReason == MessageType.NearbyAnonymousMessage
                || this.convo.type == ConversationType.Nearby)
        {
            getMenuInflater().inflate(R.menu.menu_convo_nearby, menu);
        }
        else if(creationReason == MessageType.PulseMessage
                || this.convo.type == ConversationType.PulseConvo)
        {
            getMenuInflater().inflate(R.menu.menu_convo_pulse, menu);
        }
        else if(creationReason == MessageType.TipsMessage
                || this.convo.type == ConversationType.TipsConvo)
        {
            getMenuInflater().inflate(R.menu.menu_convo_tip, menu);
        }
        else if(creationReason == MessageType.PonderMessage
                || this.convo.type == ConversationType.PonderConvo)
        {
            getMenuInflater().inflate(R.menu.menu_convo_ponder, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Display options based on context
     *
     * @param item Selected option item
     * @return If the selected item was processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch(id)
        {
            // The overflow item opens MoreMenuPopup with this activity as its ActionListener; the
            // popup's last button, labelled by R.string.menuend, comes back through onLast.
            case R.id.menu_more:
                LayoutInflater inflater = getLayoutInflater();
                View moreMenu = inflater.inflate(co.ralvovel.ralvovel.R.layout.dialog_convo_more, null, false);

                MoreMenuPopup popup = new MoreMenuPopup(moreMenu, favoriteMenuTitle(),
                        co.ralvovel.ralvovel.R.string.menuend, ConvoViewSocialActivity.this);

                View anchor = findViewById(co.ralvovel.ralvovel.R.id.menu_more);
                // Anchored to the menu item's own view with no offset and end-and-bottom gravity.
                popup.showAsDropDown(anchor, 0, 0, Gravity.END | Gravity.BOTTOM);
                // Returning true keeps this item from reaching super.onOptionsItemSelected.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set item as having been read
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        // Only an unread conversation triggers these updates, so resuming a conversation that is
        // already read leaves the badge and ListenerHub untouched.
        if(this.convo.status == ReadState.Unread)
        {
            ConversationStore.getInstance().setReadState(username, ReadState.Read);

            // clear the Socialize badge
            UserPrefs.getInstance().setBadgingSocialize(false);
            ListenerHub.channelReply(ActionType.Socialize, false);
        }
    }

   /**
    * Called by MoreMenuPopup when its last button is tapped; in socialize chats that button
    * reports the conversation.
    */
   @Override
    public void onLast()
    {
        reportConversation();
    }

    @Override
    protected void sendAudio(byte[] audioData, int mediaType, String message)
    {
        // Null or empty audio returns before sendReferenceMessage, so no quote goes out without
        // the audio either.
        if(audioData == null || audioData.length == 0) return;

        // check for reference to old Socialize content
        sendReferenceMessage();

        // we have at least one bit of audio data in hand
        SoundPlayer.getInstance().playSound(this, NotificationSound.msg_out,
                UserPrefs.getInstance().cache.isEnableSound());
        UiUtils.hideKeyboard( this );

        // construct known name
        long now = ChatText.nowMillis();
        // Named like images, but with the audio type marker, and the stored text again appends '@'
        // and the message.
        String filename = String.format("%s%c%s",
                ContactCache.getInstance().getCurrentUserId(),
                MediaCache2.getTypeMarker(MessageKind.Audio),
                now);
        String text = String.format("%s@%s", filename, message);
        // put a message on-screen while it's processing
        MediaMessage m = new MediaMessage(filename, audioData, username, now, mediaType);
        ChatMessage cmDummy = new ChatMessage(
                username,
                text,
                now,
                Perspective.Self,
                "Sending", MessageKind.Audio);

        UserProfile up = new UserProfile(
                getTitle().toString(),
                username,
                UserRelation.Stranger);

        ContactCache.getInstance().addContact(up);
        // attach the audio to a message and save it in the conversation store
        ConversationStore.getInstance().addAudioMessage(cmDummy, this.convo, m);

        // Taken after addAudioMessage has stored the message, hence the minus one, as in
        // sendImage.
        int idx = this.convo.messages.size() - 1; //position of the new message in the local list

        // create the server call
        SendAudioMessage task = new SendAudioMessage(m, username, message,
                idx, this.convo.category, TopicCategory.General, GenderFilter.All,
                AgeRange.All, false);

        // The callback is registered through setListener2; only errors produce a toast.
        task.setListener2(new SendAudioMessage.SendAudioCallback() {
            @Override
            public void onError(String errMsg)
            {
                UiUtils.showToast(getApplicationContext(),
                        errMsg, Toast.LENGTH_LONG);
            }

            @Override
            public void onDone()
            {
                //NO-OP
            }
        });

        // send it up to the server
        task.send();
    }

    @Override
    public void onItemClick(int position, String name)
    {
        // Positions outside the message list stop here instead of reaching the base handler; with
        // 5 messages, only 0 to 4 pass.
        if(position >= this.convo.messages.size() || position < 0)
            return;
        super.onItemClick(position, name);
    }

    @Override
    protected boolean canAttach()
    {
        // Attachments and audio are always allowed in socialize chats.
        return true;
    }

    @Override
    protected boolean hasAudioEnabled()
    {
        return true;
    }
}
