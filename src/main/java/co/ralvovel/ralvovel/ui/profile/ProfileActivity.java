/*
 * Shows one user's profile screen, either the signed-in user's own or someone else's, built from
 * the UserProfile that the shared ContactCache holds under that username. onCreate reads the mode
 * and username from the intent and makes sure a cache entry exists. It then fills every section
 * through the update and bind helpers. For other users only, onStart runs a UserInfoTask until one
 * reply arrives and rebinds through bindUser. The isSelf flag decides what is editable, which
 * counters are shown and which options menu is inflated, while results from the edit, gallery and
 * personality screens call refreshProfile and menu actions send friend, unfriend and report
 * requests behind the inherited progressDialog.
 */
package co.ralvovel.ralvovel.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backup.ErrorLogger;
import app.cache.ContactCache;
import app.cache.DeviceInfo;
import app.cache.MediaCache2;
import app.cache.PersonalityTest;
import app.cache.UiUtils;
import app.data.ChannelInfo;
import app.data.UserProfile;
import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.ImageFormat;
import app.model.LogTag;
import app.model.MessageType;
import app.model.Region2;
import app.model.UserRelation;
import app.network.FriendRequest;
import app.network.ImageLoadRequest;
import app.network.ProfileBitmapTask;
import app.network.ReportUserTask;
import app.network.Unfriend;
import app.network.UserInfoTask;
import app.profile.AchievementAdapter;
import app.profile.ReportUserDialog;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.RalvoVelBaseActivity;
import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.ReportBaseDialog;
import co.ralvovel.ralvovel.ui.caption.ImagePreviewActivity;
import co.ralvovel.ralvovel.ui.conversation.ConvoViewFriendsActivity;
import co.ralvovel.ralvovel.ui.profile.admin.AdminFlagProfileDialog;
import co.ralvovel.ralvovel.ui.profile.admin.AdminProfileActivity;
import co.ralvovel.ralvovel.ui.profile.featured.gallery.ProfileGalleryActivity;
import co.ralvovel.ralvovel.ui.profile.featured.personality.ProfilePersonalityActivity;

import com.facebook.CallbackManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as the ReportCallback given to ReportUserDialog, so the reason the user picks
 * arrives in onReport.
 */
public class ProfileActivity extends RalvoVelBaseActivity implements ReportBaseDialog.ReportCallback {

    /**
     * Achievement definitions parsed from the Achievements.json asset, shared by every instance
     * because the field is static. It stays null until loadAchievements first runs, and list
     * position i matches bit i of a profile's achievements mask.
     */
    private static List<ChannelInfo> achievements = null;
    /**
     * Created by updateShare; onActivityResult hands it every request code other than 2, 3, 5 and
     * 6, and skips it while it is still null.
     */
    private CallbackManager callbackManager;
    /**
     * Taken from the profileUsername extra, or the current user's id when that extra is null or
     * empty; every cache lookup and network request on this screen uses it.
     */
    private String username;
    /**
     * True when username equals the current user's id; set in onCreate before any view is bound,
     * since nearly every helper branches on it.
     */
    private boolean isSelf;
    /**
     * Decoded from the menuFlate ordinal; only decides which options menu another user's profile
     * gets.
     */
    private ProfileMode profileMode;
    /**
     * The username field's text colors as inflated, captured in onCreate and reused for the
     * gallery count whenever it is not highlighted.
     */
    private ColorStateList defaultNameColors;
    /**
     * Set after the first UserInfoTask reply and carried across recreation through
     * onSaveInstanceState, so onStart does not fetch again once a reply has arrived.
     */
    private boolean fetchedUserInfo;
    /**
     * Mask last shown in the achievement grid; bindUser rebuilds the grid only when the profile's
     * mask differs from it.
     */
    private long lastAchievementsMask;
    /**
     * The crown's start margin as laid out in XML, read on the first updatePoints call and null
     * until then. Offsets are always added to this base, so repeated calls never stack on an
     * already shifted margin.
     */
    private Integer crownBaseMargin;

    /**
     * A null ageFilter is written back as AgeRange.All on the shared cached profile, so later
     * reads see All too. All shows N/A and the other ranges show localized strings.
     */
    private void updateAgeGroup(UserProfile userProfile) {
        TextView textViewAgeGroup = findViewById(R.id.agegroup);
        if(userProfile.ageFilter == null) { userProfile.ageFilter = AgeRange.All; }
        switch(userProfile.ageFilter) {
            case All: textViewAgeGroup.setText("N/A"); break;
            case Below20s: textViewAgeGroup.setText(getString(R.string.below20s)); break;
            case In20s: textViewAgeGroup.setText(getString(R.string.in20s)); break;
            case Above20s: textViewAgeGroup.setText(getString(R.string.above20s)); break;
        }
    }

