/*
 * Drives the Paradise hub screen: the heart token count, a bell button with a popup of new comment
 * notifications, badge-marked menu entries for Tips, Ponder and Discover, and an admin entry that
 * is visible only when ContactCache.isAdmin is true. A ParadiseSyncRequest runs on creation and on
 * pull-to-refresh, but non-forced calls are skipped within four hours of the last fetch, and
 * lastFetchEpoch survives recreation through the saved state. While its view exists, the fragment
 * is ListenerHub's session listener, so enter updates badges, and run, callable from any thread,
 * refreshes the bell on the UI thread. The notification dictionary in UserPrefs is the shared
 * state read by the bell tint, the popup list and item clicks.
 */
package app.paradise;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.cache.ChatText;
import app.cache.ContactCache;
import app.cache.DataStore;
import app.cache.DeviceInfo;
import app.cache.ListenerHub;
import app.cache.MediaCache2;
import app.cache.PonderCache;
import app.cache.UiUtils;
import app.data.TypedRecord;
import app.model.ActionType;
import app.model.ActivityType;
import app.network.ParadiseSyncRequest;
import app.settings.UserPrefs;

import co.ralvovel.ralvovel.R;
import co.ralvovel.ralvovel.ui.FragmentRefresherBase;
import co.ralvovel.ralvovel.ui.paradise.admins.AdminSocialReportedActivity;
import co.ralvovel.ralvovel.ui.paradise.mixers.DiscoverActivity;
import co.ralvovel.ralvovel.ui.paradise.ponders.PonderPostActivity;
import co.ralvovel.ralvovel.ui.paradise.ponders.comments.PonderCommentsActivity;
import co.ralvovel.ralvovel.ui.paradise.tips.TipsPostActivity;
import co.ralvovel.ralvovel.ui.paradise.tips.comments.TipsCommentsActivity;

import org.json.JSONObject;

public class ParadiseFragment extends FragmentRefresherBase implements ListenerHub.SessionListener, AdapterView.OnItemClickListener {
    /**
     * Wall-clock time in milliseconds when the last sync started; 0 means it never ran or the last
     * one failed, which makes the next setActive call fetch.
     */
    private long lastFetchEpoch;
    private ImageButton bellButton;
    /**
     * Non-null only between showBellPopup and dismissBellPopup; refreshPopupList uses it to reach
     * the open list.
     */
    private PopupWindow bellPopup;

    private void showHeartsInfo() {
        UiUtils.showInfoDialog(getActivity(), "Paradise Hearts", "Gain ❤ by posting in Paradise. ❤ can be used to redeem for goods and services.");
    }

    private void onHeartCountClick(View v) {
        showHeartsInfo();
    }

    private void onHeartIconClick(View v) {
        showHeartsInfo();
    }

    private void onBellClick(View v) {
        showBellPopup(getActivity(), this);
    }

    private void refreshBell() {
        updateBellTint(getActivity());
        refreshPopupList();
    }

    /**
     * Does nothing once the view is gone, and leaves action types other than the three menu
     * entries untouched.
     */
    private void updateBadge(ActionType action, boolean on) {
        if (getView() == null) return;
        switch (action) {
            case Tips:
                getView().findViewById(R.id.tips_badge).setVisibility(on ? View.VISIBLE : View.GONE);
                break;
            case Ponder:
                getView().findViewById(R.id.ponders_badge).setVisibility(on ? View.VISIBLE : View.GONE);
                break;
            case DiscoverUser:
                getView().findViewById(R.id.mixer_badge).setVisibility(on ? View.VISIBLE : View.GONE);
                break;
        }
    }

    /**
     * Clearing the stored flag before hiding the badge keeps bindMenu from showing it again when
     * the view is rebuilt.
     */
    private void onTipsBadgeClick(View v) {
        UserPrefs.getInstance().setBadgingTips(false);
        if (getView() != null) getView().findViewById(R.id.tips_badge).setVisibility(View.GONE);
        startActivity(TipsPostActivity.createIntent(getActivity()));
    }

    private void onPondersBadgeClick(View v) {
        UserPrefs.getInstance().setBadgingPonder(false);
        if (getView() != null) getView().findViewById(R.id.ponders_badge).setVisibility(View.GONE);
        startActivity(PonderPostActivity.getStartIntent(getActivity()));
    }

    private void onMixersBadgeClick(View v) {
        UserPrefs.getInstance().setBadgingDiscover(false);
        if (getView() != null) getView().findViewById(R.id.mixer_badge).setVisibility(View.GONE);
        startActivity(DiscoverActivity.createIntent(getActivity()));
    }

    private void onAdminsClick(View v) {
        startActivity(AdminSocialReportedActivity.createIntent(getActivity()));
    }

