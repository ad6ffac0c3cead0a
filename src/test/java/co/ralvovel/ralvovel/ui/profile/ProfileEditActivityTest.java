package co.ralvovel.ralvovel.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.addisonelliott.segmentedbutton.SegmentedButtonGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.data.UserProfile;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.UserRelation;
import app.settings.UserPrefs;
import co.ralvovel.ralvovel.R;

// Gender and age stay locked for two days after the profile was last changed.
@RunWith(RobolectricTestRunner.class)
public class ProfileEditActivityTest {

    @Test
    public void aGenderChangeWithinTwoDaysIsRefusedAndTheControlsAreReset() {
        UserProfile me = new UserProfile("Me", "editor", UserRelation.Stranger);
        me.genderFilter = GenderFilter.Male;
        me.ageFilter = AgeRange.In20s;
        me.friendFilter = Region2.Europe;
        me.aboutMe = "hello";
        ContactCache.getInstance().addContact(me);
        ContactCache.getInstance().setCurrentUserId("editor");
        UserPrefs.getInstance().setProfileChangedTime(ChatText.nowMillis() - 1000 * 60 * 60);

        ActivityController<ProfileEditActivity> controller = Robolectric.buildActivity(ProfileEditActivity.class);
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
        ProfileEditActivity activity = controller.setup().get();
        SegmentedButtonGroup gender = activity.findViewById(R.id.genderGroup);
        SegmentedButtonGroup age = activity.findViewById(R.id.ageGroup);
        assertEquals(0, gender.getPosition());
        assertEquals(1, age.getPosition());

        gender.getChildAt(1).performClick(); // Female
        shadowOf(activity).clickMenuItem(R.id.menu_profile_save);
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.genderagetoomuch), ShadowToast.getTextOfLatestToast());
        assertEquals(0, gender.getPosition());
        assertFalse(activity.isFinishing());
        assertEquals(GenderFilter.Male, ContactCache.getInstance().getCurrentContact().genderFilter);
    }
}
