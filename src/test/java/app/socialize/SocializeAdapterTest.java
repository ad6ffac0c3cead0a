/*
 * Registers conversations in the shared ConversationStore and reads them back through
 * SocializeAdapter, checking the order and content of the rows it builds under each FeedFilter.
 * Rows are newest first; Favorites keeps only starred conversations and shows the favorite mark; a
 * recycled row gets a fresh name.
 */
package app.socialize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.cache.ContactCache;
import app.cache.ConversationStore;
import app.data.ChatMessage;
import app.data.Conversation;
import app.data.UserProfile;
import app.model.ConversationType;
import app.model.FeedFilter;
import app.model.UserRelation;
import co.ralvovel.ralvovel.R;

// The Socialize feed lists the social conversations newest first; Favorites keeps the starred ones.
@RunWith(RobolectricTestRunner.class)
public class SocializeAdapterTest {

    /**
     * Builds a conversation whose only message carries the given time, which sets its place in the
     * newest-first order, and registers it in the store the adapter reads.
     */
    private Conversation convo(String key, ConversationType type, long time, boolean starred) {
        Conversation c = new Conversation(key, type);
        ChatMessage last = new ChatMessage();
        last.time = time;
        last.text = "hi";
        c.messages.add(last);
        c.deleted = starred;
        ConversationStore.getInstance().register(c);
        return c;
    }

    private String name(SocializeAdapter adapter, AppCompatActivity activity, int position) {
        // Passing no convertView inflates a fresh row on each call.
        View row = adapter.getView(position, null, new FrameLayout(activity));
        return ((TextView) row.findViewById(R.id.Name)).getText().toString();
    }

    @Test
    public void theFeedIsNewestFirstAndFavoritesKeepOnlyStarredConversations() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // far-future times keep these two at the top of a store other tests may have filled
        Conversation pulse = convo("socialize-pulse$p1", ConversationType.PulseConvo, 4_000_000_000_000L, true);
        Conversation tips = convo("socialize-tips+t1", ConversationType.TipsConvo, 5_000_000_000_000L, false);

        SocializeAdapter adapter = new SocializeAdapter(activity, FeedFilter.Pulse);
        // Tips is newer yet not first, so the Pulse filter leaves it out and the Pulse
        // conversation leads.
        assertEquals(pulse, adapter.getItem(0));
        adapter.setFilter(FeedFilter.All);
        // Tips, the newer by 1e12 ms, comes first; both keys show their type name followed by
        // (Anonymous).
        assertEquals("Tips (Anonymous)", name(adapter, activity, 0));
        assertEquals("Pulse (Anonymous)", name(adapter, activity, 1));

        adapter.setFilter(FeedFilter.Favorites);
        // The unstarred Tips conversation appears in no row.
        for (int i = 0; i < adapter.getCount(); i++)
            assertNotEquals(tips, adapter.getItem(i));
        assertEquals(pulse, adapter.getItem(0));
        View row = adapter.getView(0, null, new FrameLayout(activity));
        assertEquals("Pulse (Anonymous)", ((TextView) row.findViewById(R.id.Name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.favorite).getVisibility());
    }

    @Test
    public void aReusedRowDoesNotKeepTheNameOfTheRowBefore() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ContactCache.getInstance().addContact(new UserProfile("Bobby", "socialize-bob", UserRelation.AcceptedFriend));
        convo("socialize-bob", ConversationType.Friend, 3_000_000_000_000L, false);
        convo("socialize-carol", ConversationType.Friend, 3_500_000_000_000L, false); // not a known contact

        SocializeAdapter adapter = new SocializeAdapter(activity, FeedFilter.Friends);
        // Carol's later time puts her at position 0, so Bob is at position 1.
        View row = adapter.getView(1, null, new FrameLayout(activity));
        assertEquals("Bobby", ((TextView) row.findViewById(R.id.Name)).getText().toString());
        // Position 0 reuses Bob's row as convertView; Carol is not a known contact, so the name
        // must be cleared to empty rather than left as Bobby.
        row = adapter.getView(0, row, new FrameLayout(activity));
        assertEquals("", ((TextView) row.findViewById(R.id.Name)).getText().toString());
    }
}