    private void clearNotifications(Activity a, View v) {
        // Replaces the stored notification dictionary with the object from
        // DeviceInfo.toJsonObject, then sets the bell straight to its no-news tint instead of
        // rereading prefs.
        JSONObject newDict = DeviceInfo.toJsonObject("");
        UserPrefs.getInstance().setNewParadiseCommentsDict(newDict);
        ColorStateList csl = ContextCompat.getColorStateList(a, R.color.colorAccentDark);
        bellButton.setImageTintList(csl);
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the system notifications whose ids are the hash codes of the TipsComment and
        // PonderComment names.
        nm.cancel(ActivityType.TipsComment.toString().hashCode());
        nm.cancel(ActivityType.PonderComment.toString().hashCode());
        // Tells ListenerHub the Paradise channel is off, as onItemClick and onPause also do.
        ListenerHub.channelReply(ActionType.Paradise, false);
        dismissBellPopup();
    }

    private void bindMenu(View v) {
        v.findViewById(R.id.tips_badge).setVisibility(UserPrefs.getInstance().isBadgingTips() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.tips).setOnClickListener(this::onTipsBadgeClick);
        v.findViewById(R.id.ponders_badge).setVisibility(UserPrefs.getInstance().isBadgingPonder() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.ponders).setOnClickListener(this::onPondersBadgeClick);
        v.findViewById(R.id.mixer_badge).setVisibility(UserPrefs.getInstance().isBadgingDiscover() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.mixers).setOnClickListener(this::onMixersBadgeClick);
        v.findViewById(R.id.admins).setVisibility(ContactCache.isAdmin() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.admins).setOnClickListener(this::onAdminsClick);
    }

    @Override
    public void run() {
        // Does nothing before onCreateView has set the bell or once detached, because
        // updateBellTint dereferences bellButton and needs an activity.
        if (bellButton == null || getActivity() == null) return;
        getActivity().runOnUiThread(this::refreshBell);
    }

    @Override
    public void setActive(boolean force) {
        // Four hours is 4 × 60 × 60 × 1000 = 14,400,000 ms; a fetch at 10:00 blocks non-forced
        // calls until 14:00, and the spinner is stopped because no request will finish it.
        if (!force && lastFetchEpoch > ChatText.nowMillis() - (4 * 60 * 60 * 1000)) { //4 hours
            refreshLayout.setRefreshing(false);
            return;
        }
        // Stamped before sending, so repeated calls made while the request is running are also
        // skipped.
        lastFetchEpoch = ChatText.nowMillis();

        ParadiseSyncRequest paradiseSyncRequest = new ParadiseSyncRequest();
        paradiseSyncRequest.setListener(new ParadiseSyncRequest.ParadiseSyncListener() {
            @Override
            public void onSuccess() {
                // The header count is reread from UserPrefs tokens after a successful sync.
                if (getView() == null || refreshLayout == null) return; //was destroyed, cancel
                refreshLayout.setRefreshing(false);
                ((TextView) getView().findViewById(R.id.heartCount)).setText(String.valueOf(UserPrefs.getInstance().getParadiseTokens()));
            }

            @Override
            public void onError(String error) {
                if (getView() == null || refreshLayout == null) return; //was destroyed, cancel
                refreshLayout.setRefreshing(false);
                // Resetting to 0 lets the next non-forced call retry instead of waiting four
                // hours.
                lastFetchEpoch = 0;
            }
        });
        paradiseSyncRequest.send();
    }

    public void dismissBellPopup() {
        if (bellPopup != null) {
            bellPopup.dismiss();
            bellPopup = null;
        }
    }

    public void updateBellTint(Context context) {
        // An empty dictionary gives the colorAccentDark tint and any entry gives selectedCell;
        // bellButton must already be set.
        if (UserPrefs.getInstance().getNewParadiseCommentsDict().length() == 0) {
            ColorStateList csl = ContextCompat.getColorStateList(context, R.color.colorAccentDark);
            bellButton.setImageTintList(csl);
        } else {
            ColorStateList csl = ContextCompat.getColorStateList(context, R.color.selectedCell);
            bellButton.setImageTintList(csl);
        }
    }

