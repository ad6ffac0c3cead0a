/*
 * Holds one static slot per callback interface and forwards calls to whatever is in it. A
 * component registers its implementation through the matching setter, and any code can then call
 * the static forwarding method, which invokes that implementation or does nothing when the slot is
 * null. Registration is last-writer-wins: a second setter call replaces the earlier listener
 * without notice. The dialog, text, alert and room slots also have clear methods that empty the
 * slot only if the passed instance is still the registered one, so a component being torn down
 * cannot remove a listener registered after it.
 */
package app.cache;

import android.location.Location;

import app.data.AnonymousComment;
import app.model.ActionType;
import app.model.AgeRange;
import app.model.AudienceGroup;
import app.model.GenderFilter;

import java.util.HashMap;

/** Static registry of UI callbacks; each call is forwarded to the registered listener, if any. */
public class ListenerHub {

    /**
     * Driven by seven hub methods, one per operation: roomSay, roomLeave, endRoom, roomSendText,
     * roomDropIn, roomAcknowledge and roomDisconnect. Its slot can also be emptied by identity
     * through clearRoomListener.
     */
    public interface RoomListener {
        void say(String text);
        void leave();
        void end();
        void sendText(String text);
        void dropIn();
        void acknowledge();
        void disconnect();
    }

    /**
     * Reached through dialogMessage and dialogMessageFlag. The flag variant takes a boxed Boolean,
     * but the hub passes a primitive boolean, so the value arriving here is autoboxed and is never
     * null.
     */
    public interface DialogListener {
        void showDialog(String text);
        void showDialogFlag(String text, Boolean flag);
    }

    /**
     * Same shape as StatusListener but held in a separate slot, driven only by noticeMessage and
     * noticeReset, so notice and status output can go to different receivers.
     */
    public interface NoticeListener {
        void show(String text);
        void reset();
    }

    /**
     * Driven only by statusMessage and resetStatus.
     */
    public interface StatusListener {
        void show(String text);
        void reset();
    }

    /**
     * Reached through alertMessage and alertMessageFlag; like the dialog and text slots, it can be
     * emptied by identity.
     */
    public interface AlertListener {
        void showAlert(String text);
        void showAlertFlag(String text, Boolean flag);
    }

    /**
     * Reached through notifyText and notifyTextFlag. This is a different slot from TextHandler,
     * which is driven by textHandle.
     */
    public interface TextListener {
        void showText(String text);
        void showTextFlag(String text, Boolean flag);
    }

    /**
     * Driven only by timerTick, which passes its label and time through unchanged.
     */
    public interface TimerListener {
        void onAudioProcessed(String text, long time);
    }

    /**
     * One of only two interfaces whose return value the hub passes back. isActive reaches callers
     * through isMediaActive, which reports false when no listener is registered.
     */
    public interface MediaListener {
        void setEnabled(boolean enabled);
        boolean isActive();
        void handleEvent(AnonymousComment event);
        void addItem(AudienceGroup demographic);
        void update(HashMap<AudienceGroup, Boolean> items);
        void stop();
        void reset();
    }

    /**
     * pairNotify hands its id and userId arguments to pair as name and time, matching them by
     * position only.
     */
    public interface PairListener {
        void pair(String name, String time);
    }

    /**
     * Driven by sessionEnter, sessionRun and sessionSetActive. sessionEnter calls its second
     * argument pause, and that value arrives here as clear.
     */
    public interface SessionListener {
        void setActive(boolean active);
        void run();
        void enter(ActionType action, boolean clear);
    }

    /**
     * Driven only by replyContent, whose pause argument arrives as clear.
     */
    public interface ReplyHandler {
        void reply(ActionType action, boolean clear);
    }

    /**
     * close, clear and setEnabled each have their own forwarder. reset is reached only through
     * resetNotifications, which also resets the resource handle.
     */
    public interface NotificationHandler {
        void close();

        void reset();

        void clear();

        void setEnabled(boolean enabled);
    }

    /**
     * One slot serves both shareContent and shareNotice, so registering a new handler replaces
     * both behaviours at once.
     */
    public interface ShareHandler {
        void notice(String text);
        void share(String source, String channel, GenderFilter selection, AgeRange range, String interest);
    }

    public interface ToggleHandler {
        void on();
        void off();
    }

    /**
     * viewStart, viewRefresh and viewNotify map to start, refresh and signal.
     */
    public interface ViewController {
        void start();
        void refresh();
        void signal();
    }

    /**
     * Reached through setRefreshRun, not through setRefreshListener, which registers it.
     */
    public interface RefreshListener {
        void refresh();
    }

    /**
     * close is reached through resourceRun. reset is reached only as the second step of
     * resetNotifications.
     */
    public interface ResourceHandle {
        void close();
        void reset();
    }

