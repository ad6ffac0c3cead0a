/*
 * Opens ProfileActivity for a friend seeded in ContactCache, as seen by the user "viewer", and
 * checks the fields shown and the achievements grid. The grid's rows come from the set bits of the
 * achievements mask. openAsViewer sets the current user and adds the contact before building the
 * activity. It applies an AppCompat theme before setup, because a theme set after onCreate would
 * not apply to the inflated views.
 */
package co.ralvovel.ralvovel.ui.profile;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cache.ContactCache;
import app.data.UserProfile;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.UserRelation;
import co.ralvovel.ralvovel.R;

// A friend's profile shows the cached details and the achievements picked by the bitmask.
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Reads a TextView's text by id from the given activity.
     */
    private String text(ProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the profile of a friend in the contacts, as another user ("viewer") sees it. */
    private static ProfileActivity openAsViewer(UserProfile friend) {
        ContactCache.getInstance().setCurrentUserId("viewer");
        ContactCache.getInstance().addContact(friend);
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), ProfileActivity.ProfileMode.MsgDelete, friend.username));
        // get() creates the activity without running onCreate, so the theme is in place before
        // setup inflates the layout.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        return controller.setup().get();
    }

    @Test
    public void aFriendsProfileShowsItsDetailsAndTheAchievementsOfItsMask() {
        UserProfile kim = new UserProfile("Kim", "kimberly", UserRelation.AcceptedFriend);
        kim.point = 420;
        kim.genderFilter = GenderFilter.Female;
        kim.ageFilter = AgeRange.In20s;
        kim.aboutMe = "Loves hiking";
        // 0b101 sets bits 0 and 2, so the grid should hold two achievements, with entry 0 ("First
        // Answer") first.
        kim.achievements = 0b101; // entries 0 and 2 of Achievements.json
        ProfileActivity activity = openAsViewer(kim);

        assertEquals("Kim", text(activity, R.id.textViewName));
        assertEquals("420", text(activity, R.id.textViewPoints));
        assertEquals(activity.getString(R.string.female), text(activity, R.id.gender));
        assertEquals(activity.getString(R.string.in20s), text(activity, R.id.agegroup));
        assertEquals("Loves hiking", text(activity, R.id.aboutme));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.achievementLayout).getVisibility());

        RecyclerView grid = activity.findViewById(R.id.gridAchievement);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Creating and binding position 0 by hand reads the first row without waiting for a layout
        // pass.
        RecyclerView.ViewHolder first = grid.getAdapter().onCreateViewHolder(grid, 0);
        grid.getAdapter().onBindViewHolder(first, 0);
        assertEquals("First Answer", ((TextView) first.itemView.findViewById(R.id.itemName)).getText().toString());
    }

    @Test
    public void aMaskBitBeyondTheListedAchievementsIsSkipped() {
        UserProfile lee = new UserProfile("Lee", "leeroy", UserRelation.AcceptedFriend);
        // (1L << 8) | 1 = 257, which sets bits 0 and 8. Only bits 0 to 7 have entries among the 8
        // listed, so bit 8 is skipped and one row remains.
        lee.achievements = (1L << 8) | 1; // entry 0, and one newer than the 8 in Achievements.json
        ProfileActivity activity = openAsViewer(lee);

        assertEquals("Lee", text(activity, R.id.textViewName));
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.gridAchievement)).getAdapter().getItemCount());
    }
}
