/*
 * Keeps the user's app settings in memory, backed by an Android SharedPreferences store passed in
 * at construction. The constructor reads every stored value once, falling back to defaults, and
 * then corrects a few of them: high-quality media stays on only for paid users, a snooze time that
 * has passed is cleared, and a default set of question types is written on first use. Each setter
 * updates its field and then writes the same value under its preference key with apply(), so
 * getters see the change at once while the disk write runs in the background. Two JSON values are
 * loaded lazily on first get, not in the constructor. Turning paid status off also resets the
 * settings tied to it.
 */
package app.settings;

import android.content.SharedPreferences;

import app.cache.DeviceInfo;
import app.cache.ChatText;
import app.cache.MediaCache2;

import app.model.TopicCategory;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * One instance wraps one preferences store, and its fields are a cache of that store. They stay in
 * step only because every change goes through a setter here. Key names are spelled separately in
 * the constructor and in each setter, so renaming a key in one place but not the other would make
 * the value fall back to its default on the next start.
 */
public class UserSettings
{
    /**
     * This is the store that every lazy getter reads and every setter writes. It is set once in
     * the constructor and must not be null, because each setter and lazy getter calls it.
     */
    private  SharedPreferences prefs;

    /**
     * The constructor replaces these initial values by reading each field from the store with its
     * own fallback. Changing a default here alone has no effect; the fallback in the constructor
     * must change too.
     */
    private boolean deanonEnabled = true;
    private boolean directEnabled = true;
    private boolean discoverableReal = false; //NO default
    private boolean discoverableAnon = true; // YES default
    private int discoverRepNeeded = 0;
    private boolean enableSound = true;
    private boolean enableAutoSubscribe = true;
    private boolean enableQuietHour = true;
    private boolean nearbyEnabled = false;
    private boolean paidUser = false;
    private boolean highQualityMedia = true;
    private boolean autoLoadPhoto = true;
    private boolean autoSavePhotoFriends = true;
    private boolean autoSavePhotoTaken = true;
    private boolean searchable = true;
    private int pulseDefaultLikes = 0;
    private int notifyPulseFriendFrequency = 3;
    /**
     * Its real fallback is ChatText.reactionCodeForIndex(0) in the constructor, not this 0.
     */
    private int msgReactDefault = 0;
    private int audioMsgOutSource = 1;
    private int appTheme = 0;
    private int privacyGallery = 0;
    private int worldQuestionFrequency = 1;
    /**
     * -180.0 is also the constructor's fallback for both coordinates when nothing is stored.
     */
    private float latitude = (float) -180.0;
    private float longitude = (float) -180.0;
    /**
     * These are the same numbers as the fallbacks in the constructor. The end value is smaller
     * than the start, and nothing in this class orders or checks the two.
     */
    private int quietHourFrom = 1260;
    private int quietHourTo =  600;
    private long snoozeEndTime = 0;
    private String password = "";
    private String pin = "";
    private String nearbyName = "";
    private String nearbyDescription = "Ask me anything";
    private int nearbyImage = 0;
    private int notificationSoundFileId = 0;
    private int notificationSoundCategory = 0;
    private String discoverBio = "";
    /**
     * This is null only until the constructor fills it, either from the stored set or with the
     * default topics.
     */
    private HashSet<String> receiveQuestionTypes = null;

    /**
     * Reads the stored string and converts it through DeviceInfo.toJsonObject only on the first
     * call, then returns the cached object. If that conversion gives null, the store is read again
     * on the next call.
     */
    public JSONObject getPersonalityTestDict() {
        if (personalityTestDict == null) {
            String str = prefs.getString("personalityTestDict", "");
            JSONObject obj = DeviceInfo.toJsonObject(str);
            personalityTestDict = obj;
        }
        return personalityTestDict;
    }

    /**
     * Caches the object and stores its string form from DeviceInfo.jsonToString, so the getter
     * rebuilds it from that string after a restart. The caller's object itself is kept, so
     * changing it afterwards alters the cached value but not the stored string until this is
     * called again.
     */
    public void setPersonalityTestDict(JSONObject personalityTestDict) {
        this.personalityTestDict = personalityTestDict;
        SharedPreferences.Editor editor = prefs.edit();
        String str = DeviceInfo.jsonToString(personalityTestDict);
        editor.putString("personalityTestDict", str);
        editor.apply();
    }

