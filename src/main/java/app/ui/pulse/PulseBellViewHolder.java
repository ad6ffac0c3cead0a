/*
 * Backs the pulse header row: a bell button that opens a drop-down list of notifications, a scope
 * label that opens a drop-down menu of audience groups, and a filter button tinted by
 * setFilterTint. Choosing a row in the menu first checks access, then setScope stores the group as
 * the label's tag, saves its ordinal and resets media playback. The menu popup is built once and
 * reused across dismissals, so its badge and row visibility are fixed when it is built and change
 * later only through updateBadges and the row handlers. The bell popup is rebuilt on every open
 * and dropped when dismissed.
 */
package app.ui.pulse;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.profile.ProfileEditActivity;

import app.cache.ContactCache;
import app.cache.DeviceInfo;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PulseCache;
import app.cache.UiUtils;

import app.model.ActionType;
import app.model.ActivityType;
import app.model.AgeRange;
import app.model.AudienceGroup;
import app.model.GenderFilter;

import app.settings.UserPrefs;

import org.json.JSONObject;

import java.util.HashMap;

public class PulseBellViewHolder extends RecyclerView.ViewHolder {
    public ImageButton bellButton;
    public TextView pulseScopeView;
    public ImageButton filterButton;

    /**
     * Built lazily by showPulseMenu and kept after dismissal. Only openProfileEditor sets it to
     * null, which forces a rebuild on the next open.
     */
    private PopupWindow menuPopup;
    /**
     * Non-null from showNotificationsMenu until dismissPopups; refreshNotifications reaches the
     * open list through it.
     */
    private PopupWindow bellPopup;
    /**
     * The last map passed to updateBadges. showPulseMenu reads it when building rows and treats a
     * missing map or a missing entry as no badge.
     */
    private HashMap<AudienceGroup, Boolean> badgeStates;

    public PulseBellViewHolder(View itemView) {
        super(itemView);
        bellButton = itemView.findViewById(R.id.bell);
        pulseScopeView = itemView.findViewById(R.id.pulse_scope);
        filterButton = itemView.findViewById(R.id.filter);
    }