    /**
     * Only the user's own basic-information card is clickable, and tapping it opens the editor
     * with request code 2. Location, gender, age group and about-me are filled after that.
     */
    private void bindBasicInformation(UserProfile userProfile) {
        CardView cardBasicInfo = findViewById(R.id.layoutBasicInformation);
        if(isSelf) {
            cardBasicInfo.setClickable(true);
            cardBasicInfo.setOnClickListener(createBasicInfoClickListener());
        } else {
            cardBasicInfo.setClickable(false);
        }

        updateLocation(userProfile);
        updateGender(userProfile);
        updateAgeGroup(userProfile);
        updateAboutMe(userProfile);
    }

    /**
     * Sets the gallery label, the gallery and personality tiles and their tap handlers from the
     * profile's privacy label, visibility and statusText.
     */
    private void bindGallery(UserProfile profile) {
        String galleryText = profile.privacyLabel();

        TextView textViewGalleryCount = findViewById(R.id.galleryCount);
        textViewGalleryCount.setText(galleryText);

        // Access is granted for a Public label, for one's own profile, for special users, or for a
        // Friends label when username is in the local friend list. For example, a Friends label on
        // a non-friend gives false, so the icon dims to 0.65 alpha and a tap only shows a toast.
        boolean canSeeGallery =
                (galleryText.equalsIgnoreCase("Public") ||
                        isSelf ||
                        ContactCache.isSpecialUser() ||
                        (!(galleryText.equalsIgnoreCase("Private")) && ContactCache.getInstance().getFriends().contains(username) && galleryText.equalsIgnoreCase("Friends")));

        // The lambda captures canSeeGallery at bind time; each later bindUser call replaces the
        // listener with a freshly computed value.
        findViewById(R.id.profile_gallery)
                .setOnClickListener(view -> onGalleryClick(canSeeGallery, view));
        ImageView img = findViewById(R.id.galleryIcon);
        img.setAlpha(canSeeGallery ? 1f : .65f);
        TextView textViewGalleryCount2 = findViewById(R.id.galleryCount);
        // The accent color marks a gallery the viewer may open on someone else's profile. One's
        // own profile and closed galleries keep the default username colors.
        textViewGalleryCount2.setTextColor((canSeeGallery && !isSelf) ?
                ContextCompat.getColorStateList(this, R.color.colorAccent) :
                defaultNameColors);

        TextView astroCount = findViewById(R.id.astroResult);
        astroCount.setText(profile.visibility.toString());

        // Any exception while building the label, including a null statusText failing on length(),
        // falls back to N/A. An empty statusText also shows N/A without parsing.
        try {
            String displayResult = profile.statusText.length() > 0 ? PersonalityTest.getPersonalityLabel(DeviceInfo.toJsonObject(profile.statusText)) : "N/A";
            // Shortens level labels, so a label containing "Level 3" shows "Lv.3".
            displayResult = displayResult.replace("Level ", "Lv.");

            TextView testCount = findViewById(R.id.testResult);
            testCount.setText(displayResult);
        } catch(Exception ex) {
            TextView testCount = findViewById(R.id.testResult);
            testCount.setText("N/A");
        }

        findViewById(R.id.profile_personality)
                .setOnClickListener(view -> onPersonalityClick(view));
    }

    /**
     * A null genderFilter is written back as All. All, and any value other than Female or Male,
     * shows N/A.
     */
    private void updateGender(UserProfile userProfile) {
        TextView textViewGender = findViewById(R.id.gender);
        if(userProfile.genderFilter == null) { userProfile.genderFilter = GenderFilter.All; }
        switch(userProfile.genderFilter) {
            case All: textViewGender.setText("N/A"); break;
            case Female: textViewGender.setText(getString(R.string.female)); break;
            case Male: textViewGender.setText(getString(R.string.male)); break;
            default: textViewGender.setText("N/A"); break;
        }
    }

    /**
     * The cached bitmap for the username only decides which branch runs; the drawable actually
     * shown is built from profile.image, rounded by MediaCache2.
     */
    private void loadProfileImage(UserProfile userProfile) {

        ImageView imageViewProfile = findViewById(R.id.imageViewProfile);

        Bitmap profileBitmap = ContactCache.getInstance().getBitmap(userProfile.username, false);

        if(profileBitmap != null) {
            imageViewProfile.setImageDrawable(
                    MediaCache2.toRoundedDrawable(
                            getResources(),
                            userProfile.image,
                            2f
                    )
            );
        } else {
            imageViewProfile.setImageResource(R.drawable.ic_default_profile_large);
            // Clearing image makes onImageClick treat the profile as having no picture: the editor
            // opens on one's own profile, and others get a toast.
            userProfile.image = null;
        }

        imageViewProfile.setOnClickListener(
                img -> onImageClick(userProfile, img));
    }