    /**
     * Both JSON fields start null and are filled on first get. The constructor sets them to null,
     * so they are never read from the store during construction.
     */
    private JSONObject personalityTestDict;
    private JSONObject socialLinks;

    /**
     * Uses the same lazy pattern as getPersonalityTestDict; the key read here must match the one
     * written in setSocialLinks.
     */
    public JSONObject getSocialLinks() {
        if (socialLinks == null) {
            String str = prefs.getString("socialLinks", "");
            JSONObject obj = DeviceInfo.toJsonObject(str);
            socialLinks = obj;
        }
        return socialLinks;
    }

    public void setSocialLinks(JSONObject socialLinks) {
        this.socialLinks = socialLinks;
        SharedPreferences.Editor editor = prefs.edit();
        String str = DeviceInfo.jsonToString(socialLinks);
        editor.putString("socialLinks", str);
        editor.apply();
    }

    /**
     * Getters here return cached fields only and never read the store, so a value that other code
     * writes to the store after construction is not seen.
     */
    public boolean isDeanonEnabled() {
        return deanonEnabled;
    }

    public boolean isDirectEnabled() {
        return directEnabled;
    }

    public boolean isDiscoverableReal() {
        return discoverableReal;
    }

    public boolean isDiscoverableAnon() {
        return discoverableAnon;
    }

    public boolean isEnableAutoSubscribe() {
        return enableAutoSubscribe;
    }

    public boolean isEnableSound() {
        return enableSound;
    }

    public boolean isNearbyEnabled() {
        return nearbyEnabled;
    }

    public boolean isEnableQuietHour() {
        return enableQuietHour;
    }

    public boolean isHighQualityMedia() {
        return highQualityMedia;
    }

    public boolean isAutoLoadPhoto() {
        return autoLoadPhoto;
    }

    public boolean isAutoSavePhotoFriends() {
        return autoSavePhotoFriends;
    }

    public boolean isAutoSavePhotoTaken() {
        return autoSavePhotoTaken;
    }