    public interface DoneListener {
        void run();
    }

    /**
     * Reached through clearHandled, which runs this callback rather than emptying any slot.
     */
    public interface ClearHandler {
        void clear();
    }

    /**
     * count is read through currentCount, which returns -1 when nothing is registered, so callers
     * can tell an absent source from a count of zero.
     */
    public interface CounterSource {
        int count();
        void update();
    }

    public interface SyncListener {
        void sync();
    }

    /**
     * Receives the platform Location object from locationUpdate as is.
     */
    public interface LocationListener2 {
        void update(Location location);
    }

    public interface ActivityHandler {
        void run();
    }

    public interface TextHandler {
        void handle(String text);
    }

    /**
     * One slot drives channelSend, channelMessage and channelReply.
     */
    public interface ChannelHandler {
        void send(SyncProcessor.SyncResult result);
        void message(String content);
        void reply(ActionType action, boolean clear);
    }

    public interface ActionHandler {
        void run();
    }

    public interface ResetListener {

        void reset();
    }

    /**
     * Each field holds at most one implementation, and null means nothing is registered. Every
     * forwarding method below checks its field for null before calling, so calls made before
     * registration, or after a slot is cleared, are silently dropped.
     */
    private static DialogListener dialogListener;
    private static TextListener textListener;
    private static AlertListener alertListener;
    private static NoticeListener noticeListener;
    private static StatusListener statusListener;
    private static SessionListener sessionListener;
    private static MediaListener mediaListener;
    private static SyncListener syncListener;
    private static PairListener pairListener;
    private static ShareHandler shareHandler;
    private static ReplyHandler replyHandler;
    private static NotificationHandler notificationHandler;
    private static ToggleHandler toggleHandler;
    private static RoomListener roomListener;
    private static ViewController viewController;
    private static TimerListener timerListener;
    private static ClearHandler clearHandler;
    private static RefreshListener refreshListener;
    private static ResourceHandle resourceHandle;
    private static DoneListener doneListener;
    private static CounterSource counterSource;
    private static LocationListener2 locationListener;
    private static ActivityHandler activityHandler;
    private static TextHandler textHandler;
    private static ChannelHandler channelHandler;
    private static ActionHandler actionHandler;
    private static ResetListener resetListener;

    /**
     * Each setter overwrites its slot unconditionally. Passing null unregisters, and setting a
     * second handler discards the first without calling it.
     */
    public static void setTextListener(TextListener handler) {
        textListener = handler;
    }

    public static void setTextHandler(TextHandler handler) {
        textHandler = handler;
    }

    public static void setDialogListener(DialogListener handler) {
        dialogListener = handler;
    }

    public static void setAlertListener(AlertListener handler) {
        alertListener = handler;
    }

    public static void setNoticeListener(NoticeListener handler) {
        noticeListener = handler;
    }

    public static void setStatusListener(StatusListener handler) {
        statusListener = handler;
    }

    public static void setTimerListener(TimerListener handler) {
        timerListener = handler;
    }

    public static void setViewController(ViewController handler) {
        viewController = handler;
    }

    public static void setMediaListener(MediaListener handler) {
        mediaListener = handler;
    }

    public static void setPairListener(PairListener handler) {
        pairListener = handler;
    }

    public static void setSessionListener(SessionListener handler) {
        sessionListener = handler;
    }

    public static void setRoomListener(RoomListener handler) {
        roomListener = handler;
    }

    public static void setSyncListener(SyncListener handler) {
        syncListener = handler;
    }

    /**
     * This slot decides the first half of resetNotifications and what notificationEnable,
     * notificationClear and notificationClose reach.
     */
    public static void setNotificationHandler(NotificationHandler handler) {
        notificationHandler = handler;
    }

    public static void setShareHandler(ShareHandler handler) {
        shareHandler = handler;
    }

    public static void setReplyHandler(ReplyHandler handler) {
        replyHandler = handler;
    }

    public static void setToggleHandler(ToggleHandler handler) {
        toggleHandler = handler;
    }

    public static void setRefreshListener(RefreshListener handler) {
        refreshListener = handler;
    }

    /**
     * The resource handle is used by two paths: resourceRun closes it, and resetNotifications
     * resets it.
     */
    public static void setResourceHandle(ResourceHandle handler) {
        resourceHandle = handler;
    }

    public static void setDoneListener(DoneListener handler) {
        doneListener = handler;
    }

    public static void setCounterSource(CounterSource handler) {
        counterSource = handler;
    }

    public static void setLocationListener(LocationListener2 handler) {
        locationListener = handler;
    }

    public static void setActivityHandler(ActivityHandler handler) {
        activityHandler = handler;
    }

    public static void setChannelHandler(ChannelHandler handler) {
        channelHandler = handler;
    }

    public static void setActionHandler(ActionHandler handler) {
        actionHandler = handler;
    }