    /*==============================
     MARK: - Menu Popups
     ==============================*/
    /**
     * Populate the notification menu popup with a list.
     * All content events are handled in the parent view.
     * @param activity Host activity, used to inflate the layout.
     */
    public void showNotificationsMenu(Activity activity, AdapterView.OnItemClickListener clickListener) {
        // Inflated without a parent because the view becomes the content of a PopupWindow.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.fragment_menu_bell, null, false);

        // Fill the items in a list.
        ListView list = layout.findViewById(R.id.notificationsTable);
        list.setDividerHeight(0);
        // A new adapter is created on each open; refreshNotifications later reaches it through the
        // popup's list.
        NotificationsAdapter adapter = new NotificationsAdapter(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener(clickListener);
        list.setEmptyView(layout.findViewById(R.id.emptyMsg));

        // Hide the clear button if the list is empty.
        int size = Math.min(list.getAdapter().getCount(), 8);
        // Uses the capped row count, which is zero only when the adapter is empty.
        layout.findViewById(R.id.btnDismiss).setVisibility(size != 0 ? View.VISIBLE : View.GONE);

        // Clear the notifications and update the UI.
        layout.findViewById(R.id.btnDismiss).setOnClickListener(view -> clearNotifications(activity, view));

        // Height is 50dp per shown row plus 24dp, at least 50dp
        int width = MediaCache2.dpToPx(activity.getResources(), 300);
        // Example: 3 notifications give 3*50+24 = 174dp, 12 notifications are capped at 8 and give
        // 424dp, and none give the 50dp floor.
        int height = MediaCache2.dpToPx(activity.getResources(), Math.max(50, size * 50 + 24));
        bellPopup = new PopupWindow(layout, width, height);
        // Focusable so the popup gets the back key, while the input method mode keeps the soft
        // keyboard from being tied to it.
        bellPopup.setFocusable(true);
        bellPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        bellPopup.setElevation(MediaCache2.dpToPx(activity.getResources(), 10));
        bellPopup.showAsDropDown(bellButton, 0, 0);
    }


    public void showPulseMenu(final Activity activity) {
        // Built only on the first open, or after openProfileEditor clears it; later calls just
        // show the cached view with its current badges and rows.
        if (menuPopup == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.fragment_pulse_menu_room, null, false);

            // Public community handlers
            layout.findViewById(R.id.pulseWorldBadge).setVisibility(badgeStates != null && Boolean.TRUE.equals(badgeStates.get(AudienceGroup.World)) ? View.VISIBLE : View.INVISIBLE);
            // Badges use INVISIBLE rather than GONE, so rows keep their layout whether or not a
            // dot shows. The World and Friends rows are never hidden.
            layout.findViewById(R.id.theworld).setOnClickListener(this::onWorldSelected);
            layout.findViewById(R.id.thefriends).setOnClickListener(this::onFriendsSelected);

            // Age based communities handlers
            layout.findViewById(R.id.pulseTeensBadge).setVisibility(badgeStates != null && Boolean.TRUE.equals(badgeStates.get(AudienceGroup.Teens)) ? View.VISIBLE : View.INVISIBLE);
            // The teens and adults handlers take the activity because they may show a toast or the
            // profile dialog.
            layout.findViewById(R.id.thespot).setOnClickListener(click -> onTeensSelected(activity, click));
            layout.findViewById(R.id.pulseAdultsBadge).setVisibility(badgeStates != null && Boolean.TRUE.equals(badgeStates.get(AudienceGroup.Sophisticated)) ? View.VISIBLE : View.INVISIBLE);
            layout.findViewById(R.id.thelounge).setOnClickListener(click -> onAdultsSelected(activity, click));
            layout.findViewById(R.id.pulseVIPBadge).setVisibility(badgeStates != null && Boolean.TRUE.equals(badgeStates.get(AudienceGroup.VIPs)) ? View.VISIBLE : View.INVISIBLE);
            layout.findViewById(R.id.theclub).setOnClickListener(this::onVipSelected);
            layout.findViewById(R.id.pulseUpdatesBadge).setVisibility(badgeStates != null && Boolean.TRUE.equals(badgeStates.get(AudienceGroup.Updates)) ? View.VISIBLE : View.INVISIBLE);
            layout.findViewById(R.id.theannoucement).setOnClickListener(this::onUpdatesSelected);

            // Remove the age based items as needed, and count out any size adjustments that might be needed.
            int size = 6;
            // The layout has six rows (world, friends, teens, adults, VIP, updates), and each
            // hidden row lowers the count used for the height. Example: with isAdultAudience true
            // and the other two checks false, 6-2 = 4 rows give 4*60 = 240dp.
            if (!PulseCache.isAdultAudience()) {
                layout.findViewById(R.id.thelounge).setVisibility(View.GONE);
                size--;
            }
            if (!PulseCache.isYoungAudience()) {
                layout.findViewById(R.id.thespot).setVisibility(View.GONE);
                size--;
            }
            if (!ContactCache.isAdmin()) {
                layout.findViewById(R.id.theclub).setVisibility(View.GONE);
                size--;
            }

            // Fixed 260dp width, and 60dp of height per visible row.
            int width = MediaCache2.dpToPx(activity.getResources(), 260);
            int height = MediaCache2.dpToPx(activity.getResources(), size * 60);
            menuPopup = new PopupWindow(layout, width, height);
            menuPopup.setFocusable(true);
            menuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            menuPopup.setElevation(MediaCache2.dpToPx(activity.getResources(), 10));
        }

        // Shown on every call, shifted 55dp left of the scope label and centered by gravity.
        menuPopup.showAsDropDown(pulseScopeView, -MediaCache2.dpToPx(activity.getResources(), 55), 0, Gravity.CENTER);
    }

    /**
     * Drops the bell popup so the next open rebuilds it. It keeps menuPopup so that its view and
     * badge states are reused.
     */
    public void dismissPopups() {
        if (bellPopup != null) {
            bellPopup.dismiss();
            bellPopup = null;
        }
        if (menuPopup != null) {
            menuPopup.dismiss();
        }
    }

    /*==============================
    MARK: - Visuals
    ==============================*/
    public void updateBellTint(Context context) {
        // Dims the bell when the stored new-comments dictionary has no keys and highlights it
        // otherwise. clearNotifications sets the same dim tint directly.
        if (UserPrefs.getInstance().getNewPulseCommentsDict().length() == 0) {
            ColorStateList tint = ContextCompat.getColorStateList(context, R.color.colorAccentDark);
            bellButton.setImageTintList(tint);
        } else {
            ColorStateList tint = ContextCompat.getColorStateList(context, R.color.selectedCell);
            bellButton.setImageTintList(tint);
        }
    }

    public void setFilterTint(boolean enable, Context context) {
        // Pink marks an active filter; otherwise the filter gets the same dim tint as an idle
        // bell.
        if (enable) {
            filterButton.setImageTintList(ContextCompat.getColorStateList(context, R.color.pink));
        } else {
            filterButton.setImageTintList(ContextCompat.getColorStateList(context, R.color.colorAccentDark));
        }
    }

    /*==============================
     MARK: - State
     ==============================*/

    // The index of the currently selected scope of the menu, according to the AudienceGroup enumeration.
    public int getSelectedIndex() {
        // Falls back to 0 when no scope has been set yet, while getSelectedScope returns null in
        // that case.
        return pulseScopeView.getTag() == null ? 0 : ((AudienceGroup)pulseScopeView.getTag()).ordinal();
    }

