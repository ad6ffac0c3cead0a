/*
 * Checks the gallery screen against posts placed straight into MediaCache, with no backend. Tiles
 * are built and bound by hand through the adapter, and the current user set in ContactCache
 * decides whether the add button shows. The second case shows a link dialog on the screen,
 * recreates the activity, and reads back the dialog that the fragment manager restores.
 */
package co.ralvovel.ralvovel.ui.profile.featured.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;

import app.cache.ContactCache;
import app.cache.MediaCache;
import app.data.Poll;
import app.model.MessageKind;
import co.ralvovel.ralvovel.R;

// A gallery shows the user's cached posts as tiles; only the owner gets the add button.
@RunWith(RobolectricTestRunner.class)
public class ProfileGalleryActivityTest {

    /**
     * Builds the activity from newIntent and sets an AppCompat theme before setup runs create and
     * resume, then returns the live instance. The test fills the caches and sets the current user
     * before each call.
     */
    private ProfileGalleryActivity open(String username) {
        Intent intent = ProfileGalleryActivity.newIntent(RuntimeEnvironment.getApplication(), username);
        ActivityController<ProfileGalleryActivity> controller = Robolectric.buildActivity(ProfileGalleryActivity.class, intent);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    /**
     * Creates a holder and binds it at the given position directly, so a tile can be read without
     * the list laying out its children.
     */
    private View tile(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void theOwnerSeesTheAddButtonAndEachTileShowsItsReactionsAndPin() {
        HashMap<Integer, Integer> reactions = new HashMap<>();
        reactions.put(10, 2);
        reactions.put(40, 1);
        ArrayList<Poll> posts = new ArrayList<>();
        // as UserGalleryPosts builds them: pid, owner, kind, text, time, likes, pin, reactions
        posts.add(new Poll("sam~1", "sam", MessageKind.Text, "older", 1000L, 0, 1, reactions));
        // This audio post has no reactions, pin 0, and a later time (2000 against 1000), so the
        // test expects it at position 0.
        posts.add(new Poll("sam~2", "sam", MessageKind.Audio, "clip@", 2000L, 0, 0, new HashMap<>()));
        MediaCache.getInstance().putItems("sam", posts);

        ContactCache.getInstance().setCurrentUserId("sam");
        ProfileGalleryActivity own = open("sam");
        assertEquals(View.VISIBLE, own.findViewById(R.id.newGallery).getVisibility());
        RecyclerView list = own.findViewById(R.id.galleryList);
        assertEquals(2, list.getAdapter().getItemCount());

        View newest = tile(list, 0); // newest first
        assertEquals(View.VISIBLE, newest.findViewById(R.id.audioType).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.pin).getVisibility());
        assertEquals(View.GONE, newest.findViewById(R.id.react).getVisibility());
        View pinned = tile(list, 1);
        assertEquals(View.VISIBLE, pinned.findViewById(R.id.pin).getVisibility());
        // The label reads 3, the two reaction counts 2 and 1 added together.
        assertEquals("3", ((TextView) pinned.findViewById(R.id.react)).getText().toString());

        ContactCache.getInstance().setCurrentUserId("viewer");
        assertEquals(View.GONE, open("sam").findViewById(R.id.newGallery).getVisibility());
    }

    @Test
    public void anOpenLinkDialogKeepsItsNetworkWhenTheScreenIsRecreated() {
        ActivityController<ProfileGalleryActivity> controller = Robolectric.buildActivity(ProfileGalleryActivity.class,
                ProfileGalleryActivity.newIntent(RuntimeEnvironment.getApplication(), "sam"));
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // After recreate the fragment manager restores this dialog under the tag "link". The
        // restored dialog must still show the prefix for the network it was built with, 1. Its
        // listener must also be the new activity that controller.get() now returns.
        new LinkInputDialog(1).show(controller.setup().get().getSupportFragmentManager(), "link");
        controller.recreate(); // a rotation
        LinkInputDialog dialog = (LinkInputDialog) controller.get().getSupportFragmentManager().findFragmentByTag("link");
        assertEquals("https://instagram.com/", ((TextView) dialog.getDialog().findViewById(R.id.link_detail)).getText().toString());
        assertSame(controller.get(), dialog.listener);
    }
}
