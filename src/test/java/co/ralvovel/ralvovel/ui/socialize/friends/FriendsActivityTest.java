/*
 * Fills the contact cache with three accepted friends and one incoming request. It then opens
 * FriendsActivity and checks the order of rows in its friendsList. Rows are built by calling the
 * adapter's create and bind methods directly, so any position can be read without layout or
 * scrolling. The expected order is a Pending header with its entry, then one header per initial
 * with the names under it. Lowercase amy shares the A section with Adam.
 */
package co.ralvovel.ralvovel.ui.socialize.friends;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import app.cache.ContactCache;
import app.data.UserProfile;
import app.model.UserRelation;
import co.ralvovel.ralvovel.R;

// The friends list shows the pending requests first, then one section per initial letter.
@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    /**
     * Creates a holder for the row's view type, binds the position into it and returns the text of
     * the view with the given id. The id must exist in that row's layout, or findViewById returns
     * null and the getText call fails.
     */
    private String rowText(RecyclerView list, int position, int id) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void pendingRequestsComeFirstAndFriendsAreGroupedByInitial() {
        ContactCache cache = ContactCache.getInstance();
        // Both loops iterate a copy of the ids, so the removals cannot disturb the iteration. Only
        // the four contacts added below then remain.
        for (String id : new ArrayList<>(cache.getFriends())) cache.removeContact(id);
        for (String id : new ArrayList<>(cache.getPendingIds())) cache.removeContact(id);
        cache.addContact(new UserProfile("Zoe", "zoe", UserRelation.AcceptedFriend));
        // Lowercase amy must still be grouped under A, listed after Adam.
        cache.addContact(new UserProfile("amy", "amy", UserRelation.AcceptedFriend));
        cache.addContact(new UserProfile("Adam", "adam", UserRelation.AcceptedFriend));
        cache.addContact(new UserProfile("Pat", "pat", UserRelation.PendingFriendIn));

        ActivityController<FriendsActivity> controller = Robolectric.buildActivity(FriendsActivity.class);
        // The theme is set before setup so the AppCompat-based views can inflate.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        RecyclerView list = controller.setup().get().findViewById(R.id.friendsList);

        // Pending + Pat, A + Adam + amy, Z + Zoe
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Pending", rowText(list, 0, R.id.initial));
        // The pending row's name sits in a different view id from the friend rows.
        assertEquals("Pat", rowText(list, 1, R.id.NamePending));
        assertEquals("A", rowText(list, 2, R.id.initial));
        assertEquals("Adam", rowText(list, 3, R.id.Name));
        assertEquals("amy", rowText(list, 4, R.id.Name));
        assertEquals("Z", rowText(list, 5, R.id.initial));
        assertEquals("Zoe", rowText(list, 6, R.id.Name));
    }
}