    public boolean isPaidUser() {
        return paidUser;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public int getMsgReactDefault() {
        return msgReactDefault;
    }

    /**
     * Loads each setting from the store, then corrects the loaded values. Order matters here.
     * paidUser must be read before highQualityMedia is checked, and prefs must be assigned before
     * setSnoozeEndTime and setReceiveQuestionTypes, which write through it.
     */
    public UserSettings(SharedPreferences p)
    {
        prefs = p;
        worldQuestionFrequency = prefs.getInt("worldQuestionFrequency", 1);
        deanonEnabled = prefs.getBoolean("isDeanonEnabled", true);
        searchable = prefs.getBoolean("isSearchable", true);
        autoSavePhotoTaken = prefs.getBoolean("isAutoSavePhotoTaken", true);
        autoSavePhotoFriends = prefs.getBoolean("isAutoSavePhotoFriends", true);
        autoLoadPhoto = prefs.getBoolean("isAutoLoadPhoto", true);
        discoverableReal = prefs.getBoolean("isDiscoverableReal", false);
        discoverableAnon = prefs.getBoolean("isDiscoverableAnon", true);
        directEnabled = prefs.getBoolean("isDirectEnabled", true);
        discoverRepNeeded = prefs.getInt("discoverRepNeeded", 0);
        enableSound = prefs.getBoolean("EnableSound", true);
        enableAutoSubscribe = prefs.getBoolean("enableAutoSubscribe", true);
        enableQuietHour = prefs.getBoolean("EnableQuietHour", true);
        nearbyEnabled = prefs.getBoolean("NearbyEnabled", false);
        password = prefs.getString("Password", "");
        pin = prefs.getString("pin","");
        nearbyName = prefs.getString("NearbyName", "");
        nearbyDescription = prefs.getString("NearbyDescription","Ask me anything");
        discoverBio = prefs.getString("discoverBio", "");
        snoozeEndTime = prefs.getLong("SnoozeEndTime", 0);
        longitude = prefs.getFloat("Longitude", (float) -180.0);
        latitude = prefs.getFloat("Latitude", (float) -180.0);
        paidUser = prefs.getBoolean("isPaidUser", false);
        privacyGallery = prefs.getInt("privacyGallery", 0);
        // The fallback is the reaction code at index 0 from ChatText, which setPaidUser also
        // restores when paid status is turned off.
        msgReactDefault = prefs.getInt("msgReactDefault", ChatText.reactionCodeForIndex(0));
        highQualityMedia = prefs.getBoolean("isHighQualityMedia", true);
        // High quality media is only available to paid users
        if (highQualityMedia && paidUser)
        {
            // MediaCache2 is switched to high quality here only when both flags are true.
            highQualityMedia = true;
            MediaCache2.setHighQuality(true);
        }
        else
        {
            // Only the field is forced off; the stored preference keeps whatever was saved, and
            // this branch makes no call to MediaCache2. For example, stored true with isPaidUser
            // false leaves the field false while the stored true remains.
            highQualityMedia = false;
        }
        // A value of 0 means no snooze and skips the check. A stored end time earlier than
        // ChatText.nowMillis() is cleared to 0 both in memory and in the store. For example,
        // stored 1000 with now 5000 becomes 0, while a later time is kept.
        if (snoozeEndTime != 0)
        {
            if (snoozeEndTime < ChatText.nowMillis())
            {
                setSnoozeEndTime(0);
            }
        }
        audioMsgOutSource = prefs.getInt("audioMsgOutSource", 1);
        quietHourFrom = prefs.getInt("QuietHourFrom", 1260);
        quietHourTo = prefs.getInt("QuietHourTo",  600);
        nearbyImage = prefs.getInt("NearbyImage", 0);
        notificationSoundFileId = prefs.getInt("notificationSoundFileID", 0);
        notificationSoundCategory = prefs.getInt("notificationSoundCategory",0);
        appTheme = prefs.getInt("appTheme", 0);
        pulseDefaultLikes = prefs.getInt("pulseDefaultLikes",0);
        notifyPulseFriendFrequency = prefs.getInt("notifyPulseFriendFrequency",3);
        // Null means the key was never written, which takes the default branch. An empty stored
        // set is not null, so it stays empty.
        Set<String> receiveQuestionsArray = prefs.getStringSet("RecieveQuestionTypes", null);
        if (receiveQuestionsArray == null)
        {
            // On first use, six topics are chosen and persisted right away, so later starts take
            // the else branch. "Movie/TV" is a literal string, not a TopicCategory value, so it
            // must match whatever other code compares against.
            receiveQuestionTypes = new HashSet<String>();
            receiveQuestionTypes.add(TopicCategory.Food.toString());
            receiveQuestionTypes.add(TopicCategory.Games.toString());
            receiveQuestionTypes.add(TopicCategory.Romance.toString());
            receiveQuestionTypes.add(TopicCategory.General.toString());
            receiveQuestionTypes.add("Movie/TV");
            receiveQuestionTypes.add(TopicCategory.Lifestyle.toString());
            setReceiveQuestionTypes(receiveQuestionTypes);
        }
        else
        {
            // The set is copied because Android documents that the set returned by getStringSet
            // must not be modified; the copy can be changed freely.
            receiveQuestionTypes = new HashSet<>(receiveQuestionsArray);
        }
        personalityTestDict = null;
        socialLinks = null;
    }

    /**
     * Like every setter here, this changes the field first and lets apply() write in the
     * background, so getAppTheme returns the new value even before the write finishes.
     */
    public void setAppTheme(int appTheme) {
        this.appTheme = appTheme;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("appTheme", appTheme);
        editor.apply();
    }

    public void setAudioMsgOutSource(int audioMsgOutSource) {
        this.audioMsgOutSource = audioMsgOutSource;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("audioMsgOutSource", audioMsgOutSource);
        editor.apply();
    }

    public void setAutoLoadPhoto(boolean autoLoadPhoto) {
        this.autoLoadPhoto = autoLoadPhoto;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAutoLoadPhoto", autoLoadPhoto);
        editor.apply();
    }

    public void setAutoSavePhotoFriends(boolean autoSavePhotoFriends) {
        this.autoSavePhotoFriends = autoSavePhotoFriends;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAutoSavePhotoFriends", autoSavePhotoFriends);
        editor.apply();
    }

    public void setAutoSavePhotoTaken(boolean autoSavePhotoTaken) {
        this.autoSavePhotoTaken = autoSavePhotoTaken;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAutoSavePhotoTaken", autoSavePhotoTaken);
        editor.apply();
    }

    public void setDeanonEnabled(boolean deanonEnabled) {
        this.deanonEnabled = deanonEnabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDeanonEnabled", deanonEnabled);
        editor.apply();
    }

    public void setDirectEnabled(boolean directEnabled) {
        this.directEnabled = directEnabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDirectEnabled", directEnabled);
        editor.apply();
    }

    public void setDiscoverBio(String discoverBio) {
        this.discoverBio = discoverBio;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("discoverBio", discoverBio);
        editor.apply();
    }

    public void setDiscoverRepNeeded(int discoverRepNeeded) {
        this.discoverRepNeeded = discoverRepNeeded;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("discoverRepNeeded", discoverRepNeeded);
        editor.apply();
    }

    public void setDiscoverableReal(boolean discoverableReal) {
        this.discoverableReal = discoverableReal;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDiscoverableReal", discoverableReal);
        editor.apply();
    }

    public void setDiscoverableAnon(boolean discoverableAnon) {
        this.discoverableAnon = discoverableAnon;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isDiscoverableAnon", discoverableAnon);
        editor.apply();
    }

    public void setEnableAutoSubscribe(boolean enableAutoSubscribe) {
        this.enableAutoSubscribe = enableAutoSubscribe;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enableAutoSubscribe", enableAutoSubscribe);
        editor.apply();
    }

    /**
     * The key is spelled "EnableSound" with a capital E, matching the constructor. Several keys
     * here differ in case or in the "is" prefix from their field names.
     */
    public void setEnableSound(boolean enableSound) {
        this.enableSound = enableSound;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("EnableSound", enableSound);
        editor.apply();
    }

    public void setNearbyEnabled(boolean nearbyEnabled) {
        this.nearbyEnabled = nearbyEnabled;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NearbyEnabled", nearbyEnabled);
        editor.apply();
    }

    public int getAppTheme() {
        return appTheme;
    }

    public void setEnableQuietHour(boolean enableQuietHour) {
        this.enableQuietHour = enableQuietHour;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("EnableQuietHour", enableQuietHour);
        editor.apply();
    }

    public int getAudioMsgOutSource() {
        return audioMsgOutSource;
    }

    /**
     * Unlike the constructor, this does not look at paidUser: it stores any value and pushes it to
     * MediaCache2. Keeping high quality limited to paid users therefore depends on callers and on
     * setPaidUser turning it off.
     */
    public void setHighQualityMedia(boolean highQualityMedia) {
        this.highQualityMedia = highQualityMedia;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isHighQualityMedia", highQualityMedia);
        editor.apply();
        MediaCache2.setHighQuality(highQualityMedia);
    }

    public String getDiscoverBio() {
        return discoverBio;
    }

    /**
     * Latitude and longitude use separate keys and separate apply() calls, so setting a pair one
     * after the other makes two edits.
     */
    public void setLatitude(float latitude)
    {
        this.latitude = latitude;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("Latitude", latitude);
        editor.apply();
    }

    public int getDiscoverRepNeeded() {
        return discoverRepNeeded;
    }

    public void setLongitude(float longitude)
    {
        this.longitude = longitude;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("Longitude", longitude);
        editor.apply();
    }

    public float getLatitude() {
        return latitude;
    }

    public void setMsgReactDefault(int msgReactDefault) {
        this.msgReactDefault = msgReactDefault;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("msgReactDefault", msgReactDefault);
        editor.apply();
    }

    public float getLongitude() {
        return longitude;
    }

    public void setNearbyDescription(String nearbyDescription)
    {
        this.nearbyDescription = nearbyDescription;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NearbyDescription", nearbyDescription);
        editor.apply();
    }

    public String getNearbyDescription() {
        return nearbyDescription;
    }

    public void setNearbyImage(int nearbyImage)
    {
        this.nearbyImage = nearbyImage;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("NearbyImage", nearbyImage);
        editor.apply();
    }

    public int getNearbyImage() {
        return nearbyImage;
    }

    public void setNearbyName(String nearbyName)
    {
        this.nearbyName = nearbyName;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("NearbyName", nearbyName);
        editor.apply();
    }

    public String getNearbyName() {
        return nearbyName;
    }

    public void setNotificationSoundCategory(int notificationSoundCategory)
    {
        this.notificationSoundCategory = notificationSoundCategory;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notificationSoundCategory", notificationSoundCategory);
        editor.apply();
    }

    public int getNotificationSoundCategory() {
        return notificationSoundCategory;
    }

    /**
     * The key ends in "ID" in capitals, unlike the field, and the constructor reads the same
     * spelling.
     */
    public void setNotificationSoundFileId(int notificationSoundFileId)
    {
        this.notificationSoundFileId = notificationSoundFileId;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notificationSoundFileID", notificationSoundFileId);
        editor.apply();
    }

    public int getNotificationSoundFileId() {
        return notificationSoundFileId;
    }

    public void setNotifyPulseFriendFrequency(int notifyPulseFriendFrequency) {
        this.notifyPulseFriendFrequency = notifyPulseFriendFrequency;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("notifyPulseFriendFrequency", notifyPulseFriendFrequency);
        editor.apply();
    }

    public int getNotifyPulseFriendFrequency() {
        return notifyPulseFriendFrequency;
    }

    /**
     * Turning paid status off also switches off high-quality media, including MediaCache2, and
     * resets the default reaction. Each change goes through its own setter with its own apply().
     * Turning paid status on changes nothing else, so high quality stays off until
     * setHighQualityMedia(true) is called.
     */
    public void setPaidUser(boolean paidUser)
    {
        this.paidUser = paidUser;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isPaidUser", paidUser);
        editor.apply();

        if (!paidUser)
        {
            setHighQualityMedia(false);
            setMsgReactDefault(ChatText.reactionCodeForIndex(0));
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Password", password);
        editor.apply();
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pin", pin);
        editor.apply();
    }

    public int getPrivacyGallery() {
        return privacyGallery;
    }

    public void setPrivacyGallery(int privacyGallery)
    {
        this.privacyGallery = privacyGallery;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("privacyGallery", privacyGallery);
        editor.apply();
    }

    public int getPulseDefaultLikes() {
        return pulseDefaultLikes;
    }

    public void setPulseDefaultLikes(int pulseDefaultLikes) {
        this.pulseDefaultLikes = pulseDefaultLikes;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("pulseDefaultLikes", pulseDefaultLikes);
        editor.apply();
    }

    public int getQuietHourFrom() {
        return quietHourFrom;
    }

    /**
     * No range or order check is made against quietHourTo; any int is stored as given.
     */
    public void setQuietHourFrom(int quietHourFrom)
    {
        this.quietHourFrom = quietHourFrom;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("QuietHourFrom", quietHourFrom);
        editor.apply();
    }

    public int getQuietHourTo() {
        return quietHourTo;
    }

    public void setQuietHourTo(int quietHourTo)
    {
        this.quietHourTo = quietHourTo;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("QuietHourTo", quietHourTo);
        editor.apply();
    }

    /**
     * Returns the live set, not a copy. Adding to or removing from it changes what this getter
     * returns, but the change is not stored until setReceiveQuestionTypes is called.
     */
    public HashSet<String> getReceiveQuestionTypes() {
        return receiveQuestionTypes;
    }

    /**
     * The key is spelled "RecieveQuestionTypes", as in the constructor, and the passed set itself
     * becomes the cached field.
     */
    public void setReceiveQuestionTypes(HashSet<String> receiveQuestionTypes) {
        this.receiveQuestionTypes = receiveQuestionTypes;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("RecieveQuestionTypes", receiveQuestionTypes);
        editor.apply();
    }

    public long getSnoozeEndTime() {
        return snoozeEndTime;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isSearchable", searchable);
        editor.apply();
    }

    /**
     * A value of 0 means no snooze, and the constructor calls this with 0 to clear a time that has
     * passed. Any other value is stored unchecked.
     */
    public void setSnoozeEndTime(long snoozeEndTime)
    {
        this.snoozeEndTime = snoozeEndTime;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("SnoozeEndTime", snoozeEndTime);
        editor.apply();
    }

    public int getWorldQuestionFrequency() {
        return worldQuestionFrequency;
    }

    /**
     * Each call also writes true under "ReceiveWorldAnonymous" alongside the frequency. Both go
     * out in one edit, so they are applied together. No field in this class reads that key back.
     */
    public void setWorldQuestionFrequency(int worldQuestionFrequency)
    {
        this.worldQuestionFrequency = worldQuestionFrequency;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ReceiveWorldAnonymous", true);
        editor.putInt("worldQuestionFrequency", worldQuestionFrequency);

        editor.apply();
    }
}
