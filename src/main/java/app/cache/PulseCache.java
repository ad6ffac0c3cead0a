/*
 * Caches pulse posts on top of PostCache, loading missing ones from PostDao, and tracks an
 * activity time for each audience group, persisted in UserPrefs. checkNewActivity compares
 * incoming group times with the stored ones and sends one flag per group to ListenerHub.
 * saveActivityTime records a new time and rewrites the whole stored dictionary. Static helpers map
 * an Emotion to a drawable and decide, from the current contact's filters, which audiences apply.
 */
package app.cache;

import co.ralvovel.ralvovel.R;

import app.backup.ErrorLogger;

import app.data.ActionMeta;
import app.data.AnonymousComment;
import app.data.AnonymousReply;
import app.data.Message;

import app.messaging.Analytics;

import app.model.AgeRange;
import app.model.AudienceGroup;
import app.model.Emotion;
import app.model.GenderFilter;
import app.model.LogTag;
import app.model.Tab;

import app.settings.UserPrefs;

import data.ActionMetaDao;
import data.PostDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/** In-memory cache of pulse posts, falling back to the local database. */
public class PulseCache extends PostCache<AnonymousComment, AnonymousReply> {

    //region Initialization
    private static PulseCache instance = null;
    /**
     * Last stored time per audience group; null until loadActivityTimes reads it from UserPrefs.
     */
    private HashMap<AudienceGroup, Long> activityTimes;

    /**
     * Lazily builds the single instance and fills its inherited maps.
     */
    public static synchronized PulseCache getInstance() {

        if (instance == null) {
            instance = new PulseCache();

            instance.posts = new HashMap<>();
            instance.bitmaps = new HashMap<>();
            instance.files = new HashMap<>();
        }

        return instance;
    }
    //endregion

    private void loadActivityTimes() {
        // Loads only once, and any group missing from the stored dictionary defaults to 0. The
        // dictionary's keys are the group names from toString.
        if (activityTimes == null) {

            activityTimes = new HashMap<>();

            JSONObject jsnDict = UserPrefs.getInstance().getPulseFetchedTimesDict();

            activityTimes.put(AudienceGroup.World, jsnDict.optLong(AudienceGroup.World.toString(), 0));
            activityTimes.put(AudienceGroup.Teens, jsnDict.optLong(AudienceGroup.Teens.toString(), 0));
            activityTimes.put(AudienceGroup.Sophisticated, jsnDict.optLong(AudienceGroup.Sophisticated.toString(), 0));
            activityTimes.put(AudienceGroup.VIPs, jsnDict.optLong(AudienceGroup.VIPs.toString(), 0));
            activityTimes.put(AudienceGroup.Updates, jsnDict.optLong(AudienceGroup.Updates.toString(), 0));
        }
    }

    /**
     * newEntries is keyed by each group's ordinal as a string, unlike the name keys of the stored
     * dictionary. A missing key reads as 0.
     */
    public void checkNewActivity(JSONObject newEntries) {

        HashMap<AudienceGroup, Boolean> result = new HashMap<>();

        loadActivityTimes();

        // A group is flagged only when its incoming time is newer than the stored one. Every group
        // except VIPs must also pass a 1-in-4 random draw. Example: with 100 stored and 150
        // incoming, VIPs is always true, while World is true only when Math.random() returns below
        // 0.25.
        result.put(AudienceGroup.World, (newEntries.optLong(String.valueOf(AudienceGroup.World.ordinal()), 0) > activityTimes.get(AudienceGroup.World)) && (Math.random() < 0.25));
        result.put(AudienceGroup.Teens, (newEntries.optLong(String.valueOf(AudienceGroup.Teens.ordinal()), 0) > activityTimes.get(AudienceGroup.Teens)) && (Math.random() < 0.25));
        result.put(AudienceGroup.Sophisticated, (newEntries.optLong(String.valueOf(AudienceGroup.Sophisticated.ordinal()), 0) > activityTimes.get(AudienceGroup.Sophisticated)) && (Math.random() < 0.25));
        result.put(AudienceGroup.VIPs, (newEntries.optLong(String.valueOf(AudienceGroup.VIPs.ordinal()), 0) > activityTimes.get(AudienceGroup.VIPs)));
        result.put(AudienceGroup.Updates, (newEntries.optLong(String.valueOf(AudienceGroup.Updates.ordinal()), 0) > activityTimes.get(AudienceGroup.Updates)) && (Math.random() < 0.25));

        // The stored times are not updated here; saveActivityTime does that.
        ListenerHub.mediaUpdate(result);
    }