    /**
     * A null or NONE region shows N/A; any other region shows its toString text.
     */
    private void updateLocation(UserProfile userProfile) {
        TextView textViewLocation = findViewById(R.id.location);
        Region2 region = userProfile.friendFilter;
        if (region == null || region == Region2.NONE) {
            textViewLocation.setText("N/A");
        } else {
            textViewLocation.setText(userProfile.friendFilter.toString());
        }
    }

    /**
     * One's own profile shows the username row and counts friends from the local friend list.
     * Other profiles hide that row with INVISIBLE, which keeps its space, and show the friendCount
     * stored on the profile.
     */
    private void updateNameAndCounts(UserProfile userProfile) {
        TextView textViewProfileName = findViewById(R.id.textViewName);
        TextView textViewProfileUsername = findViewById(R.id.textViewUsername);
        TextView textViewProfileFriendCount = findViewById(R.id.textViewFriendcount);
        View textViewProfileUsernameField = findViewById(R.id.textViewUsernameField);


        textViewProfileName.setText(userProfile.displayName);

        if(isSelf) {
            textViewProfileUsernameField.setVisibility(View.VISIBLE);
            textViewProfileUsername.setText(username);
            textViewProfileFriendCount.setText(String.valueOf(ContactCache.getInstance().getFriends().size()));
        } else {
            textViewProfileUsernameField.setVisibility(View.INVISIBLE);
            textViewProfileFriendCount.setText(String.valueOf(userProfile.friendCount));
        }
    }