    public void showBellPopup(Activity a, AdapterView.OnItemClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.fragment_menu_bell, null, false);
        ListView lv = popupView.findViewById(R.id.notificationsTable);
        lv.setDividerHeight(0);
        lv.setAdapter(new NotificationAdapter(a));
        lv.setOnItemClickListener(listener);
        lv.setEmptyView(popupView.findViewById(R.id.emptyMsg));
        // At most eight rows size the popup, though the list holds every notification and scrolls
        // past that.
        int count = Math.min(lv.getAdapter().getCount(), 8);
        popupView.findViewById(R.id.btnDismiss).setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        popupView.findViewById(R.id.btnDismiss).setOnClickListener(v -> clearNotifications(a, v));
        int width = MediaCache2.dpToPx(a.getResources(), 300);
        // Height in dp is max(50, rows × 50 + 24): no rows gives 50, three give 174, and twelve
        // are capped at eight for 424.
        int height = MediaCache2.dpToPx(a.getResources(), Math.max(50, (count * 50) + 24));
        bellPopup = new PopupWindow(popupView, width, height);
        // The popup is focusable, and INPUT_METHOD_NOT_NEEDED keeps it from interacting with the
        // soft keyboard.
        bellPopup.setFocusable(true);
        bellPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        bellPopup.setElevation(MediaCache2.dpToPx(a.getResources(), 10));
        bellPopup.showAsDropDown(bellButton, 0, 0);
    }

    /**
     * Refreshes only an open popup; the adapter's notifyDataSetChanged reloads the notifications
     * from prefs.
     */
    public void refreshPopupList() {
        if (bellPopup != null && bellPopup.isShowing()) {
            ListView lv = bellPopup.getContentView().findViewById(R.id.notificationsTable);
            if (lv != null && lv.getAdapter() != null) {
                ((NotificationAdapter) lv.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void enter(ActionType action, boolean on) {
        if (getView() == null || getActivity() == null) return;

        // The view update is posted to the UI thread, because views must only be touched there,
        // whatever thread delivers enter.
        getActivity().runOnUiThread(() -> updateBadge(action, on));
    }

    @Override
    public void onRefresh() {
        setActive(true);
        // Every pull forces a sync; roughly one pull in ten also runs the base class refresh.
        if (Math.random() < .1) {
            super.onRefresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_paradise, container, false);

        if (savedInstanceState != null) {
            // Restoring the fetch time from epochFetched stops a recreated fragment from syncing
            // again inside the four-hour window.
            lastFetchEpoch = savedInstanceState.getLong("epochFetched", 0L);
        } else {
            lastFetchEpoch = 0L;
        }
        refreshLayout = v.findViewById(R.id.swipeContainer);
        int c = ContextCompat.getColor(getContext(), R.color.colorAccentDark);
        refreshLayout.setColorSchemeColors(c, c, c, c);
        refreshLayout.setOnRefreshListener(this);
        refreshEnabled = true;
        refreshLayout.setEnabled(true);

        //coin
        TextView heartCount = v.findViewById(R.id.heartCount);
        heartCount.setText(String.valueOf(UserPrefs.getInstance().getParadiseTokens()));
        heartCount.setOnClickListener(this::onHeartCountClick);
        v.findViewById(R.id.heartIcon).setOnClickListener(this::onHeartIconClick);

        bellButton = v.findViewById(R.id.bell);
        bellButton.setOnClickListener(this::onBellClick);
        updateBellTint(getActivity());

        //badges and menu buttons
        bindMenu(v);
        // Non-forced, so a recent fetch recorded in restored state is reused.
        setActive(false);

        // Paired with the reset in onDestroyView.
        ListenerHub.setSessionListener(this);

        return v;
    }

    @Override
    public void onDestroyView() {
        ListenerHub.setSessionListener(null);
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TypedRecord chatroom = (TypedRecord) parent.getItemAtPosition(position);
        // Only tip and ponder entries are handled; other scopes return before the dictionary is
        // touched, so they stay in the bell.
        switch (chatroom.scope) {
            case Tips:
                if (DataStore.getInstance().findTip(chatroom.id) != null)
                    startActivity(TipsCommentsActivity.createIntent(getActivity(), chatroom.id, true));
                break;
            case Ponder:
                if (PonderCache.getInstance().findPonder(chatroom.id) != null)
                    startActivity(PonderCommentsActivity.getStartIntent(getActivity(), chatroom.id, true));
                break;
            default:
                return;
        }

        // The entry is removed even when the tip or ponder was not in the local cache and nothing
        // was opened.
        JSONObject newDict = UserPrefs.getInstance().getNewParadiseCommentsDict();
        newDict.remove(chatroom.id);
        UserPrefs.getInstance().setNewParadiseCommentsDict(newDict);
        updateBellTint(getActivity());
        ListenerHub.channelReply(ActionType.Paradise, false);
        dismissBellPopup();
    }

    @Override
    public void onPause() {
        super.onPause();
        //turn off our badge
        if (UserPrefs.getInstance().isBadgingParadise()) {
            UserPrefs.getInstance().setBadgingParadise(false);
            ListenerHub.channelReply(ActionType.Paradise, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("epochFetched", lastFetchEpoch);
        super.onSaveInstanceState(outState);
    }
}
