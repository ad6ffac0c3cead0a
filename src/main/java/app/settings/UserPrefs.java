/*
 * Keeps a process-wide, in-memory copy of user preferences and mirrors each value into one private
 * SharedPreferences file. load(Context) opens the file and fills the fields, and it must run
 * before any method that reads or writes prefs, because prefs is null until then. Most setters
 * update the field and then write the same value under its key with apply(). The four JSON dicts
 * are parsed from stored strings on first use and kept in memory.
 * addReportingTime/isReportingBlocked and setSocialPostedTime/getSocialPostedTime each pair up to
 * rate-limit actions through a stored list of recent times.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.backup.ErrorLogger;

import app.cache.ContactCache;
import app.cache.DeviceInfo;
import app.cache.ChatText;

import app.model.FeedFilter;
import app.model.LogTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPrefs {
    //Values here mirror entries in SharedPreferences

    private static UserPrefs instance;
    /**
     * Null until load runs, so every getter or setter that touches prefs throws
     * NullPointerException before then.
     */
    private SharedPreferences prefs;
    /**
     * Rebuilt from the same preferences on every call to load.
     */
    public UserSettings cache;

    /**
     * Each badge or notice flag below is stored under a key identical to its field name, and load
     * reads each one with a default of false.
     */
    private boolean isNewAnswerQuestion;
    private boolean isBadgingAnswer;
    private boolean isBadgingAsk;
    private boolean isBadgingDiscover;
    private boolean isBadgingParadise;
    private boolean isBadgingPonder;
    private boolean isBadgingPulse;
    private boolean isBadgingSocialize;
    private boolean isBadgingTips;
    private boolean isNewPendingContact;
    private String token;
    private String pushId;
    private boolean registeredForParadise;
    private int paradiseTokens;
    /**
     * Parsed on first use, either by setSocialPostedTime or getSocialPostedTime. Each key holds a
     * JSONArray of post times, oldest first, never longer than the buffer size those two methods
     * compute.
     */
    private JSONObject socialPostedTimesDict;//keyed by FeedFilter
    /**
     * load fills this with a copy of the stored string set. getDeletedMessageStamps hands out this
     * same set.
     */
    private HashSet<String> deletedMessageStamps;
    /**
     * Sorting is by String order, so "10" sorts before "9".
     */
    private ArrayList<String> sentQuestions; //kept sorted
    /**
     * newParadiseCommentsDict, newPulseCommentsDict and pulseFetchedTimesDict are parsed on first
     * get and reset to null by load. queuedRESTDict is parsed on first get and load does not reset
     * it.
     */
    private JSONObject newParadiseCommentsDict;
    private JSONObject newPulseCommentsDict;
    private JSONObject pulseFetchedTimesDict;
    private JSONObject queuedRESTDict;
    private long profileChangedTime;
    private long lastOperationTime;
    private long lastParadisePonderPulled;
    private long lastParadiseTipsPulled;
    private long lastParadiseMixerPulled;
    private long lastSyncTime;
    private int totalSubscriptions;
    private int numOpened;
    private int reputationLastSaved;
    private int syncFailedCount;
    private int thankedCount;
    private int usefulness;
    private int versionSaved;
    private int tabIndexSaved;
    private int pulseScope;
    private int questionTabIndex;
    private int pulsePostCount;
    /**
     * Also sizes the Pulse buffer in the social posted-times logic at 3 * pulseLimit, so the
     * default gives 6.
     */
    private int pulseLimit; //defaults to 2
    private int ponderLimit;
    private int questionBlockLimit;
    private int tutorialLastShownVersion;

    /**
     * Private so that instances only come from getInstance.
     */
    private UserPrefs() {
    }

    /**
     * Synchronized so that two threads cannot each create an instance. The instance it returns
     * holds default field values until load is called.
     */
    public static synchronized UserPrefs getInstance() {
        if (instance == null) {
            instance = new UserPrefs();
        }
        return instance;
    }

    public int getSyncFailedCount() {
        return syncFailedCount;
    }

    /**
     * Writes only the preference. No field mirrors this key.
     */
    public void markAppRated() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hasRatedApp", true);
        editor.apply();
    }

    public int getTabIndex() {
        return tabIndexSaved;
    }

    //Keeps the last ten report times; ten reports within 20 minutes store only a time 20 minutes ahead
    public void addReportingTime(long time) {
        // The default "0" makes split return at least one element, so reportingTime[0] always
        // exists. A first call on empty storage therefore saves "0;time".
        String[] reportingTime = prefs.getString("reportingTimes", "" + 0).split(";");
        StringBuilder rTime = new StringBuilder();
        // Burst case. Example: ten entries with the first at T and a new report at T + 5 min,
        // which is under 1,200,000 ms. The whole list is replaced by the single value now + 20
        // min, and isReportingBlocked then reads that as its first entry. A non-numeric first
        // entry makes Long.parseLong throw, and nothing here catches it.
        if (reportingTime.length >= 10 && time - Long.parseLong(reportingTime[0]) < 1000 * 60 * 20)
            rTime.append(ChatText.nowMillis() + 1000 * 60 * 20);
        else {
            // With ten or more entries the oldest one is skipped, so the saved list never grows
            // past ten. Example: ten entries become entries 2..10 plus the new time.
            int txIndex = (reportingTime.length > 9) ? 1 : 0;
            while (txIndex < reportingTime.length) {
                rTime.append(reportingTime[txIndex]).append(";");
                txIndex++;
            }
            rTime.append(time);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("reportingTimes", rTime.toString());
        // commit writes to disk before returning, unlike the apply calls elsewhere. Its boolean
        // result is ignored.
        editor.commit();
    }

    public int getThankedCount() {
        return thankedCount;
    }

    public void setReputationLastSaved(int vote) {
        reputationLastSaved = vote;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("reputationLastSaved", reputationLastSaved);
        editor.apply();
    }

    public String getToken() {
        return token;
    }

    /**
     * Stores the caller's own list and sorts it in place, so the caller sees it reordered. The
     * value is persisted as a string set, which drops duplicates and order; load sorts it again
     * for that reason.
     */
    public void setSentQuestions(ArrayList<String> tempSavedUpdate) {
        sentQuestions = tempSavedUpdate;
        Collections.sort(sentQuestions); //needed because the order will become haphazard inside of settings

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("sentQuestions", new HashSet<>(sentQuestions));
        editor.apply();
    }

    public int getTotalSubscriptions() {
        return totalSubscriptions;
    }

    /**
     * Appends one post time to the per-filter buffer and saves the whole dict as a string. Any
     * JSON or parsing failure is logged and swallowed, and prefs is then left unchanged.
     */
    public void setSocialPostedTime(FeedFilter feedFilter, long socialPostedTime) {
        try {
            if (socialPostedTimesDict == null)
                socialPostedTimesDict = DeviceInfo.toJsonObject(prefs.getString("socialPostedTimes", ""));
            // A filter's first post creates an empty array for it.
            if (!socialPostedTimesDict.has(feedFilter.toString()))
                socialPostedTimesDict.put(feedFilter.toString(), new JSONArray());

            // Must match the formula in getSocialPostedTime. Pulse keeps 3 * pulseLimit times,
            // Tips keeps 8, and every other filter keeps 2.
            int maxQuickBufferSize = (feedFilter == FeedFilter.Pulse) ? 3 * pulseLimit
                    : (feedFilter == FeedFilter.Tips) ? 8 : 2;

            JSONArray postedTimes = socialPostedTimesDict.getJSONArray(feedFilter.toString());
            // Only one entry is removed per call. If pulseLimit has been lowered, an array longer
            // than the new size shrinks by at most one per post.
            if (postedTimes.length() >= maxQuickBufferSize)//drop the oldest time once the buffer is full
                postedTimes.remove(0);
            postedTimes.put(socialPostedTime);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("socialPostedTimes", DeviceInfo.jsonToString(socialPostedTimesDict));
            editor.apply();
        } catch (Exception e) {
            ErrorLogger.log(LogTag.Other, "setSocialPostedTimes failed: " + e.toString());
        }
    }

    public int getTutorialLastShownVersion() {
        return tutorialLastShownVersion;
    }

    public void setSyncFailedCount(int count) {
        syncFailedCount = count;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("syncFailedCount", syncFailedCount);
        editor.apply();
    }

    public int getUsefulness() {
        return usefulness;
    }

    public void setTabIndex(int newTabIndexSaved) {
        tabIndexSaved = newTabIndexSaved;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tabIndexSaved", tabIndexSaved);
        editor.apply();
    }

    public int getVersionSaved() {
        return versionSaved;
    }

    public void setThankedCount(int count) {
        thankedCount = count;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("thankedCount", count);
        editor.apply();
    }

    /**
     * The key is "NumOpened", with a capital letter, which differs from the field name.
     */
    public void incrementNumOpened() {
        numOpened++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NumOpened", numOpened);
        editor.apply();
    }

    public void setToken(String newToken) {
        token = newToken;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.apply();
    }

    public void incrementPulsePostCount() {
        pulsePostCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pulsePostCount", pulsePostCount);
        editor.apply();
    }

    public void setTotalSubscriptions(int subscriptions) {
        totalSubscriptions = subscriptions;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("totalSubscriptions", totalSubscriptions);
        editor.apply();
    }

    public void incrementThankedCount() {
        thankedCount++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("thankedCount", thankedCount);
        editor.apply();
    }

    public void setTutorialLastShownVersion(int tutVersion) {
        tutorialLastShownVersion = tutVersion;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TutorialLastShownVersion", tutVersion);
        editor.apply();
    }

    /**
     * Opens the private preference file and copies every mirrored value into its field, using the
     * defaults shown when a key is missing. Any exception is logged and not rethrown. Fields not
     * yet reached keep their earlier values, and prefs stays null if opening the file failed.
     * Calling it again reloads everything from storage.
     */
    public void load(Context context) {
        try {
            prefs = context.getSharedPreferences("RalvoVelPreferences", Context.MODE_PRIVATE);
            cache = new UserSettings(prefs);

            isBadgingAsk = prefs.getBoolean("isBadgingAsk", false);
            isBadgingAnswer = prefs.getBoolean("isBadgingAnswer", false);
            isBadgingSocialize = prefs.getBoolean("isBadgingSocialize", false);
            isBadgingDiscover = prefs.getBoolean("isBadgingDiscover", false);
            isBadgingTips = prefs.getBoolean("isBadgingTips", false);
            isBadgingPonder = prefs.getBoolean("isBadgingPonder", false);
            isBadgingParadise = prefs.getBoolean("isBadgingParadise", false);
            isNewPendingContact = prefs.getBoolean("isNewPendingContact", false);
            isBadgingPulse = prefs.getBoolean("isBadgingPulse", false);
            isNewAnswerQuestion = prefs.getBoolean("isNewAnswerQuestion", false);

            pushId = prefs.getString("PushID", "");
            token = prefs.getString("token", "");
            registeredForParadise = prefs.getBoolean("registeredForParadise", false);
            paradiseTokens = prefs.getInt("paradiseTokens", 0);

            lastSyncTime = prefs.getLong("LastSyncTime", 0);
            lastParadisePonderPulled = prefs.getLong("lastParadisePonderPulled", 0);
            lastParadiseTipsPulled = prefs.getLong("lastParadiseTipsPulled", 0);
            lastParadiseMixerPulled = prefs.getLong("lastParadiseMixerPulled", 0);
            lastOperationTime = prefs.getLong("lastOperationTime", 0);
            profileChangedTime = prefs.getLong("profileChanged", 0);

            totalSubscriptions = prefs.getInt("totalSubscriptions", 0);
            reputationLastSaved = prefs.getInt("reputationLastSaved", 0);
            syncFailedCount = prefs.getInt("syncFailedCount", 0);
            // Unlike most counters, usefulness defaults to 5. pulseLimit defaults to 2 and
            // questionBlockLimit to 5 below.
            usefulness = prefs.getInt("usefulness", 5);
            tutorialLastShownVersion = prefs.getInt("TutorialLastShownVersion", 0);
            versionSaved = prefs.getInt("VersionSaved", 0);
            numOpened = prefs.getInt("NumOpened", 0);
            thankedCount = prefs.getInt("thankedCount", 0);
            tabIndexSaved = prefs.getInt("tabIndexSaved", 0);
            pulseScope = prefs.getInt("pulseScopeSaved", 0);
            questionTabIndex = prefs.getInt("questionTabIndexSaved", 0);
            pulsePostCount = prefs.getInt("pulsePostCount", 0);

            pulseLimit = prefs.getInt("pulseLimit", 2);
            ponderLimit = prefs.getInt("ponderLimit", 0);
            questionBlockLimit = prefs.getInt("questionBlockLimit", 5);
            // Copied because the set returned by getStringSet must not be modified.
            // deletedMessageStamps is handed out and edited by callers.
            deletedMessageStamps = new HashSet<>(prefs.getStringSet("DeletedMessagesTimeStamp", new HashSet<>()));

            sentQuestions = new ArrayList<>(prefs.getStringSet("sentQuestions", new HashSet<>()));
            // The placeholder list is used as given, without sorting, and it is not written to
            // prefs until setSentQuestions runs.
            if (sentQuestions.size() == 0) //placeholder entries when nothing has been saved yet
                sentQuestions = new ArrayList<>(Arrays.asList("-3", "-2", "-1", "0"));
            else
                Collections.sort(sentQuestions);


            // Dropping these parsed copies makes the next getter parse them again from the freshly
            // loaded preferences.
            newParadiseCommentsDict = null;
            newPulseCommentsDict = null;
            pulseFetchedTimesDict = null;
        } catch (Exception e) {
            ErrorLogger.log(LogTag.Preferences, e.toString());
        }
    }

    public void setUsefulness(int rating) {
        usefulness = rating;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("usefulness", usefulness);
        editor.apply();
    }

    public boolean isBadgingAnswer() {
        return this.isBadgingAnswer;
    }

    public void setVersionSaved(int version) {
        versionSaved = version;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("VersionSaved", versionSaved);
        editor.apply();
    }

    public boolean isBadgingAsk() {
        return this.isBadgingAsk;
    }

    public boolean isBadgingDiscover() {
        return this.isBadgingDiscover;
    }

    public boolean isBadgingParadise() {
        return this.isBadgingParadise;
    }

    public boolean isBadgingPonder() {
        return this.isBadgingPonder;
    }

    public boolean isBadgingPulse() {
        return this.isBadgingPulse;
    }

    public boolean isBadgingSocialize() {
        return this.isBadgingSocialize;
    }

    public boolean isBadgingTips() {
        return this.isBadgingTips;
    }

    public boolean isNewAnswerQuestion() {
        return this.isNewAnswerQuestion;
    }

    public boolean isNewPendingContact() {
        return this.isNewPendingContact;
    }

    /**
     * Returns true only when the first stored reporting time lies in the future, which happens
     * after the burst case in addReportingTime. Admins are never blocked, and isAdmin is checked
     * first, so an admin skips the parse. With the default "0", the first entry is 0 and never
     * exceeds the current time.
     */
    public boolean isReportingBlocked() {
        String[] rTime = prefs.getString("reportingTimes", "" + 0).split(";");
        return !ContactCache.isAdmin() && Long.parseLong(rTime[0]) > ChatText.nowMillis();
    }

    public void setBadgingAnswer(boolean isBadging) {
        this.isBadgingAnswer = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingAnswer", isBadging);
        editor.apply();
    }

    public void setBadgingAsk(boolean isBadging) {
        this.isBadgingAsk = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingAsk", isBadging);
        editor.apply();
    }

    public void setBadgingDiscover(boolean isBadging) {
        this.isBadgingDiscover = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingDiscover", isBadging);
        editor.apply();
    }

    /**
     * Returns the live set. Changes to it are visible here but are not saved until
     * setDeletedMessageStamps is called.
     */
    public HashSet<String> getDeletedMessageStamps() {
        return deletedMessageStamps;
    }

    public void setBadgingParadise(boolean isBadging) {
        this.isBadgingParadise = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingParadise", isBadging);
        editor.apply();
    }

    public void setBadgingPonder(boolean isBadging) {
        this.isBadgingPonder = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingPonder", this.isBadgingPonder);
        editor.apply();
    }

    public long getLastOperationTime() {
        return lastOperationTime;
    }

    public void setBadgingPulse(boolean isBadging) {
        this.isBadgingPulse = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingPulse", isBadging);
        editor.apply();
    }

    public long getLastParadiseMixerPulled() {
        return lastParadiseMixerPulled;
    }

    public void setBadgingSocialize(boolean isBadging) {
        this.isBadgingSocialize = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingSocialize", isBadging);
        editor.apply();
    }

    public long getLastParadisePonderPulled() {
        return lastParadisePonderPulled;
    }

    public void setBadgingTips(boolean isBadging) {
        this.isBadgingTips = isBadging;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isBadgingTips", isBadging);
        editor.apply();
    }

    public long getLastParadiseTipsPulled() {
        return lastParadiseTipsPulled;
    }

    /**
     * Replaces the field with the given set and saves it under "DeletedMessagesTimeStamp", the key
     * load reads.
     */
    public void setDeletedMessageStamps(HashSet<String> newDeletedMessageStamps) {
        this.deletedMessageStamps = newDeletedMessageStamps;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("DeletedMessagesTimeStamp", deletedMessageStamps);
        editor.apply();
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastOperationTime(long time) {
        lastOperationTime = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastOperationTime", time);
        editor.apply();
    }

    /**
     * Returns the live parsed object. Edits to it persist only through setNewParadiseCommentsDict.
     */
    public JSONObject getNewParadiseCommentsDict() {
        if (newParadiseCommentsDict == null)
            newParadiseCommentsDict = DeviceInfo.toJsonObject(prefs.getString("newParadiseCommentsDict", ""));
        return newParadiseCommentsDict;
    }

    public void setLastParadiseMixerPulled(long time) {
        lastParadiseMixerPulled = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastParadiseMixerPulled", time);
        editor.apply();
    }

    /**
     * Same lazy parse-and-cache rule as the Paradise comments dict, under its own key.
     */
    public JSONObject getNewPulseCommentsDict() {
        if (newPulseCommentsDict == null)
            newPulseCommentsDict = DeviceInfo.toJsonObject(prefs.getString("newPulseCommentsDict", ""));
        return newPulseCommentsDict;
    }

    public void setLastParadisePonderPulled(long newLastParadisePonderPulled) {
        lastParadisePonderPulled = newLastParadisePonderPulled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastParadisePonderPulled", newLastParadisePonderPulled);
        editor.apply();
    }

    /**
     * Splits the stored semicolon-separated string. With nothing stored, it returns the single
     * element "0".
     */
    public String[] getNotificationTimes() {
        return prefs.getString("notificationTimes", "" + 0).split(";");
    }

    public void setLastParadiseTipsPulled(long time) {
        lastParadiseTipsPulled = time;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("lastParadiseTipsPulled", time);
        editor.apply();
    }

    public int getNumOpened() {
        return numOpened;
    }

    public void setLastSyncTime(long newLastSyncTime) {
        lastSyncTime = newLastSyncTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("LastSyncTime", newLastSyncTime);
        editor.apply();
    }

    /**
     * Returns 0 when the filter has no array, or when its array holds fewer times than the buffer
     * size. Otherwise it returns the oldest stored time. Example: Pulse with pulseLimit 2 and six
     * stored times returns the first of the six. A failure inside the try returns 0, but the lazy
     * parse above is outside the try.
     */
    public long getSocialPostedTime(FeedFilter feedFilter) {
        if (socialPostedTimesDict == null)
            socialPostedTimesDict = DeviceInfo.toJsonObject(prefs.getString("socialPostedTimes", ""));
        long achieveRate = 0;
        try {
            if (!socialPostedTimesDict.has(feedFilter.toString()))
                return 0;//no records means you can post
            // Keep in step with the size computed in setSocialPostedTime.
            int maxQuickBufferSize = (feedFilter == FeedFilter.Pulse) ? 3 * pulseLimit
                    : (feedFilter == FeedFilter.Tips) ? 8 : 2;
            if (socialPostedTimesDict.getJSONArray(feedFilter.toString()).length() < maxQuickBufferSize)
                return 0;//the limit has not been reached, so you can post
            achieveRate = Long.parseLong(socialPostedTimesDict.getJSONArray(feedFilter.toString()).get(0).toString());
        } catch (Exception e) {
        }
        return achieveRate;
    }

    public void setNewAnswerQuestion(boolean isNewAnswerQuestion) {
        this.isNewAnswerQuestion = isNewAnswerQuestion;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isNewAnswerQuestion", isNewAnswerQuestion);
        editor.apply();
    }

    /**
     * Reads straight from prefs on every call. No field caches this value.
     */
    public String getOwnerUsername() {
        return prefs.getString("OwnerUsername", "");
    }

    public void setNewParadiseCommentsDict(JSONObject newComment) {
        newParadiseCommentsDict = newComment;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("newParadiseCommentsDict", DeviceInfo.jsonToString(newComment));
        editor.apply();
    }

    public int getParadiseTokens() {
        return paradiseTokens;
    }

    public void setNewPendingContact(boolean isChanged) {
        this.isNewPendingContact = isChanged;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isNewPendingContact", isChanged);
        editor.apply();
    }

    public int getPonderLimit() {
        return ponderLimit;
    }

    public void setNewPulseCommentsDict(JSONObject newComment) {
        newPulseCommentsDict = newComment;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("newPulseCommentsDict", DeviceInfo.jsonToString(newComment));
        editor.apply();
    }

    public long getProfileChangedTime() {
        return profileChangedTime;
    }

    /**
     * Saves timeStamp alone as the whole "notificationTimes" string. getNotificationTimes then
     * returns a one-element array.
     */
    public void setNotificationTime(String[] time, long timeStamp) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("notificationTimes", timeStamp + "");
        editor.apply();
    }

    /**
     * Parsed from prefs on first call and cached. load resets it to null, so it is parsed again
     * after a reload.
     */
    public JSONObject getPulseFetchedTimesDict() {
        if (pulseFetchedTimesDict == null)
            pulseFetchedTimesDict = DeviceInfo.toJsonObject(prefs.getString("pulseFetchedTimesDict", ""));
        return pulseFetchedTimesDict;
    }

    /**
     * Writes only the preference, which getOwnerUsername reads back directly.
     */
    public void setOwnerUsername(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("OwnerUsername", name);
        editor.apply();
    }

    public int getPulseLimit() {
        return pulseLimit;
    }

    public void setParadiseTokens(int tokens) {
        paradiseTokens = tokens;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("paradiseTokens", paradiseTokens);
        editor.apply();
    }

    public int getPulsePostCount() {
        return pulsePostCount;
    }

    public void setPonderLimit(int pondLimit) {
        ponderLimit = pondLimit;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("ponderLimit", ponderLimit);
        editor.apply();
    }

    public int getPulseScope() {
        return pulseScope;
    }

    public void setProfileChangedTime(long timeStamp) {
        profileChangedTime = timeStamp;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("profileChanged", profileChangedTime);
        editor.apply();
    }

    public String getPushId() {
        return pushId;
    }

    public void setPulseFetchedTimesDict(JSONObject pulseFetchedTimesDict) {
        this.pulseFetchedTimesDict = pulseFetchedTimesDict;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pulseFetchedTimesDict", DeviceInfo.jsonToString(pulseFetchedTimesDict));
        editor.apply();
    }

    public int getQuestionBlockLimit() {
        return questionBlockLimit;
    }

    /**
     * Changing this value immediately changes the Pulse buffer size used by both social
     * posted-time methods.
     */
    public void setPulseLimit(int pulsingLimit) {
        pulseLimit = pulsingLimit;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pulseLimit", pulseLimit);
        editor.apply();
    }

    public int getQuestionTabIndex() {
        return questionTabIndex;
    }

    public void setPulseScope(int scope) {
        pulseScope = scope;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pulseScopeSaved", scope);
        editor.apply();
    }

    /**
     * Parsed on first call and, unlike the other three dicts, not cleared by load. A reload keeps
     * the copy already in memory.
     */
    public JSONObject getQueuedRESTDict() {
        if (queuedRESTDict == null)
            queuedRESTDict = DeviceInfo.toJsonObject(prefs.getString("queuedRESTDict", ""));
        return queuedRESTDict;
    }

    public void setPushId(String id) {
        pushId = id;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("PushID", pushId);
        editor.apply();
    }

    public int getReputationLastSaved() {
        return reputationLastSaved;
    }

    public void setQuestionTabIndex(int tabIndex) {
        questionTabIndex = tabIndex;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionTabIndexSaved", questionTabIndex);
        editor.apply();
    }

    /**
     * Returns the live list. Sorting or editing it changes this field without saving it.
     */
    public ArrayList<String> getSentQuestions() {
        return sentQuestions;
    }

    /**
     * Replaces the cached queue with the given object and saves its string form. Later edits to
     * that same object are not saved until this is called again.
     */
    public void setQueuedRESTDict(JSONObject queue) {
        queuedRESTDict = queue;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("queuedRESTDict", DeviceInfo.jsonToString(queue));
        editor.apply();
    }
}