    public static int getCategoryIcon(Emotion emotion) {

        // Annoyed and Anger share one icon, and any Emotion not listed falls through to the joy
        // icon. A null emotion throws when switched on.
        switch (emotion) {
            case Love:
                return R.drawable.ic_pulse_categories_love;
            case Joy:
                return R.drawable.ic_pulse_categories_joy;
            case Curious:
                return R.drawable.ic_pulse_categories_curious;
            case Sadness:
                return R.drawable.ic_pulse_categories_sad;
            case Annoyed:
            case Anger:
                return R.drawable.ic_pulse_categories_annoyed;
            case Excited:
                return R.drawable.ic_pulse_categories_excited;
            case Humble:
                return R.drawable.ic_pulse_categories_humble;
            case Bored:
                return R.drawable.ic_pulse_categories_bored;
            case Worried:
                return R.drawable.ic_pulse_categories_worried;
        }

        return R.drawable.ic_pulse_categories_joy;
    }

    /**
     * True for special users, for contacts whose gender and age filters are both All, and for
     * contacts whose age filter is In20s or Above20s. When both filters are All, this and
     * isYoungAudience both hold.
     */
    public static boolean isAdultAudience() {
        return ContactCache.isSpecialUser() || (ContactCache.getInstance().getCurrentContact().genderFilter == GenderFilter.All && ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.All) || ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.In20s || ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.Above20s;
    }

    public static boolean isYoungAudience() {
        return ContactCache.isSpecialUser() || (ContactCache.getInstance().getCurrentContact().genderFilter == GenderFilter.All && ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.All)  || ContactCache.getInstance().getCurrentContact().ageFilter == AgeRange.Below20s;
    }

    public void updateNote(String id, String note) {

        AnonymousComment pulse = findPulse(id);
        if (pulse != null) {
            pulse.body = note;
            pulse.update();
        }
    }

    /**
     * Reads recent posts from PostDao, marks each one as cached and casts it to AnonymousComment.
     * The in-memory posts map is not filled.
     */
    public List<AnonymousComment> getAllItems() {

        List<AnonymousComment> list = new ArrayList<>();
        for (Message msg : PostDao.findRecentPosts()) {
            msg.cached = true;
            list.add((AnonymousComment)msg);
        }

        return list;
    }

    public ActionMeta getPulseItem(String id) { return super.getDraft(Tab.Pulse, id); }

    public HashMap<String, ActionMeta> getPulseItems() { return super.loadDrafts(Tab.Pulse); }

    public AnonymousComment findPulse(String id) {

        // Looks in memory first, then in PostDao; a database hit is cached under its postId.
        AnonymousComment pulse = super.getPost(id);
        if (pulse == null) {
            pulse = PostDao.findByPid(id);
            if (pulse != null)
                posts.put(pulse.postId, pulse);
        }

        return pulse;
    }

    public void saveActivityTime(AudienceGroup source, long ticks) {

        try {
            // Loading first keeps the persisted times of the other groups, since the whole
            // dictionary is rewritten below.
            loadActivityTimes();

            activityTimes.put(source, ticks);

            JSONObject jsnObject = new JSONObject();
            jsnObject.put(AudienceGroup.World.toString(), activityTimes.get(AudienceGroup.World));
            jsnObject.put(AudienceGroup.Teens.toString(), activityTimes.get(AudienceGroup.Teens));
            jsnObject.put(AudienceGroup.Sophisticated.toString(), activityTimes.get(AudienceGroup.Sophisticated));
            jsnObject.put(AudienceGroup.VIPs.toString(), activityTimes.get(AudienceGroup.VIPs));
            jsnObject.put(AudienceGroup.Updates.toString(), activityTimes.get(AudienceGroup.Updates));

            UserPrefs.getInstance().setPulseFetchedTimesDict(jsnObject);
        } catch (Exception e) {
            // Failures are only logged. If the put above already ran, the in-memory time keeps the
            // new value even though the stored one may not.
            ErrorLogger.log(LogTag.Other, "saveActivityTimes failed: " + e.toString());
        }
    }

    @Override
    public void removePost(String id) {

        // Clears the post from memory, then its database row, analytics subscription and stored
        // metadata, and finally its draft entry.
        super.removePost(id);
        PostDao.deleteByPid(id);
        Analytics.unsubscribe(id, id, Tab.Pulse);
        ActionMetaDao.deleteByUid(id, Tab.Pulse);
        drafts.remove(id);
    }
}