    /**
     * Shows the points and a crown icon picked by ContactCache from the points, then moves the
     * crown further from its start edge for larger numbers.
     */
    private void updatePoints(UserProfile userProfile) {

        TextView textViewProfilePoints = findViewById(R.id.textViewPoints);
        textViewProfilePoints.setText(String.valueOf(userProfile.point));

        ImageView crown = findViewById(R.id.crownImage);
        crown.setImageResource(ContactCache.crownIcon(userProfile.point));
        crown.setOnClickListener(createReputationClickListener());

        if(crownBaseMargin == null) {
            crownBaseMargin = ((ViewGroup.MarginLayoutParams) crown.getLayoutParams()).getMarginStart();
        }
        // Points from 10000 to 99998 add 5 dp to the base margin, and 100000 or more adds 15 dp.
        // For example, 12000 gives base + 5 dp and 150000 gives base + 15 dp, while 9999 or
        // exactly 99999 leaves the current margin untouched.
        if(userProfile.point > 9999 && userProfile.point < 99999) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) crown.getLayoutParams();
            params.setMarginStart(crownBaseMargin + MediaCache2.dpToPx(getResources(), 5));
            crown.requestLayout();
        } else if(userProfile.point > 99999) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) crown.getLayoutParams();
            params.setMarginStart(crownBaseMargin + MediaCache2.dpToPx(getResources(), 15));
            crown.requestLayout();
        }
    }

    private View.OnClickListener createReputationClickListener() {
        return view -> onReputationClick(view);
    }

    private View.OnClickListener createBasicInfoClickListener() {
        return view -> onBasicInfoClick(view);
    }

    /**
     * On one's own profile an empty or null about-me shows the tap-to-edit hint. Other profiles
     * get aboutMe exactly as stored, null included.
     */
    private void updateAboutMe(UserProfile userProfile) {
        TextView textViewAboutMe = findViewById(R.id.aboutme);
        if(isSelf) {
            if(userProfile.aboutMe == null || userProfile.aboutMe.isEmpty()) {
                textViewAboutMe.setText(getString(R.string.taptoedit));
            } else {
                textViewAboutMe.setText(userProfile.aboutMe);
            }
        } else {
            textViewAboutMe.setText(userProfile.aboutMe);
        }
    }

    /**
     * Builds a new CallbackManager on each call for onActivityResult to forward unrecognized
     * results to. The share button is shown and wired only on one's own profile.
     */
    private void updateShare(UserProfile userProfile) {
        callbackManager = CallbackManager.Factory.create();

        if(!isSelf) {
            findViewById(R.id.shareGeneric).setVisibility(View.GONE);
        } else {
            findViewById(R.id.shareGeneric).setVisibility(View.VISIBLE);
            findViewById(R.id.shareGeneric)
                    .setOnClickListener(view -> onShareClick(view));
        }
    }

    /**
     * Fills the reputation, helped-count, heart and membership tiles and wires the two info
     * dialogs that explain them.
     */
    private void updateStats(UserProfile userProfile) {
        String helpfulIndicator = "";
        if(isSelf) {
            // Own profile only: adds a frequency word from rank and a trend symbol from
            // usefulness. Rank above 100 gives Often, 6 to 100 gives Sometimes, and anything lower
            // gives an empty word. Usefulness below 5 picks the first symbol. For example, rank 50
            // and usefulness 7 give Sometimes with the second symbol.
            helpfulIndicator = String.format("\n\n\uD83D\uDC4D: %s\nTrend: %s",
                    userProfile.rank > 100 ? "Often" : (userProfile.rank > 5) ? "Sometimes" : "",
                    UserPrefs.getInstance().getUsefulness() < 5 ? "\ud83d\ude10" : "\ud83d\ude42"
            );
        }
        // Copied into an effectively final local because a Java lambda cannot capture the
        // reassigned helpfulIndicator.
        String finalHelpfulIndicator = helpfulIndicator;
        findViewById(R.id.questionStat)
                .setOnClickListener(v -> onQuestionStatClick(finalHelpfulIndicator, v));

        TextView textViewProfileHelpedCount = findViewById(R.id.helpedCount);
        // A rank of -1 marks missing data and shows as "--".
        textViewProfileHelpedCount.setText(userProfile.rank == -1 ? "--" : String.valueOf(userProfile.rank));

        TextView textViewProfileReputation = findViewById(R.id.reputation);
        textViewProfileReputation.setText(userProfile.trustMark());

        // Only trust level 5 changes the reputation color; other levels leave the color as it is.
        if (userProfile.trustLevel == 5) {
            textViewProfileReputation.setTextColor(ContextCompat.getColor(this, R.color.colorAccentDark));
        }

        findViewById(R.id.paradiseStat)
                .setOnClickListener(v -> onParadiseClick(v));

        // The heart tile shows the user's own paradise tokens from prefs, or another user's
        // reportCount, with -1 shown as "--".
        if(isSelf) {
            TextView textViewParadisePresence = findViewById(R.id.heartCount);
            textViewParadisePresence.setText(String.valueOf(UserPrefs.getInstance().getParadiseTokens()));
        } else {
            TextView textViewParadisePresence = findViewById(R.id.heartCount);
            textViewParadisePresence.setText(userProfile.reportCount != -1 ? String.valueOf(userProfile.reportCount) : "--");
        }

        TextView textViewMembershipStatus = findViewById(R.id.membership);
        // Another user's nonzero inviteLimit counts as Premium; one's own membership is the paid state.
        textViewMembershipStatus.setText((isSelf ? !UserPrefs.getInstance().cache.isPaidUser() : userProfile.inviteLimit == 0) ? "Normal" : "Premium");
    }

    /**
     * Rebinds every section except sharing from the cache entry for the given name. It relies on
     * that entry existing, as onCreate ensures. The achievement grid is rebuilt only when the mask
     * changed since the last bind.
     */
    private void bindUser(String username) {
        UserProfile userProfile = ContactCache.getInstance().getContacts().get(username);
        loadProfileImage(userProfile);
        updateNameAndCounts(userProfile);
        bindBasicInformation(userProfile);
        updatePoints(userProfile);
        updateStats(userProfile);
        bindGallery(userProfile);

        if(userProfile.achievements != lastAchievementsMask) {
            lastAchievementsMask = userProfile.achievements;
            updateAchievements(userProfile);
        }
    }

    /**
     * Turns an achievements bitmask into the list to display: bit i selects achievements entry i,
     * and bits past the end of the list are ignored.
     */
    private ArrayList<ChannelInfo> getAchievements(long flag) {

        ArrayList<ChannelInfo> result = new ArrayList<>();

        // If loading fails, achievements ends up empty or partly filled, so unmatched bits simply
        // add nothing.
        if (achievements == null)
            loadAchievements();

        // Walks the mask from its lowest bit, shifting right until no bits remain. For example,
        // flag 11 (binary 1011) picks entries 0, 1 and 3.
        for(int i=0; flag != 0; i++) {
            if( (flag & 1) > 0 && i < achievements.size()) {
                result.add(achievements.get(i));
            }
            flag = flag >> 1;
        }

        HashSet<String> names = new HashSet<>();
        ArrayList<ChannelInfo> uniqueAchievements = new ArrayList<>();
        // Walks the picks from the highest bit down, so the highest bit wins when several entries
        // share a name. Other entries are inserted at the front, which restores ascending bit
        // order, and Supporter entries are appended at the end.
        for(int i=result.size()-1; i>=0; i--) {
            ChannelInfo info = result.get(i);
            if (names.contains(info.name)) {
                continue;
            }
            if (info.name.equals("Supporter")) {
                uniqueAchievements.add(info);
            } else {
                uniqueAchievements.add(0, info);
            }
            names.add(info.name);
        }
        return uniqueAchievements;
    }

    /**
     * Positive-button handler of the remove dialog. It sends an Unfriend for username and leaves
     * the screen through onBackPressed on success; on failure it stays and shows the error.
     */
    private void onRemoveConfirmed(DialogInterface dialog, int which) {
        progressDialog.show(getSupportFragmentManager(),
                toString());
        Unfriend unfriend = new Unfriend(username);
        unfriend.setListener(new Unfriend.UnfriendListener() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                onBackPressed();
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(), error, Toast.LENGTH_SHORT);
            }
        });

        unfriend.send();
    }

    /**
     * Special users open the admin profile view instead. Everyone else sees the current tier's
     * name and threshold.
     */
    private void onReputationClick(View view) {
        if(ContactCache.isSpecialUser()) {
            startActivity(AdminProfileActivity.createIntent(this, username));
        } else {
            String[] crownNames = {"Novice", "Respected Individual", "Team Leader", "Representator", "Chief", "King's Diplomat", "Royal Philosopher", "King's Advisor", "Interim Ruler", "Head of Kingdom"};
            int[] crownPoints = {100, 300, 600, 1000, 1500, 2500, 5000, 7500, 10000, 15000};

            UserProfile contact = ContactCache.getInstance().getContacts().get(username);
            if(contact != null) {
                // crownTier's result indexes both 10-entry arrays, so it must lie between 0 and 9.
                // For example, tier 3 shows "Representator" with "Reached 1000 points".
                int crownIndex = ContactCache.crownTier(contact.point);
                UiUtils.showInfoDialog(this, crownNames[crownIndex], "Reached " + crownPoints[crownIndex] + " points");
            }
        }
    }

    /**
     * Request code 5 lets onActivityResult refresh the profile when the gallery returns RESULT_OK.
     */
    private void onGalleryClick(boolean canSeeGallery, View img_v) {
        if(canSeeGallery) {
            startActivityForResult(
                    ProfileGalleryActivity.newIntent(this, this.username),
                    5
            );
        } else {
            UiUtils.showToast(this, "N/A", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Request code 3 makes onActivityResult refresh the profile when this screen returns
     * RESULT_OK.
     */
    private void onPersonalityClick(View view) {
        startActivityForResult(
                ProfilePersonalityActivity.createIntent(this, this.username),
                3
        );
    }

    /**
     * With no image, one's own profile opens the editor (request code 2) and another user's
     * profile shows a toast; when an image exists, the preview opens for anyone.
     */
    private void onImageClick(UserProfile userProfile, View imageViewProfile) {
        if(isSelf && userProfile.image == null) {
            startActivityForResult(ProfileEditActivity.createIntent(this), 2);
        } else if(userProfile.image != null) {
            startActivity(ImagePreviewActivity.createIntent(this, username, true));
        } else {
            UiUtils.showToast(getApplicationContext(), "Image not available", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Starts the system send action with a fixed plain-text invitation; it needs no result, so
     * startActivity is used.
     */
    private void onShareClick(View shareGeneric) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Join me on RalvoVel :) A free and fun app for advice and chats! -https://app.example/dl");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * helpfulIndicator is empty except on one's own profile, where it adds the frequency and trend
     * lines built in updateStats.
     */
    private void onQuestionStatClick(String helpfulIndicator, View v) {
        UiUtils.showInfoDialog(this, "Reputation", "Increase your Reputation by helping others. Reputation determines your Question's reach.\n\n" +
                "\u26a0 = User is monitored for potential violations\n" +
                "-- = Not enough data or Reputation is mixed\n" +
                "\u2713+ = Okay\n" +
                "\u2713\u2713+ = Great\n" +
                "\u2713\u2713\u2713 = Supreme"
                + helpfulIndicator);
    }

    private void onParadiseClick(View view) {
        UiUtils.showInfoDialog(this, "Paradise", "Gain \u2764 by being helpful in Paradise. Membership determines which areas in Paradise you can access.\n\nNormal = Some areas are not accessible\nPremium = All areas are accessible");
    }

    /**
     * Uses request code 2, the same as the other edit entry points, so a saved edit refreshes the
     * profile.
     */
    private void onBasicInfoClick(View view) {
        startActivityForResult(ProfileEditActivity.createIntent(this), 2);
    }

    /**
     * The mode travels as its ordinal under menuFlate and onCreate indexes ProfileMode.values()
     * with it, so reordering the enum changes how intents are read. A null or empty username opens
     * the current user's profile.
     */
    public static Intent createIntent(Context context, ProfileMode profileMode, String username) {
        Intent profile = new Intent(context, ProfileActivity.class);
        profile.putExtra("menuFlate", profileMode.ordinal());
        profile.putExtra("profileUsername", username);
        return profile;
    }

    /**
     * Declaration order fixes the ordinals sent through createIntent. None inflates no menu for
     * another user's profile.
     */
    public enum ProfileMode {
        None,
        AddReport,
        MsgDelete, DeclineReport
    }

    /**
     * Reads the whole asset and parses it as a JSON array of objects with Name, Description and
     * Image. It assigns an empty list first, so after any failure the list stays empty or keeps
     * the entries parsed before the error, and later calls see it as non-null and do not retry.
     */
    private synchronized void loadAchievements() {
        achievements = new ArrayList<>();
        try {
            String separator = System.getProperty("line.separator");
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("Achievements.json"), StandardCharsets.UTF_8));
            String nextLine;
            StringBuilder builder = new StringBuilder();
            // No separator goes before the first line, so N lines are joined with N-1 separators.
            boolean write = false;
            while ((nextLine = reader.readLine()) != null) {
                builder.append(write ? separator : "").append(nextLine);
                write = true;
            }

            // The reader has already decoded the file as UTF-8.
            String json = builder.toString();
            JSONArray result = new JSONArray(json);
            for (int i = 0; i < result.length(); i++) {
                JSONObject object = result.getJSONObject(i);
                achievements.add(new ChannelInfo(
                        object.getString("Name"),
                        object.getString("Description"),
                        object.getString("Image")));
            }
            reader.close();
        } catch (Exception ex) {
            // Parse and read errors are only logged; callers carry on with whatever the list
            // holds.
            ErrorLogger.log(LogTag.Global, "Error parsing Achievements.json: " + ex.toString());
        }
    }


    /**
     * Loads definitions on first use, then hides both achievement views for a zero mask or fills a
     * 5-column vertical grid with a new adapter. It records the mask so bindUser can skip
     * unchanged masks.
     */
    private void updateAchievements(UserProfile userProfile) {
        if (achievements == null) {
            loadAchievements();
        }
        if (userProfile.achievements == 0) {
            findViewById(R.id.achievementLayout).setVisibility(View.GONE);
            findViewById(R.id.achievementText).setVisibility(View.GONE);
        } else {
            findViewById(R.id.achievementLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.achievementText).setVisibility(View.VISIBLE);

            ArrayList<ChannelInfo> userAchievements = getAchievements(userProfile.achievements);
            // Create a grid layout manager
            GridLayoutManager layoutManager = new GridLayoutManager(this, 5, GridLayoutManager.VERTICAL, false);

            // Assign the achievement grid's layout manager and adapter
            RecyclerView recyclerView = findViewById(R.id.gridAchievement);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(new AchievementAdapter(this, userAchievements));
        }
        lastAchievementsMask = userProfile.achievements;
    }

    /**
     * Codes 2 (edit), 3 (personality), 5 (gallery) and 6 refresh the profile only on RESULT_OK.
     * Any other code goes to the CallbackManager when one exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 2 &&
            requestCode != 5 &&
            requestCode != 6 &&
            requestCode != 3) {
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } else if (resultCode == RESULT_OK) {
            this.refreshProfile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Avoid fetching user info again when the activity is recreated
            fetchedUserInfo = savedInstanceState.getBoolean("hasFetchedUserinfo", false);
        } else {
            fetchedUserInfo = false;
        }

        // Falls back to None when the extra is absent; an ordinal outside the enum range throws
        // ArrayIndexOutOfBoundsException.
        profileMode = ProfileMode.values()[getIntent().getIntExtra("menuFlate", ProfileMode.None.ordinal())];

        username = getIntent().getStringExtra("profileUsername");

        if(username == null || username.isEmpty()) {
            username = ContactCache.getInstance().getCurrentUserId();
        }

        // Guarantees a cache entry, so every helper and later bindUser finds one. An unknown user
        // is added as a Stranger with default fields.
        UserProfile userProfile = ContactCache.getInstance().getContacts().get(username);
        if (userProfile == null) {
            userProfile = new UserProfile(username, UserRelation.Stranger);
            ContactCache.getInstance().addContact(userProfile);
        }

        setContentView(R.layout.activity_profile);

        // Must come after setContentView so the view exists. Its colors are the neutral style that
        // bindGallery falls back to.
        defaultNameColors = ((TextView)findViewById(R.id.textViewUsername)).getTextColors();

        // Must run before the view updates below, which all branch on isSelf.
        isSelf = username.equals(ContactCache.getInstance().getCurrentUserId());

        //~~~ update views from userProfile
        loadProfileImage(userProfile);
        updateNameAndCounts(userProfile);
        updatePoints(userProfile);
        updateShare(userProfile);
        bindGallery(userProfile);
        bindBasicInformation(userProfile);
        updateStats(userProfile);
        // Called directly rather than through bindUser's mask check, so the grid's visibility is
        // set even for a zero mask and lastAchievementsMask starts in step.
        updateAchievements(userProfile);

        // Only special users see the username in another profile's title.
        if(isSelf)
            setTitle("Me");
        else if(ContactCache.isSpecialUser()) {
            setTitle("Details - " + userProfile.username);
        } else {
            setTitle("Details");
        }
    }

    /**
     * One's own profile always gets the self menu. Others get a menu chosen by profileMode, and
     * None inflates nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(isSelf) {
            getMenuInflater().inflate(R.menu.menu_profile_self, menu);
        } else {
            if(profileMode == ProfileMode.MsgDelete) {
                getMenuInflater().inflate(R.menu.menu_profile, menu);
            } else if(profileMode == ProfileMode.AddReport) {
                getMenuInflater().inflate(R.menu.menu_profile_add_report, menu);
                // Hides add-friend for friends, pending ids and oneself; onOptionsItemSelected
                // repeats these checks with toasts.
                boolean isFriend = ContactCache.getInstance().getFriends().contains(username) || ContactCache.getInstance().getPendingIds().contains(username) || username.equals(ContactCache.getInstance().getCurrentUserId());
                menu.findItem(R.id.menu_add_friend).setVisible(!isFriend);
            } else if(profileMode == ProfileMode.DeclineReport) {
                getMenuInflater().inflate(R.menu.menu_profile_decline, menu);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add_friend:
                // Hidden at once to block repeated taps, and shown again only when a sent request
                // fails. The toast-only branches below leave it hidden.
                item.setVisible(false);
                if(ContactCache.getInstance().getFriends().contains(username)) {
                    UiUtils.showToast(
                            getApplicationContext(),
                            getString(R.string.userexists),
                            Toast.LENGTH_LONG);
                } else if(ContactCache.getInstance().getPendingIds().contains(username)) {
                    UiUtils.showToast(
                            getApplicationContext(),
                            getString(R.string.befriendpending),
                            Toast.LENGTH_LONG);
                } else if(username.equals(ContactCache.getInstance().getCurrentUserId())) {
                    UiUtils.showToast(
                            getApplicationContext(),
                            getString(R.string.befriendself),
                            Toast.LENGTH_LONG);
                } else if(ContactCache.getInstance().getPendingIds().size() > 20) {
                    UiUtils.showToast(
                            getApplicationContext(),
                            getString(R.string.toomanypending),
                            Toast.LENGTH_LONG);
                } else {
                    progressDialog.show(getSupportFragmentManager(), toString());
                    FriendRequest friendRequest = new FriendRequest(username);
                    friendRequest.setListener(new FriendRequest.Callback() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();

                            UiUtils.showToast(
                                    getApplicationContext(),
                                    "Friend request sent",
                                    Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onError(String error) {
                            progressDialog.dismiss();
                            item.setVisible(true);
                            UiUtils.showToast(
                                    getApplicationContext(),
                                    error,
                                    Toast.LENGTH_LONG);
                        }
                    });
                    friendRequest.send();

                }
                return true;
            case R.id.menu_profile_edit:
                startActivityForResult(ProfileEditActivity.createIntent(this), 2);
                return true;
            case R.id.menu_profile_message:
                startActivity(ConvoViewFriendsActivity.createIntent(this, username, MessageType.FriendNormalMessage, false));
                return true;
            // The anonymous chat gets its title through encodeTitle instead of the bare username.
            case R.id.menu_profile_message_anonymous:
                startActivity(ConvoViewFriendsActivity.createIntent(this,
                        ConvoViewFriendsActivity.encodeTitle(username, MessageType.FriendAnonymousMessage),
                        MessageType.FriendAnonymousMessage, false));
                return true;
            // Removal runs only through onRemoveConfirmed; Cancel has a null listener, so it just
            // closes the dialog.
            case R.id.menu_remove:
                // create dialog to confirm friend delete
                AlertDialog removeDialog = new AlertDialog.Builder(this).create();
                removeDialog.setTitle("Are you sure?");
                removeDialog.setMessage("Removing user from contact will delete all current conversations with this user, are you sure?");
                removeDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", this::onRemoveConfirmed);
                removeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel" , (DialogInterface.OnClickListener)null);
                removeDialog.show();

                return true;

            // Special users get the admin flag dialog, with the target passed as tousername.
            // Others get ReportUserDialog, which reports back through onReport.
            case R.id.menu_report:
                if(ContactCache.isSpecialUser()) {
                    AdminFlagProfileDialog alert = new AdminFlagProfileDialog();
                    Bundle args = new Bundle();
                    args.putString("tousername", username);
                    alert.setArguments(args);
                    alert.show(getSupportFragmentManager(), "Reporting Options");
                } else {
                    ReportUserDialog alert = new ReportUserDialog();
                    alert.setReportCallback(this);
                    alert.show(getSupportFragmentManager(), "ReportProfileDialog");
                }


                return true;

            case R.id.menu_decline_request:

                // Declining is sent only when the cached relation is PendingFriendIn; otherwise
                // the item just stays hidden and nothing is sent.
                item.setVisible(false);
                if(ContactCache.getInstance().getContacts().get(username) != null &&
                        ContactCache.getInstance().getContacts().get(username).contactStatus == UserRelation.PendingFriendIn) {
                    progressDialog.show(getSupportFragmentManager(), toString());
                    Unfriend unfriend = new Unfriend(username, "pending");
                    unfriend.setListener(new Unfriend.UnfriendListener() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();
                            // The toast uses the application context so it can still show after
                            // finish() closes this activity.
                            finish();
                            UiUtils.showToast(getApplicationContext(), "Friend request declined",
                                    Toast.LENGTH_LONG);
                        }

                        @Override
                        public void onError(String error) {
                            progressDialog.dismiss();
                            item.setVisible(true);
                            UiUtils.showToast(
                                    getApplicationContext(),
                                    error,
                                    Toast.LENGTH_LONG
                            );
                        }
                    });
                    unfriend.send();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the fetch flag so a recreated activity does not repeat the user-info request.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        savedInstance.putBoolean("hasFetchedUserinfo", fetchedUserInfo);
        super.onSaveInstanceState(savedInstance);
    }

    /**
     * Runs on every start for other users until a reply sets fetchedUserInfo. An error leaves the
     * flag false, so the next onStart tries again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!isSelf && !fetchedUserInfo) {
            UserInfoTask userInfoTask = new UserInfoTask(username);
            userInfoTask.setListener(new UserInfoTask.UserInfoListener() {
                @Override
                public void onPmCount(long lastUpdated) {
                    final UserProfile profile = ContactCache.getInstance().getContacts().get(username);
                    if (profile == null)
                        return;

                    // Reload the picture when it is outdated, missing or the default one
                    if (((profile.lastSeen < lastUpdated) || profile.image == null) || (profile.image == MediaCache2.getInstance().defaultProfile)) {
                        ProfileBitmapTask profileImageTask =
                                new ProfileBitmapTask(username, ImageFormat.PNG);
                        profileImageTask.setListener(new ImageLoadRequest.ImageLoadListener() {
                            @Override
                            public void onBitmap(Bitmap bmp) {
                                if (bmp != null) {
                                    loadProfileImage(profile);
                                }

                                // Runs even when bmp is null. For example, lastSeen 100 and
                                // lastUpdated 150 trigger one fetch, after which lastSeen becomes
                                // 150 and that timestamp no longer counts as outdated.
                                profile.lastSeen = lastUpdated;
                                ContactCache.getInstance().updateContact(profile, false);
                            }

                            // Leaves lastSeen unchanged, so the next reply with the same timestamp
                            // asks for the picture again.
                            @Override
                            public void onError(String errorMsg) {
                            }
                        });
                        profileImageTask.send();

                    }
                    // Rebinds from the cache immediately, without waiting for the picture request
                    // to answer.
                    bindUser(username);
                    fetchedUserInfo = true;
                }

                @Override
                public void onError(String errorMsg) {
                    UiUtils.showToast(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT);
                }
            });
            userInfoTask.send();
        }
    }

    /**
     * Sends the reason picked in ReportUserDialog for username, showing the progress dialog until
     * the task answers.
     */
    @Override
    public void onReport(String reason) {
        progressDialog.show(getSupportFragmentManager(),
                toString());
        ReportUserTask reportUserTask = new ReportUserTask(username, reason);
        reportUserTask.setCallback(new ReportUserTask.ReportUserListener() {

            @Override
            public void onDone() {
                progressDialog.dismiss();

                UiUtils.showToast(getApplicationContext(), "User Reported",  Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                UiUtils.showToast(getApplicationContext(), error,  Toast.LENGTH_SHORT);
            }
        });
        reportUserTask.send();
    }

    /**
     * Called after a RESULT_OK from the edit, gallery or personality screens. It rebinds from the
     * cache without fetching, then confirms with a toast.
     */
    public void refreshProfile() {
        this.bindUser(username);
        UiUtils.showToast(getApplicationContext(), "Profile Updated",  Toast.LENGTH_SHORT);
    }
}