    public static void setResetListener(ResetListener handler) {
        resetListener = handler;
    }

    public static void setClearHandler(ClearHandler handler) {
        clearHandler = handler;
    }

    /**
     * Forwarders in this pattern return nothing and report nothing. When no listener is
     * registered, the message is dropped with no error.
     */
    public static void statusMessage(String message) {
        if (statusListener != null) {
            statusListener.show(message);
        }
    }

    public static void resetStatus() {
        if (statusListener != null) {
            statusListener.reset();
        }
    }

    public static void noticeMessage(String message) {
        if (noticeListener != null) {
            noticeListener.show(message);
        }
    }

    public static void noticeReset() {
        if (noticeListener != null) {
            noticeListener.reset();
        }
    }

    public static void dialogMessage(String message) {
        if (dialogListener != null) {
            dialogListener.showDialog(message);
        }
    }

    /**
     * The primitive flag is autoboxed to the Boolean that showDialogFlag declares.
     */
    public static void dialogMessageFlag(String message, boolean flag) {
        if (dialogListener != null) {
            dialogListener.showDialogFlag(message, flag);
        }
    }

    public static void alertMessage(String message) {
        if (alertListener != null) {
            alertListener.showAlert(message);
        }
    }

    public static void alertMessageFlag(String message, boolean flag) {
        if (alertListener != null) {
            alertListener.showAlertFlag(message, flag);
        }
    }

    public static void notifyText(String message) {
        if (textListener != null) {
            textListener.showText(message);
        }
    }

    public static void notifyTextFlag(String message, boolean flag) {
        if (textListener != null) {
            textListener.showTextFlag(message, flag);
        }
    }

    public static void timerTick(String label, long time) {
        if (timerListener != null) {
            timerListener.onAudioProcessed(label, time);
        }
    }

    public static void viewStart() {
        if (viewController != null) {
            viewController.start();
        }
    }

    public static void viewRefresh() {
        if (viewController != null) {
            viewController.refresh();
        }
    }

    public static void viewNotify() {
        if (viewController != null) {
            viewController.signal();
        }
    }

    public static void setMediaEnabled(boolean flag) {
        if (mediaListener != null) {
            mediaListener.setEnabled(flag);
        }
    }

    /**
     * Returns false when no media listener is registered, so an unregistered state reads the same
     * as an inactive one.
     */
    public static boolean isMediaActive() {
        if (mediaListener != null) {
            return mediaListener.isActive();
        }
        // Default when the slot is null.
        return false;
    }

    public static void handleMediaEvent(AnonymousComment item) {
        if (mediaListener != null) {
            mediaListener.handleEvent(item);
        }
    }

    public static void addMediaItem(AudienceGroup item) {
        if (mediaListener != null) {
            mediaListener.addItem(item);
        }
    }

    public static void mediaUpdate(HashMap<AudienceGroup, Boolean> items) {
        if (mediaListener != null) {
            mediaListener.update(items);
        }
    }

    public static void stopMedia() {
        if (mediaListener != null) {
            mediaListener.stop();
        }
    }

    public static void resetMedia() {
        if (mediaListener != null) {
            mediaListener.reset();
        }
    }

    /**
     * Runs the ResetListener, which is separate from the media, status, notice and notification
     * resets.
     */
    public static void resetRun() {
        if (resetListener != null) {
            resetListener.reset();
        }
    }

    /**
     * Although its name starts with set, this forwards a refresh call; registration happens
     * through setRefreshListener.
     */
    public static void setRefreshRun() {
        if (refreshListener != null) {
            refreshListener.refresh();
        }
    }

    /**
     * Calls close on the handle; the handle's reset is reached only through resetNotifications.
     */
    public static void resourceRun() {
        if (resourceHandle != null) {
            resourceHandle.close();
        }
    }

    public static void doneRun() {
        if (doneListener != null) {
            doneListener.run();
        }
    }

    public static void counterUpdate() {
        if (counterSource != null) {
            counterSource.update();
        }
    }

    /**
     * The value -1 marks "no source registered". A registered source's own count, even zero, is
     * returned unchanged.
     */
    public static int currentCount() {
        if (counterSource != null) {
            return counterSource.count();
        }
        // Sentinel for an empty slot.
        return -1;
    }

    /**
     * The pause argument is passed as the listener's clear parameter.
     */
    public static void sessionEnter(ActionType type, boolean pause) {
        if (sessionListener != null) {
            sessionListener.enter(type, pause);
        }
    }

    public static void sessionRun() {
        if (sessionListener != null) {
            sessionListener.run();
        }
    }

    public static void sessionSetActive(boolean active) {
        if (sessionListener != null) {
            sessionListener.setActive(active);
        }
    }

    public static void syncNow() {
        if (syncListener != null) {
            syncListener.sync();
        }
    }

