/*
 * Process-wide singleton holding the signed-in user's contacts: profiles keyed by username,
 * derived friend and pending-request sets, registered providers, and lazily loaded ActionMeta
 * records. init must run before any other instance method, because it creates the collections they
 * use. refresh rebuilds the two sets from the map and starts a worker thread that loads up to 150
 * cached avatars and hands them to the main thread. Adds, updates, renames and removals keep the
 * map, both sets and the database rows in step, and notify ListenerHub. Static helpers cover
 * username checks, id trimming, crown tiers and hex digests.
 */
package app.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import co.ralvovel.ralvovel.R;

import app.data.ActionMeta;
import app.data.ActivityProfile;
import app.data.UserProfile;
import app.data.reserved.ReservedUsernames;
import app.messaging.Analytics;
import app.model.ImageFormat;
import app.model.Tab;
import app.model.UserRelation;
import app.settings.UserPrefs;
import data.ActionMetaDao;
import data.BaseDao;
import data.UpgradeDao;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ContactCache {
    /**
     * Filled only by registerProvider and read by getProvider. The map itself is created by init.
     */
    private HashMap<String, ActivityProfile> providers;
    /**
     * Usernames whose stored status is AcceptedFriend, kept in step with contacts by putContact
     * and refresh.
     */
    private HashSet<String> friends;
    /**
     * Keyed by username. The current user's own profile is stored here too, under currentUserId.
     */
    private HashMap<String, UserProfile> contacts;
    /**
     * Usernames with an incoming or outgoing pending friend request.
     */
    private HashSet<String> pendingRequests;
    /**
     * Stays null until first use. loadProfilesOnce then fills it from ActionMetaDao, and
     * resetProfiles clears and reloads it.
     */
    private HashMap<String, ActionMeta> profiles;
    private String currentUserId;
    private static ContactCache instance;

    private ContactCache() {
    }

    public static boolean isNonEmpty(String s) {
        return s != null && s.length() > 0;
    }

    /**
     * Requires at least four characters, each an ASCII letter, digit or hyphen. For example "ab-1"
     * passes, while "ab_1" and "abc" fail. A null name throws.
     */
    public static boolean isValidUsername(String username) {
        if (username.length() < 4) {
            return false;
        }
        return username.matches("^([a-zA-Z0-9]|[-])*$");
    }

    /**
     * Keeps only the text before whichever of ~ ? : ! $ + £ appears first in the id. For example
     * "bob~x:y" becomes "bob".
     */
    public static String firstSegment(String uid) {
        return uid.split("~")[0].split("\\?")[0].split(":")[0].split("!")[0].split("\\$")[0].split("\\+")[0].split("\u00a3")[0];
    }

    /**
     * Indexes the nine icons by crownTier, whose result always lies in 0..8.
     */
    public static int crownIcon(int profile) {
        final int tier = crownTier(profile);
        final int[] icons = {R.drawable.ic_crown0, R.drawable.ic_crown1, R.drawable.ic_crown2, R.drawable.ic_crown3, R.drawable.ic_crown4, R.drawable.ic_crown5, R.drawable.ic_crown6, R.drawable.ic_crown7, R.drawable.ic_crown8};
        return icons[tier];
    }

    /**
     * Returns the index of the first threshold that the points stay below, capped at 8. For
     * example 250 gives 0, 600 gives 2 because it is not below 600 but is below 1000, and 10000 or
     * more gives 8.
     */
    public static int crownTier(int profile) {
        final int[] tiers = new int[]{300, 600, 1_000, 1_500, 2_500, 5_000, 7_500, 10_000, 15_000};
        for (int i = 0; i < tiers.length; ++i) {
            if (profile < tiers[i]) return i;
        }
        return tiers.length - 1;
    }

    /**
     * Sorts profiles with the larger point value first; equal points compare as equal.
     */
    private static int compareByTime(UserProfile o1, UserProfile o2) {
        final long diff = o2.point - o1.point;
        if (diff > 0)
            return 1;
        if (diff < 0)
            return -1;
        return 0;
    }

    /**
     * Returns true when the current user id is in the reserved set, or is the id that
     * isSpecialUser checks.
     */
    public static boolean isAdmin() {
        return ReservedUsernames.reservedUsernames.contains(getInstance().getCurrentUserId()) || isSpecialUser();
    }

    /**
     * Throws if no current user id has been set, because equals is called on that id.
     */
    public static boolean isSpecialUser() {
        return getInstance().getCurrentUserId().equals("sampleadmin");
    }

    public static boolean isAutoAdmin(String userId) {
        return userId.equals("convoautoadmin");
    }

    /**
     * Returns the 64-character lowercase hex SHA-256 of the input's UTF-8 bytes. Null or empty
     * input, or a missing algorithm, gives an empty string.
     */
    public static String sha256Hex(String input) {
        if (input == null || input.isEmpty()) return "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            final StringBuilder sb = new StringBuilder(hash.length * 2);
            // The mask makes a negative byte format as two hex digits; for example -1 prints as
            // "ff".
            for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (
                NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hashes in two stages: the MD5 of the UTF-8 key is written as 32 zero-padded lowercase hex
     * characters, then the SHA-256 of that hex text is returned as 64 lowercase hex characters.
     * Null or empty input gives an empty string.
     */
    public static String md5Sha256Hex(String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) return "";
        try {
            final MessageDigest md5 = MessageDigest.getInstance("MD5");
            final byte[] md5Bytes = md5.digest(apiKey.getBytes(StandardCharsets.UTF_8));
            final BigInteger number = new BigInteger(1, md5Bytes);
            // The width is twice the byte count, 16 << 1 = 32, so leading zeros that BigInteger
            // formatting would drop are kept.
            String md5Hex = String.format("%0" + (md5Bytes.length << 1) + "x", number);

            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            final byte[] shaBytes = sha256.digest(md5Hex.getBytes(StandardCharsets.UTF_8));
            final char[] hexChars = "0123456789abcdef".toCharArray();
            final char[] out = new char[shaBytes.length * 2];
            for (int i = 0; i < shaBytes.length; i++) {
                // Splits each byte into its high and low nibble, one hex character each; for
                // example 0xA3 becomes "a3".
                final int v = shaBytes[i] & 0xFF;
                out[i * 2] = hexChars[v >>> 4];
                out[i * 2 + 1] = hexChars[v & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Runs on a worker thread, loading cached PNGs in key order until 150 have been found; keys
     * without a file are not counted. Each image is attached to its contact in a post to the main
     * looper, and roomDropIn fires when that user's conversation is the current one. The final
     * viewStart post runs after all image posts, because a handler runs posts in order.
     */
    private void loadBitmapsAsync(ArrayList keys) {
        final Handler main = new Handler(Looper.getMainLooper());
        int counter = 0;
        for (int i = 0; i < keys.size() && counter < 150; ++i) {
            final String key = (String) keys.get(i);
            final Bitmap bitmap = MediaCache2.loadCachedBitmap(key, ImageFormat.PNG);
            if (bitmap != null) {
                ++counter;
                main.post(() -> {
                    final UserProfile contact = contacts.get(key);
                    if (contact != null) contact.image = bitmap;
                    if (key.equals(ConversationStore.getInstance().currentKey)) {
                        ListenerHub.roomDropIn();
                    }
                });
            }
        }
        main.post(() -> ListenerHub.viewStart());
    }

    /**
     * Subscribes under a tag built from a fixed prefix, the uid and the name of the user's
     * friend-notification frequency. removeContact builds the same tag to unsubscribe.
     */
    private void sendProfileUpdate(String uid) {
        final String payload = "PulseProd~" + uid + "~";
        Analytics.subscribe(payload + Analytics.frequencyName(UserPrefs.getInstance().cache.getNotifyPulseFriendFrequency()), uid, Tab.Profile);
    }

    /**
     * Starts no thread when there is nothing to load.
     */
    private void startLoading(ArrayList<String> keys) {
        if (keys.size() > 0)
            new Thread(() -> loadBitmapsAsync(keys)).start();
    }

    /**
     * Synchronized so that concurrent first calls share one instance. Its collections stay null
     * until init runs.
     */
    public static synchronized ContactCache getInstance() {
        if (instance == null) {
            instance = new ContactCache();
        }
        return instance;
    }

    /**
     * Queries the DAO only while profiles is null, so later calls return the existing map whatever
     * tab they pass. A null result from the DAO leaves the map empty.
     */
    private HashMap<String, ActionMeta> loadProfilesOnce(Tab tab) {
        if (profiles == null) {
            profiles = new HashMap<>();
            final List<ActionMeta> all = ActionMetaDao.selectByScope(tab);
            if (all != null) for (ActionMeta profile : all) profiles.put(profile.uid, profile);
        }
        return profiles;
    }

    /**
     * Removes the username from both sets first, then adds it to at most one, so a change from
     * pending to accepted moves it across. actionRun fires only when the name lands in a set.
     */
    private void putContact(UserProfile c) {
        contacts.put(c.username, c);
        friends.remove(c.username);
        pendingRequests.remove(c.username);
        if (c.contactStatus == UserRelation.AcceptedFriend) {
            friends.add(c.username);
            ListenerHub.actionRun();
        } else if (c.contactStatus == UserRelation.PendingFriendIn || c.contactStatus == UserRelation.PendingFriendOut) {
            pendingRequests.add(c.username);
            ListenerHub.actionRun();
        }
    }

    /**
     * Adds friend and pending usernames from the map to the two sets, and collects them together
     * with the current user id as avatar keys to load. A current user without an entry gets a
     * blank profile; otherwise its trust and privacy levels are copied from saved preferences.
     */
    public void refresh() {
        final ArrayList<String> ids = new ArrayList<>();
        for (Map.Entry<String, UserProfile> entry : contacts.entrySet()) {
            final String key = entry.getKey();
            final UserProfile contact = entry.getValue();
            if (contact.contactStatus == UserRelation.AcceptedFriend) {
                friends.add(key);
            } else if (contact.contactStatus == UserRelation.PendingFriendIn || contact.contactStatus == UserRelation.PendingFriendOut) {
                pendingRequests.add(key);
            }
            if (contact.contactStatus == UserRelation.AcceptedFriend || contact.contactStatus == UserRelation.PendingFriendIn || contact.contactStatus == UserRelation.PendingFriendOut)
                ids.add(key);
        }
        if (currentUserId != null) ids.add(currentUserId);
        if (currentUserId != null && !contacts.containsKey(currentUserId)) {
            contacts.put(currentUserId, new UserProfile());
        } else {
            getCurrentContact().trustLevel = UserPrefs.getInstance().getReputationLastSaved();
            getCurrentContact().privacyLevel = UserPrefs.getInstance().cache.getPrivacyGallery();
        }
        startLoading(ids);
    }

    /**
     * Drops the cached records so that the given scope is read fresh from the database.
     */
    public void resetProfiles(Tab tab) {
        profiles = null;
        loadProfilesOnce(tab);
    }

    /**
     * Renames a known contact. It redirects the current conversation key if that key pointed at
     * the old name, and drops the old entry and its set memberships. It then stores the new
     * profile, renames the conversation, deletes the old upgrade row and saves the new profile.
     * Does nothing for an unknown oldKey.
     */
    public void replaceContact(String oldKey, UserProfile contact) {
        if (contacts.containsKey(oldKey)) {
            final boolean isCurrent = ConversationStore.getInstance().currentKey.equals(oldKey);
            if (isCurrent) ConversationStore.getInstance().currentKey = contact.username;
            contacts.remove(oldKey);
            pendingRequests.remove(oldKey);
            friends.remove(oldKey);
            putContact(contact);
            ConversationStore.getInstance().renameConversation(oldKey, contact.username);
            UpgradeDao.deleteByUsername(oldKey);
            BaseDao.save(contact);
        }
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    /**
     * Replaces any provider already registered under the same uid.
     */
    public void registerProvider(String uid, ActivityProfile product) {
        providers.put(uid, product);
    }

    /**
     * Changes the in-memory image only for a known contact. The file named uid plus the format's
     * suffix is always written, or deleted when the bitmap is null.
     */
    public void setBitmap(String uid, Bitmap bitmap, ImageFormat type) {
        if (contacts.containsKey(uid)) {
            final UserProfile contact = contacts.get(uid);
            contact.image = bitmap;
        }
        if (bitmap == null)
            MediaCache2.deleteLocalImage(uid + MediaCache2.getFileSuffix(type));
        else
            MediaCache2.saveBitmap(uid + MediaCache2.getFileSuffix(type), bitmap);
    }

    /**
     * Merges an incoming record into an existing one and updates it, or stores and saves a new
     * one. Returns the map's instance, which for a known uid is the earlier object, not the
     * argument.
     */
    public ActionMeta upsertProfile(ActionMeta profile) {
        loadProfilesOnce(Tab.Profile);
        if (profiles.containsKey(profile.uid)) {
            profiles.get(profile.uid).merge(profile);
            profiles.get(profile.uid).update();
        } else {
            profiles.put(profile.uid, profile);
            profile.save();
        }
        return profiles.get(profile.uid);
    }

    /**
     * For a known username, copies the listed fields onto the stored object, re-derives its set
     * membership, optionally notifies views and updates the database row. The subscription is sent
     * only when the contact turns into a friend, which is judged by its absence from friends
     * before putContact runs. An unknown username goes to addContact instead.
     */
    public void updateContact(UserProfile contact, boolean notify) {
        if (contacts.containsKey(contact.username)) {
            if (!friends.contains(contact.username) && contact.contactStatus == UserRelation.AcceptedFriend)
                sendProfileUpdate(contact.username);
            final UserProfile current = contacts.get(contact.username);
            current.displayName = contact.displayName;
            current.point = contact.point;
            current.achievements = contact.achievements;
            current.contactStatus = contact.contactStatus;
            current.friendCount = contact.friendCount;
            current.image = contact.image;
            current.aboutMe = contact.aboutMe;
            current.lastSeen = contact.lastSeen;
            current.visible = contact.visible;
            current.ageFilter = contact.ageFilter;
            current.genderFilter = contact.genderFilter;
            current.friendFilter = contact.friendFilter;
            current.visibility = contact.visibility;
            current.statusText = contact.statusText;
            current.rank = contact.rank;
            current.trustLevel = contact.trustLevel;
            current.reportCount = contact.reportCount;
            current.inviteLimit = contact.inviteLimit;
            putContact(current);
            if (notify) ListenerHub.viewStart();
            BaseDao.update(current);
        } else {
            addContact(contact);
            if (contact.contactStatus == UserRelation.AcceptedFriend)
                sendProfileUpdate(contact.username);
        }
    }

    /**
     * Saves an unknown username directly. For a known one, it updates only when the new status is
     * friend or pending and differs from the stored status. For example, a stored PendingFriendOut
     * followed by an incoming AcceptedFriend goes through updateContact without notifying views.
     */
    public void addContact(UserProfile contact) {
        if (!contacts.containsKey(contact.username)) {
            putContact(contact);
            BaseDao.save(contact);
        } else if ((contact.contactStatus == UserRelation.PendingFriendIn || contact.contactStatus == UserRelation.PendingFriendOut || contact.contactStatus == UserRelation.AcceptedFriend) && contacts.get(contact.username).contactStatus != contact.contactStatus) {
            updateContact(contact, false);
        }
    }

    /**
     * For an accepted friend, also deletes their conversations, unsubscribes the tag built as in
     * sendProfileUpdate and removes their ActionMeta record. On every call it drops the username
     * from the map and both sets, fires actionRun and deletes the upgrade row.
     */
    public void removeContact(String uid) {
        if (contacts.containsKey(uid) && contacts.get(uid).contactStatus == UserRelation.AcceptedFriend) {
            final List<String> keys = ConversationStore.getInstance().findRelatedKeys(uid);
            ConversationStore.getInstance().deleteConversations(keys);
            final String payload = "PulseProd~" + uid + "~";
            final String tag = payload + Analytics.frequencyName(UserPrefs.getInstance().cache.getNotifyPulseFriendFrequency());
            Analytics.unsubscribe(tag, uid, Tab.Profile);
            ActionMetaDao.deleteByUid(uid, Tab.Profile);
            if (profiles != null) profiles.remove(uid);
        }
        contacts.remove(uid);
        pendingRequests.remove(uid);
        friends.remove(uid);
        ListenerHub.actionRun();
        UpgradeDao.deleteByUsername(uid);
    }

    /**
     * Returns the in-memory image if there is one; otherwise it loads a cached PNG and keeps it on
     * the contact. If neither exists and isStale is set, the default picture is attached to a
     * contact other than the current user, but this call still returns null; the next call returns
     * that default.
     */
    public Bitmap getBitmap(String uid, boolean isStale) {
        if (contacts.containsKey(uid)) {
            final UserProfile contact = contacts.get(uid);
            if (contact.image != null) {
                return contact.image;
            } else {
                final Bitmap bitmap = MediaCache2.loadCachedBitmap(uid, ImageFormat.PNG);
                if (bitmap != null) {
                    contact.image = bitmap;
                    return bitmap;
                } else if (isStale && !currentUserId.equals(uid)) {
                    contact.image = MediaCache2.getInstance().defaultProfile;
                }
            }
        }
        return null;
    }

    /**
     * Returns the live map, so any change a caller makes goes straight into the cache; the set
     * getters below behave the same way.
     */
    public HashMap<String, UserProfile> getContacts() {
        return contacts;
    }

    public HashSet<String> getFriends() {
        return friends;
    }

    /**
     * Caps the result at 300 ids. Only with 300 or more friends are they sorted by point, largest
     * first, and the top 300 taken. Fewer friends come back in set order. For example, 450 friends
     * give the 300 with the most points.
     */
    public String[] getFriendIds() {
        final int limit = 300;
        final int size = Math.min(getFriends().size(), limit);
        final String[] ids = new String[size];
        if (size == limit) {
            final ArrayList<UserProfile> list = new ArrayList<>();
            for (String value : getFriends()) list.add(contacts.get(value));
            Collections.sort(list, (o1, o2) -> compareByTime(o1, o2));
            for (int i = 0; i < limit; ++i) ids[i] = list.get(i).username;
        } else {
            getFriends().toArray(ids);
        }
        return ids;
    }

    public HashSet<String> getPendingIds() {
        return pendingRequests;
    }

    /**
     * Returns a new empty ActionMeta for an unknown uid without storing it in the map.
     */
    public ActionMeta getProfile(String uid) {
        loadProfilesOnce(Tab.Profile);
        final ActionMeta profile = profiles.get(uid);
        return (profile == null) ? new ActionMeta() : profile;
    }

    /**
     * Returns a new blank profile when the current user has no entry; changes made to it are not
     * kept.
     */
    public UserProfile getCurrentContact() {
        return (contacts.containsKey(currentUserId)) ? contacts.get(currentUserId) : new UserProfile();
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public ActivityProfile getProvider(String provider) {
        if (providers.containsKey(provider)) {
            return providers.get(provider);
        }
        return null;
    }

    /**
     * Creates the contact map, both sets and the provider map, discarding any earlier contents.
     * profiles is left as it is.
     */
    public void init(String currentUserId) {
        contacts = new HashMap<>();
        friends = new HashSet<>();
        pendingRequests = new HashSet<>();
        providers = new HashMap<>();
        this.currentUserId = currentUserId;
    }
}
