/*
 * Lists the images and audio messages cached for one conversation thread, switching between them
 * with a two-segment toolbar control. onCreate reads the thread id from the launch intent, looks
 * the conversation up and, when it exists, sets up one grid whose adapter starts empty; loadMedia
 * then fills it with images. Each kind is collected once from its cache, BitmapCache for images
 * and SoundPlayer for audio, sorted in descending order of the key text after its type marker, and
 * kept in a field so later segment switches reuse the same list. When the conversation is missing,
 * a toast is shown, the grid is never set up and loadMedia returns at once.
 */
package co.ralvovel.ralvovel.ui.conversation.viewmedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.cache.BitmapCache;
import app.cache.ConversationStore;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.SoundPlayer;
import app.cache.UiUtils;
import app.data.Conversation;
import app.data.MediaMessage;
import app.model.MessageKind;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;
import com.google.android.flexbox.FlexboxLayoutManager;

import media.MediaAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class ConvoViewMediaActivity extends RalvoVelBaseActivity {
    private enum MediaKind {
        Images,
        Audios
    }
    private RecyclerView mediaList;
    /**
     * Null when the store has no conversation for threadId; loadMedia checks this before touching
     * mediaList, which is set only when this is non-null.
     */
    private Conversation mediaConversation;
    /**
     * Both lists stay null until their kind is first shown and are never rebuilt, so media cached
     * after that first load does not appear until the activity is created again.
     */
    private ArrayList<Pair<String, Object>> imageItems;
    private ArrayList<Pair<String, Object>> audioItems;
    private String threadId;

    private void onNavigationClicked(View v) {
        finish();
    }

    /**
     * Position 0 shows images and 1 shows audio; any other position is ignored.
     */
    private void onSegmentChanged(int position) {
        switch (position) {
            case 0:
                loadMedia(MediaKind.Images);
                break;
            case 1:
                loadMedia(MediaKind.Audios);
                break;
        }
    }

    // Newest first: compares the part of the key after the type marker, in reverse order
    private static int compareImages(Pair pair1, Pair pair2) {
        // Adding "" turns the marker into a string, and Pattern.quote makes split treat it
        // literally; element 1 is the text after the first marker, so a key with no marker has no
        // element 1 and the sort throws. pair2 is compared to pair1 to reverse the order: suffixes
        // "200" and "150" put "200" first, and because the comparison is on text, "90" sorts
        // before "100".
        String postfix=MediaCache2.getTypeMarker(MessageKind.Image)+"";
        int x=((String)pair2.first).split(Pattern.quote(postfix))[1].compareTo(((String)pair1.first).split(Pattern.quote(postfix))[1]);
        return x;
    }

    /**
     * Same descending suffix order as compareImages, split on the audio marker instead.
     */
    private static int compareAudios(Pair pair1, Pair pair2) {
        String postFix=MediaCache2.getTypeMarker(MessageKind.Audio)+"";

        int x=((String)pair2.first).split(Pattern.quote(postFix))[1].compareTo(((String)pair1.first).split(Pattern.quote(postFix))[1]);

        return x;
    }

    public static Intent createIntent(Context context, String threadId) {
        Intent intent = new Intent(context, ConvoViewMediaActivity.class);
        // The key "threadid" must match the one onCreate reads.
        intent.putExtra("threadid", threadId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_convo_viewmedia);

        threadId = getIntent().getStringExtra("threadid");

        mediaConversation = ConversationStore.getInstance().getConversation(threadId);

        // Runs before the null check so back navigation works even when nothing is found.
        setupToolbar();

        if (mediaConversation == null) {
            UiUtils.showToast(ConvoViewMediaActivity.this, "No Medias sent or received", Toast.LENGTH_SHORT);
            return;
        }

        FlexboxLayoutManager manager = new FlexboxLayoutManager(ConvoViewMediaActivity.this);
        manager.setFlexDirection(0);
        manager.setFlexWrap(1);
        manager.setJustifyContent(2);

        mediaList = (RecyclerView) findViewById(R.id.list);
        mediaList.setLayoutManager(manager);
        // A third of the screen width minus twice 2dp; on a 1080px screen at 3 pixels per dp this
        // is 1080 / 3 - 2 * 6 = 348, and the min with 200dp (600px) keeps 348.
        int maxMediaWidth = (UiUtils.getScreenWidth(ConvoViewMediaActivity.this) / 3) - (MediaCache2.dpToPx(getResources(), 2) * 2);
        mediaList.setAdapter(new MediaAdapter(new ArrayList<Pair<String, Object>>(), Math.min(maxMediaWidth, MediaCache2.dpToPx(getResources(), 200))));

        // Check if history has been loaded
        if (!mediaConversation.selected && mediaConversation.messages.size() >= 75) {
            // Runs only for a conversation not yet marked selected that holds at least 75
            // messages; the conversation is fetched from the store again after loading, and
            // marking it selected stops this branch from running again for it.
            ConversationStore.getInstance().loadHistory(mediaConversation);
            mediaConversation = ConversationStore.getInstance().getConversation(threadId);
            mediaConversation.selected = true;
            ListenerHub.roomAcknowledge();
        }

        loadMedia(MediaKind.Images);
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v->onNavigationClicked(v));

        SegmentedButtonGroup segOptions = (SegmentedButtonGroup) toolbar.findViewById(R.id.segMedia);
        segOptions.setOnPositionChangedListener(position -> onSegmentChanged(position));

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    private void loadMedia(MediaKind kind) {
        if (mediaConversation == null) return;
        ArrayList<Pair<String, Object>> items = null;
        if (kind == MediaKind.Images) {
            if (imageItems == null) {
                imageItems = new ArrayList<>();
                HashMap<String, HashMap<String, Bitmap>> conversations = BitmapCache.getInstance().getBitmaps();
                HashMap<String, Bitmap> bitmaps = conversations.get(threadId);
                if (bitmaps != null) {
                    for (String key : bitmaps.keySet()) {
                        Pair<String, Object> item = new Pair<>(key, bitmaps.get(key));
                        // Keys whose bitmap is null are left out.
                        if (item.second != null) imageItems.add(item);
                    }
                }
                imageItems.sort((pair1, pair2) -> compareImages(pair1, pair2));
            }
            items = imageItems;
        } else if (kind == MediaKind.Audios) {
            if (audioItems == null) {
                audioItems = new ArrayList<>();
                HashMap<String, HashMap<String, MediaMessage>> conversations = SoundPlayer.getInstance().getSounds();
                HashMap<String, MediaMessage> sounds = conversations.get(threadId);
                if (sounds != null) {
                    for (String key : sounds.keySet()) {
                        Pair<String, Object> item = new Pair<>(key, sounds.get(key));
                        // Audio entries are kept only when both the message and its data are
                        // non-null.
                        if (item.second != null && ((MediaMessage) item.second).data != null) audioItems.add(item);
                    }
                }
                audioItems.sort((pair1, pair2) -> compareAudios(pair1, pair2));
            }
            items = audioItems;
        }

        ((MediaAdapter) mediaList.getAdapter()).setItems(items);
        // The adapter still receives the empty list, so the grid is cleared before the toast
        // appears.
        if (items.size() == 0) {
            UiUtils.showToast(ConvoViewMediaActivity.this, "Empty", Toast.LENGTH_SHORT);
        }
    }

}