    /**
     * The id and userId values fill the listener's name and time parameters, in that order.
     */
    public static void pairNotify(String id, String userId) {
        if (pairListener != null) {
            pairListener.pair(id, userId);
        }
    }

    /**
     * All five arguments are forwarded in the same order to ShareHandler.share.
     */
    public static void shareContent(String source, String channel, GenderFilter selected,
                                    AgeRange range, String response) {
        if (shareHandler != null) {
            shareHandler.share(source, channel, selected, range, response);
        }
    }

    public static void actionRun() {
        if (actionHandler != null) {
            actionHandler.run();
        }
    }

    /**
     * Uses the same handler as shareContent, so it is dropped too when that slot is empty.
     */
    public static void shareNotice(String message) {
        if (shareHandler != null) {
            shareHandler.notice(message);
        }
    }

    /**
     * The pause value reaches the handler as its clear parameter.
     */
    public static void replyContent(ActionType action, boolean pause) {
        if (replyHandler != null) {
            replyHandler.reply(action, pause);
        }
    }

    public static void notificationEnable(boolean flag) {
        if (notificationHandler != null) {
            notificationHandler.setEnabled(flag);
        }
    }

    public static void notificationClear() {
        if (notificationHandler != null) {
            notificationHandler.clear();
        }
    }

    public static void notificationClose() {
        if (notificationHandler != null) {
            notificationHandler.close();
        }
    }

    /** Resets the notification handler, then the resource handle. */
    public static void resetNotifications() {
        // The two checks are independent, so the resource handle is still reset when no
        // notification handler is registered, and the reverse.
        if (notificationHandler != null) {
            notificationHandler.reset();
        }
        // Runs after the notification reset, so a resource handle that depends on that state sees
        // it already reset.
        if (resourceHandle != null) {
            resourceHandle.reset();
        }
    }

    public static void toggleOn() {
        if (toggleHandler != null) {
            toggleHandler.on();
        }
    }

    public static void toggleOff() {
        if (toggleHandler != null) {
            toggleHandler.off();
        }
    }

    public static void roomSay(String message) {
        if (roomListener != null) {
            roomListener.say(message);
        }
    }

    public static void roomLeave() {
        if (roomListener != null) {
            roomListener.leave();
        }
    }

    /**
     * disconnect and leave are separate listener calls; the hub does not relate them.
     */
    public static void roomDisconnect() {
        if (roomListener != null) {
            roomListener.disconnect();
        }
    }

    /**
     * Forwards to end, which is distinct from leave and disconnect on the same listener.
     */
    public static void endRoom() {
        if (roomListener != null) {
            roomListener.end();
        }
    }

    public static void roomSendText(String message) {
        if (roomListener != null) {
            roomListener.sendText(message);
        }
    }

    public static void roomDropIn() {
        if (roomListener != null) {
            roomListener.dropIn();
        }
    }

    public static void roomAcknowledge() {
        if (roomListener != null) {
            roomListener.acknowledge();
        }
    }

    public static void locationUpdate(Location location) {
        if (locationListener != null) {
            locationListener.update(location);
        }
    }

    public static void activityStart() {
        if (activityHandler != null) {
            activityHandler.run();
        }
    }

    public static void textHandle(String content) {
        if (textHandler != null) {
            textHandler.handle(content);
        }
    }

    /**
     * The SyncResult is handed to the channel handler as is.
     */
    public static void channelSend(SyncProcessor.SyncResult result) {
        if (channelHandler != null) {
            channelHandler.send(result);
        }
    }

    public static void channelMessage(String result) {
        if (channelHandler != null) {
            channelHandler.message(result);
        }
    }

    public static void channelReply(ActionType action, boolean clear) {
        if (channelHandler != null) {
            channelHandler.reply(action, clear);
        }
    }

    //! Memory management
    public static void clearDialogListener(DialogListener handler) {
        // Compares by identity with ==, so the slot is emptied only when the caller passes the
        // exact instance currently stored. For example, if A registers, B registers and then A
        // clears, B stays registered.
        if (dialogListener == handler) {
            dialogListener = null;
        }
    }

    public static void clearTextListener(TextListener handler) {
        if (textListener == handler) {
            textListener = null;
        }
    }

    public static void clearAlertListener(AlertListener handler) {
        if (alertListener == handler) {
            alertListener = null;
        }
    }

    /**
     * Same identity rule as the other clear methods, applied to the room slot.
     */
    public static void clearRoomListener(RoomListener room) {
        if (roomListener == room) {
            roomListener = null;
        }
    }

    /**
     * Unlike the clear methods above, this runs the ClearHandler callback and leaves every slot as
     * it is.
     */
    public static void clearHandled() {
        if (clearHandler != null) {
            clearHandler.clear();
        }
    }
}