    public AudienceGroup getSelectedScope() {
        // Null until setScope has run once; updateBadges then treats no group as selected.
        return (AudienceGroup)pulseScopeView.getTag();
    }

    public void setScope(AudienceGroup item, boolean enableMedia) {
        // The identity check on the enum makes reselecting the current scope a no-op, so media is
        // not stopped and the preference is not rewritten.
        if (pulseScopeView.getTag() != item) {
            pulseScopeView.setTag(item);
            pulseScopeView.setText(item.toString());
            // Saved by ordinal, so reordering the AudienceGroup constants changes what a saved
            // value refers to.
            UserPrefs.getInstance().setPulseScope(item.ordinal());
            // The row handlers pass whether the row showed a badge, so entering a scope enables
            // media only if it had something new. Friends always passes false.
            ListenerHub.setMediaEnabled(enableMedia);
            ListenerHub.stopMedia();
        }
    }

    public boolean updateBadges(HashMap<AudienceGroup, Boolean> scopeBadges) {
        // Stored even when no menu exists, so a later showPulseMenu can draw the dots.
        badgeStates = scopeBadges;
        boolean hasNotifications = false;

        AudienceGroup selected = getSelectedScope();
        // Groups the user can't enter are replaced by World, so their flags are never read. World
        // may then appear several times, which only repeats the same badge write.
        AudienceGroup[] scopes = new AudienceGroup[] {
                AudienceGroup.World,
                PulseCache.isYoungAudience() ? AudienceGroup.Teens : AudienceGroup.World,
                PulseCache.isAdultAudience() ? AudienceGroup.Sophisticated : AudienceGroup.World,
                ContactCache.isAdmin() ? AudienceGroup.VIPs : AudienceGroup.World,
                AudienceGroup.Updates
        };

        // Go through scopes to find any scope with a set flag
        for (AudienceGroup group : scopes) {
            // The selected scope is skipped, so its flag never lights a badge or counts as a
            // notification. scopeBadges must be non-null.
            if (group != selected && scopeBadges.get(group) != null && scopeBadges.get(group)) {
                // Without a built menu there are no badges to update, so the first flagged group
                // returns true at once.
                if (menuPopup == null) return true;

                hasNotifications = true;
                // Badges are only turned on here; a row handler hides its badge when that row is
                // tapped.
                switch (group) {
                    case World:
                        menuPopup.getContentView().findViewById(R.id.pulseWorldBadge).setVisibility(View.VISIBLE);
                        break;
                    case Teens:
                        menuPopup.getContentView().findViewById(R.id.pulseTeensBadge).setVisibility(View.VISIBLE);
                        break;
                    case Sophisticated:
                        menuPopup.getContentView().findViewById(R.id.pulseAdultsBadge).setVisibility(View.VISIBLE);
                        break;
                    case VIPs:
                        menuPopup.getContentView().findViewById(R.id.pulseVIPBadge).setVisibility(View.VISIBLE);
                        break;
                    case Updates:
                        menuPopup.getContentView().findViewById(R.id.pulseUpdatesBadge).setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

        // Example: with World selected, not young, not adult, not admin, and the map {Teens: true,
        // Updates: true}, the scopes are World×4 plus Updates. Only the Updates badge lights, and
        // the method returns true.
        return hasNotifications;
    }

    public void refreshNotifications() {
        // Acts only while the bell popup is on screen; otherwise the next showNotificationsMenu
        // creates a fresh adapter.
        if (bellPopup != null && bellPopup.isShowing()) {
            ListView list = bellPopup.getContentView().findViewById(R.id.notificationsTable);
            if (list != null && list.getAdapter() != null) {
                ((NotificationsAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        }
    }


    /*==============================
     MARK: - Helpers
     ==============================*/
    private void clearNotifications(Activity activity, View view) {
        // Forget historical notifications and update the UI
        JSONObject empty = DeviceInfo.toJsonObject("");
        // Replaces the stored new-comments dictionary that updateBellTint reads to pick the bell
        // tint.
        UserPrefs.getInstance().setNewPulseCommentsDict(empty);
        ColorStateList iconTint = ContextCompat.getColorStateList(activity, R.color.colorAccentDark);
        bellButton.setImageTintList(iconTint);

        // Clear the notifs out of the status bar.
        NotificationManager notificationManager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Status-bar notifications are cancelled by id, where each id is the hashCode of an
        // ActivityType name: one for posts and one for comments.
        notificationManager.cancel(ActivityType.PulsePost.toString().hashCode());
        notificationManager.cancel(ActivityType.PulseComment.toString().hashCode());
        ListenerHub.channelReply(ActionType.Pulse, false);

        // Closes the bell popup, which also sets bellPopup to null.
        dismissPopups();
    }

    private void onWorldSelected(View view) {
        // The badge state is read before the badge is hidden, and it becomes the enableMedia flag
        // for setScope.
        boolean hadBadge = menuPopup.getContentView().findViewById(R.id.pulseWorldBadge).getVisibility() == View.VISIBLE;

        menuPopup.getContentView().findViewById(R.id.pulseWorldBadge).setVisibility(View.INVISIBLE);
        setScope(AudienceGroup.World, hadBadge);
        dismissPopups();
    }

    private void onFriendsSelected(View view) {
        // Friends has no badge, so entering it always disables media.
        setScope(AudienceGroup.Friends, false);
        dismissPopups();
    }

    private void onTeensSelected(Activity activity, View view) {
        boolean hadBadge = menuPopup.getContentView().findViewById(R.id.pulseTeensBadge).getVisibility() == View.VISIBLE;
        menuPopup.getContentView().findViewById(R.id.pulseTeensBadge).setVisibility (View.INVISIBLE);

        // Users who pass isSpecialUser enter without the profile and age checks.
        if (ContactCache.isSpecialUser()) {
            setScope(AudienceGroup.Teens, hadBadge);
        } else  {
            // The gender and age filters must both be set to something other than All before the
            // age is checked; otherwise the user is offered the profile dialog.
            if (ContactCache.getInstance().getCurrentContact().genderFilter == GenderFilter.All  || ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.All) {
                showProfileIncompleteDialog(activity);
            } else {
                // Only the Below20s range may enter. For example, In20s gets the toast and the
                // scope stays unchanged.
                if (ContactCache.getInstance().getCurrentContact().ageFilter != AgeRange.Below20s) {
                    UiUtils.showToast(activity, "Unable to enter an age restricted area", Toast.LENGTH_LONG);
                } else {
                    setScope(AudienceGroup.Teens, hadBadge);
                }
            }
        }
        // The popup closes in every branch, and the badge stays hidden even when entry was
        // refused.
        dismissPopups();
    }

    private void onAdultsSelected(Activity activity, View view) {
        boolean hadBadge = menuPopup.getContentView().findViewById(R.id.pulseAdultsBadge).getVisibility() == View.VISIBLE;
        menuPopup.getContentView().findViewById(R.id.pulseAdultsBadge).setVisibility(View.INVISIBLE);

        if (ContactCache.isSpecialUser()) {
            setScope(AudienceGroup.Sophisticated, hadBadge);
        } else {
            if (ContactCache.getInstance().getCurrentContact().genderFilter == GenderFilter.All ||
                    ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.All) {
                showProfileIncompleteDialog(activity);
            } else {
                // In20s and Above20s may enter; Below20s gets the toast.
                if (ContactCache.getInstance().getCurrentContact().ageFilter != AgeRange.In20s &&
                        ContactCache.getInstance().getCurrentContact().ageFilter != AgeRange.Above20s) {
                    UiUtils.showToast(activity, "Unable to enter an age restricted area", Toast.LENGTH_LONG);
                } else {
                    setScope(AudienceGroup.Sophisticated, hadBadge);
                }
            }
        }
        dismissPopups();
    }

    private void onVipSelected(View view) {
        boolean hadBadge = menuPopup.getContentView().findViewById(R.id.pulseVIPBadge).getVisibility() == View.VISIBLE;

        menuPopup.getContentView().findViewById(R.id.pulseVIPBadge).setVisibility (View.INVISIBLE);
        // Admin status is checked again here even though the row is hidden for non-admins; a
        // refused tap only closes the menu.
        if (ContactCache.isAdmin()) {
            setScope(AudienceGroup.VIPs, hadBadge);
        }
        dismissPopups();
    }

    private void onUpdatesSelected(View view) {
        boolean hadBadge = menuPopup.getContentView().findViewById(R.id.pulseUpdatesBadge).getVisibility() == View.VISIBLE;

        menuPopup.getContentView().findViewById(R.id.pulseUpdatesBadge).setVisibility (View.INVISIBLE);
        // Updates has no access check.
        setScope(AudienceGroup.Updates, hadBadge);
        dismissPopups();
    }

    private void showProfileIncompleteDialog(Context context) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle("Profile incomplete");
        dialog.setMessage("Your age and gender is not set. Would you like to setup your profile?");
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel", (DialogInterface.OnClickListener) null);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Ok", (di, i) -> openProfileEditor(context, di, i));
        // Not cancelable, so only Cancel or Ok closes the dialog. Cancel has no listener and only
        // dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void openProfileEditor(Context context, DialogInterface di, int i) {
        // Clears the cached menu so the next showPulseMenu rebuilds it and rechecks which rows to
        // show.
        menuPopup = null;
        Intent profileIntent = ProfileEditActivity.createIntent(context);
        context.startActivity(profileIntent);
    }


}
