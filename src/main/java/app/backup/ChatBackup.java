/*
 * Moves the app's chat data between its database and a JSON snapshot, and builds the in-memory
 * caches when data is loaded. backupData reads six tables and writes each one as a JSON object of
 * parallel arrays, one array per column, where index i across the arrays forms row i. Enums are
 * written as ordinals, booleans as 1 or 0, and null strings as empty strings. restoreData reads
 * the same layout back and saves a row only when its username is not already in MessageCache,
 * ContactCache or ConversationStore, the caches that loadAndPrune fills. loadAndPrune also limits
 * how many messages each conversation loads and hands deletions and trims to background threads,
 * while the nested TableMigration subclasses each add columns to one table before migration.
 */
package app.backup;

import android.database.CursorWindow;

import data.BaseDao;
import data.UserDao;
import data.MessageDao;
import data.ImageDao;
import data.AudioDao;
import data.UsernameRowDao;
import data.UpgradeDao;

import app.cache.ContactCache;
import app.cache.ShopInventory;
import app.cache.DayStatsTracker;
import app.cache.MessageCache;
import app.cache.ConversationStore;

import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.FriendRequestState;
import app.model.GenderFilter;
import app.model.LogTag;
import app.model.MessageKind;
import app.model.Perspective;
import app.model.ReadState;
import app.model.Region2;
import app.model.TopicCategory;
import app.model.UserRelation;
import app.model.ZodiacSign;

import app.data.ActionMeta;
import app.data.AnonymousSentMessage;
import app.data.AnonymousSentMessageAdapter;
import app.data.ChatMessage;
import app.data.ChatMessageAdapter;
import app.data.Conversation;
import app.data.MediaItem;
import app.data.MediaMessage;
import app.data.ShopItem;
import app.data.Stat;
import app.data.StatAdapter;
import app.data.TipsPost;
import app.data.UserProfile;

import dbmigration.TableMigration;
import query.DbSession;
import dbschema.ColumnType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatBackup {

    /**
     * Returns the whole snapshot, or logs and returns null if any step throws, including the
     * reflection below and any JSON put, so a partial snapshot is never returned. Every table is
     * read fully into memory before any JSON is built.
     */
    public static JSONObject backupData() {
        try {
            // enlarge the cursor window so that big tables can be read at once
            Field field = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            field.setAccessible(true);
            // The field is static, so set takes null as its object; 1024 * 1024 * 5 is 5,242,880
            // bytes. If the field is missing or cannot be written, the exception lands in the
            // catch and the backup returns null.
            field.set(null, 1024 * 1024 * 5);
            List<AnonymousSentMessage> rowAnonymousMsg = DbSession.select().from(AnonymousSentMessage.class).queryList();
            List<UserProfile> rowUser = DbSession.select().from(UserProfile.class).queryList();
            List<Conversation> rowConvo = DbSession.select().from(Conversation.class).queryList();
            // Only messages are given an order, by timeProperty; the other tables come out in
            // whatever order their query returns them.
            List<ChatMessage> rowMsg = DbSession.select().from(ChatMessage.class).orderBy(ChatMessageAdapter.timeProperty, true).queryList();
            List<MediaItem> rowMedia = DbSession.select().from(MediaItem.class).queryList();
            List<app.data.MediaMessage> rowAudio = DbSession.select().from(app.data.MediaMessage.class).queryList();

            JSONObject root = new JSONObject();
            JSONObject jsonObj;
            {
                // Each block creates its column arrays before the loop, so a table with no rows
                // still appears with empty arrays. restoreData's length check then sees the single
                // length 0 and restores nothing for it.
                jsonObj = new JSONObject();
                jsonObj.put("username", new JSONArray());
                jsonObj.put("text", new JSONArray());
                jsonObj.put("mediatype", new JSONArray());
                jsonObj.put("time", new JSONArray());
                jsonObj.put("imageuid", new JSONArray());
                for (AnonymousSentMessage row : rowAnonymousMsg) {
                    // All columns of a row are appended in the same pass, which keeps the arrays
                    // equal in length and aligned by index.
                    jsonObj.getJSONArray("username").put(nullToEmpty(row.username));
                    jsonObj.getJSONArray("text").put(nullToEmpty(row.text));
                    // Ordinals tie the snapshot to the current order of each enum's constants,
                    // because restoreData maps them back with values()[n].
                    jsonObj.getJSONArray("mediatype").put(row.mediaType.ordinal());
                    jsonObj.getJSONArray("time").put(row.timestamp);
                    jsonObj.getJSONArray("imageuid").put(nullToEmpty(row.imageUid));
                }
                root.put("AnonymousSentMessage", jsonObj);
            }
            {
                jsonObj = new JSONObject();
                jsonObj.put("username", new JSONArray());
                jsonObj.put("name", new JSONArray());
                jsonObj.put("point", new JSONArray());
                jsonObj.put("friendcount", new JSONArray());
                jsonObj.put("relationship", new JSONArray());
                jsonObj.put("achievement", new JSONArray());
                jsonObj.put("bio", new JSONArray());
                jsonObj.put("lastmodified", new JSONArray());
                jsonObj.put("isnew", new JSONArray());
                jsonObj.put("age", new JSONArray());
                jsonObj.put("gender", new JSONArray());
                jsonObj.put("loc", new JSONArray());
                jsonObj.put("astro", new JSONArray());
                jsonObj.put("trait", new JSONArray());
                for (UserProfile row : rowUser) {
                    // JSON keys differ from field names, and restoreData depends on the keys: name
                    // holds displayName, bio holds aboutMe, lastmodified holds lastSeen, isnew
                    // holds visible, age holds ageFilter, gender holds genderFilter, loc holds
                    // friendFilter, astro holds visibility and trait holds statusText.
                    jsonObj.getJSONArray("username").put(nullToEmpty(row.username));
                    jsonObj.getJSONArray("name").put(nullToEmpty(row.displayName));
                    jsonObj.getJSONArray("point").put(row.point);
                    jsonObj.getJSONArray("friendcount").put(row.friendCount);
                    jsonObj.getJSONArray("relationship").put(row.contactStatus.ordinal());
                    jsonObj.getJSONArray("achievement").put(row.achievements);
                    jsonObj.getJSONArray("bio").put(nullToEmpty(row.aboutMe));
                    jsonObj.getJSONArray("lastmodified").put(row.lastSeen);
                    jsonObj.getJSONArray("isnew").put(row.visible ? 1 : 0);
                    jsonObj.getJSONArray("age").put(row.ageFilter.ordinal());
                    jsonObj.getJSONArray("gender").put(row.genderFilter.ordinal());
                    jsonObj.getJSONArray("loc").put(row.friendFilter.ordinal());
                    jsonObj.getJSONArray("astro").put(row.visibility.ordinal());
                    jsonObj.getJSONArray("trait").put(nullToEmpty(row.statusText));
                }
                root.put("User", jsonObj);
            }
            {
                jsonObj = new JSONObject();
                jsonObj.put("username", new JSONArray());
                jsonObj.put("type", new JSONArray());
                jsonObj.put("title", new JSONArray());
                jsonObj.put("readstatus", new JSONArray());
                jsonObj.put("worldstatus", new JSONArray());
                jsonObj.put("questiontype", new JSONArray());
                jsonObj.put("thanked", new JSONArray());
                jsonObj.put("deanonstatus", new JSONArray());
                jsonObj.put("isself", new JSONArray());
                jsonObj.put("age", new JSONArray());
                jsonObj.put("gender", new JSONArray());
                jsonObj.put("isFavorite", new JSONArray());
                for (Conversation row : rowConvo) {
                    // Key to field mapping: title holds draft, readstatus holds status,
                    // worldstatus holds category, questiontype holds kind, thanked holds muted,
                    // deanonstatus holds sortOrder, isself holds archived, age holds scope, gender
                    // holds filter and isFavorite holds deleted.
                    jsonObj.getJSONArray("username").put(nullToEmpty(row.username));
                    jsonObj.getJSONArray("type").put(row.type.ordinal());
                    jsonObj.getJSONArray("title").put(nullToEmpty(row.draft));
                    jsonObj.getJSONArray("readstatus").put(row.status.ordinal());
                    jsonObj.getJSONArray("worldstatus").put(row.category.ordinal());
                    jsonObj.getJSONArray("questiontype").put(row.kind.ordinal());
                    jsonObj.getJSONArray("thanked").put(row.muted ? 1 : 0);
                    jsonObj.getJSONArray("deanonstatus").put(row.sortOrder.ordinal());
                    jsonObj.getJSONArray("isself").put(row.archived ? 1 : 0);
                    jsonObj.getJSONArray("age").put(row.scope.ordinal());
                    jsonObj.getJSONArray("gender").put(row.filter.ordinal());
                    jsonObj.getJSONArray("isFavorite").put(row.deleted ? 1 : 0);
                }
                // The conversation table is stored under the key ConvoThread, and restoreData
                // reads that same key.
                root.put("ConvoThread", jsonObj);
            }
            {
                jsonObj = new JSONObject();
                jsonObj.put("username", new JSONArray());
                jsonObj.put("text", new JSONArray());
                jsonObj.put("time", new JSONArray());
                jsonObj.put("speaker", new JSONArray());
                jsonObj.put("status", new JSONArray());
                jsonObj.put("mediatype", new JSONArray());
                jsonObj.put("react", new JSONArray());
                for (ChatMessage row : rowMsg) {
                    jsonObj.getJSONArray("username").put(nullToEmpty(row.username));
                    jsonObj.getJSONArray("text").put(nullToEmpty(row.text));
                    jsonObj.getJSONArray("time").put(row.time);
                    jsonObj.getJSONArray("speaker").put(row.speaker.ordinal());
                    jsonObj.getJSONArray("status").put(nullToEmpty(row.status));
                    jsonObj.getJSONArray("mediatype").put(row.mediaType.ordinal());
                    jsonObj.getJSONArray("react").put(row.reaction);
                }
                root.put("ChatMessage", jsonObj);
            }
            {
                jsonObj = new JSONObject();
                jsonObj.put("uid", new JSONArray());
                jsonObj.put("username", new JSONArray());
                jsonObj.put("time", new JSONArray());
                for (MediaItem row : rowMedia) {
                    jsonObj.getJSONArray("uid").put(nullToEmpty(row.uid));
                    jsonObj.getJSONArray("username").put(nullToEmpty(row.username));
                    jsonObj.getJSONArray("time").put(row.timestamp);
                }
                root.put("Media", jsonObj);
            }
            {
                jsonObj = new JSONObject();
                jsonObj.put("uid", new JSONArray());
                jsonObj.put("username", new JSONArray());
                jsonObj.put("time", new JSONArray());
                jsonObj.put("duration", new JSONArray());
                for (app.data.MediaMessage row : rowAudio) {
                    // Audio rows reuse the media column keys: uid holds label, username holds
                    // mimeType and duration holds kind.
                    jsonObj.getJSONArray("uid").put(nullToEmpty(row.label));
                    jsonObj.getJSONArray("username").put(nullToEmpty(row.mimeType));
                    jsonObj.getJSONArray("time").put(row.timestamp);
                    jsonObj.getJSONArray("duration").put(row.kind);
                }
                root.put("Audio", jsonObj);
            }
            return root;
        }
        catch (Exception ex) {
            // A failure discards the whole snapshot. Only the fixed message is logged, not the
            // exception.
            ErrorLogger.log(LogTag.Other, "Failed to backup");
            return null;
        }
    }

    /**
     * Restores table by table in a fixed order and saves each row through BaseDao.save as it goes.
     * A missing required table or column, a cell of the wrong type, or an ordinal outside an
     * enum's range throws and makes the method return false. Rows saved before that point stay
     * saved, because nothing here rolls them back.
     */
    public static boolean restoreData(JSONObject root) {
        try {
            // a table is restored only when all of its columns have the same length
            HashSet<Integer> lengths = new HashSet<>();
            JSONObject jsonRoot;
            {
                jsonRoot = root.getJSONObject("AnonymousSentMessage");
                lengths.add(jsonRoot.getJSONArray("username").length());
                lengths.add(jsonRoot.getJSONArray("text").length());
                lengths.add(jsonRoot.getJSONArray("mediatype").length());
                lengths.add(jsonRoot.getJSONArray("time").length());
                lengths.add(jsonRoot.getJSONArray("imageuid").length());
                // Example: username and text with 3 entries and time with 2 give the set {3, 2} of
                // size 2. That table is then skipped, while the other tables still restore and the
                // method can still return true.
                if (lengths.size() == 1) {
                    // The loop bound comes from username, whose length the check has shown to
                    // match every other checked column.
                    for (int i = 0; i < jsonRoot.getJSONArray("username").length(); i++) {
                        AnonymousSentMessage row = new AnonymousSentMessage(
                                jsonRoot.getJSONArray("username").getString(i),
                                jsonRoot.getJSONArray("text").getString(i),
                                jsonRoot.getJSONArray("time").getLong(i),
                                MessageKind.values()[jsonRoot.getJSONArray("mediatype").getInt(i)],
                                jsonRoot.getJSONArray("imageuid").getString(i), null);
                        // Rows whose username MessageCache already holds are skipped; if the cache
                        // is empty, every row is saved.
                        if (!MessageCache.getInstance().contains(row.username)) {
                            BaseDao.save(row);
                        }
                    }
                }
                // Clearing lets the next table start its check from an empty set. Without it, this
                // table's lengths would push the next table's set above size 1.
                lengths.clear();
            }
            {
                jsonRoot = root.getJSONObject("User");
                lengths.add(jsonRoot.getJSONArray("username").length());
                lengths.add(jsonRoot.getJSONArray("name").length());
                lengths.add(jsonRoot.getJSONArray("point").length());
                lengths.add(jsonRoot.getJSONArray("friendcount").length());
                lengths.add(jsonRoot.getJSONArray("relationship").length());
                lengths.add(jsonRoot.getJSONArray("achievement").length());
                lengths.add(jsonRoot.getJSONArray("bio").length());
                lengths.add(jsonRoot.getJSONArray("lastmodified").length());
                lengths.add(jsonRoot.getJSONArray("isnew").length());
                lengths.add(jsonRoot.getJSONArray("age").length());
                lengths.add(jsonRoot.getJSONArray("gender").length());
                // loc, astro and trait are not in this check. They are read only when present, and
                // otherwise the row keeps the Region2.NONE, ZodiacSign.NONE and empty-string
                // values passed to the constructor.
                if (lengths.size() == 1) {
                    for (int i = 0; i < jsonRoot.getJSONArray("username").length(); i++) {
                        // Arguments follow the constructor's order, not the JSON column order:
                        // name comes before username.
                        UserProfile row = new UserProfile(
                                jsonRoot.getJSONArray("name").getString(i),
                                jsonRoot.getJSONArray("username").getString(i),
                                jsonRoot.getJSONArray("point").getInt(i),
                                jsonRoot.getJSONArray("achievement").getLong(i),
                                jsonRoot.getJSONArray("friendcount").getInt(i),
                                UserRelation.values()[jsonRoot.getJSONArray("relationship").getInt(i)],
                                jsonRoot.getJSONArray("bio").getString(i),
                                0L,
                                jsonRoot.getJSONArray("isnew").getInt(i) == 1,
                                GenderFilter.values()[jsonRoot.getJSONArray("gender").getInt(i)],
                                AgeRange.values()[jsonRoot.getJSONArray("age").getInt(i)],
                                Region2.NONE,
                                ZodiacSign.NONE, "");
                        if (jsonRoot.has("loc")) {
                            row.friendFilter = Region2.values()[jsonRoot.getJSONArray("loc").getInt(i)];
                        }
                        // astro and trait are applied only as a pair, so a snapshot with just one
                        // of them keeps the constructor values for both.
                        if (jsonRoot.has("astro") && jsonRoot.has("trait")) {
                            row.visibility = ZodiacSign.values()[jsonRoot.getJSONArray("astro").getInt(i)];
                            row.statusText = jsonRoot.getJSONArray("trait").getString(i);
                        }
                        // The skip check uses ContactCache's contacts map, which loadAndPrune keys
                        // by username.
                        if (!ContactCache.getInstance().getContacts().containsKey(row.username)) {
                            BaseDao.save(row);
                        }
                    }
                }
                lengths.clear();
            }
            {
                jsonRoot = root.getJSONObject("ConvoThread");
                lengths.add(jsonRoot.getJSONArray("username").length());
                lengths.add(jsonRoot.getJSONArray("type").length());
                lengths.add(jsonRoot.getJSONArray("readstatus").length());
                lengths.add(jsonRoot.getJSONArray("worldstatus").length());
                lengths.add(jsonRoot.getJSONArray("questiontype").length());
                lengths.add(jsonRoot.getJSONArray("thanked").length());
                lengths.add(jsonRoot.getJSONArray("deanonstatus").length());
                lengths.add(jsonRoot.getJSONArray("isself").length());
                lengths.add(jsonRoot.getJSONArray("age").length());
                lengths.add(jsonRoot.getJSONArray("gender").length());
                // title and isFavorite are outside this check and are applied below only when
                // present.
                if (lengths.size() == 1) {
                    for (int i = 0; i < jsonRoot.getJSONArray("username").length(); i++) {
                        Conversation row = new Conversation(
                                jsonRoot.getJSONArray("username").getString(i),
                                ConversationType.values()[jsonRoot.getJSONArray("type").getInt(i)],
                                ReadState.values()[jsonRoot.getJSONArray("readstatus").getInt(i)],
                                AnswerState.values()[jsonRoot.getJSONArray("worldstatus").getInt(i)],
                                TopicCategory.values()[jsonRoot.getJSONArray("questiontype").getInt(i)],
                                jsonRoot.getJSONArray("thanked").getInt(i) == 1,
                                GenderFilter.values()[jsonRoot.getJSONArray("gender").getInt(i)],
                                AgeRange.values()[jsonRoot.getJSONArray("age").getInt(i)],
                                jsonRoot.getJSONArray("isself").getInt(i) == 1);
                        // sortOrder is not a constructor argument, so it is set afterwards.
                        // deanonstatus is part of the length check, so it is read for every row.
                        row.sortOrder = FriendRequestState.values()[jsonRoot.getJSONArray("deanonstatus").getInt(i)];
                        if (jsonRoot.has("isFavorite")) {
                            row.deleted = jsonRoot.getJSONArray("isFavorite").getInt(i) == 1;
                        }
                        if (jsonRoot.has("title")) {
                            row.draft = jsonRoot.getJSONArray("title").getString(i);
                        }
                        if (ConversationStore.getInstance().getConversation(row.username) == null) {
                            BaseDao.save(row);
                        }
                    }
                }
                lengths.clear();
            }
            {
                jsonRoot = root.getJSONObject("ChatMessage");
                lengths.add(jsonRoot.getJSONArray("username").length());
                lengths.add(jsonRoot.getJSONArray("text").length());
                lengths.add(jsonRoot.getJSONArray("time").length());
                lengths.add(jsonRoot.getJSONArray("speaker").length());
                lengths.add(jsonRoot.getJSONArray("status").length());
                lengths.add(jsonRoot.getJSONArray("mediatype").length());
                if (lengths.size() == 1) {
                    for (int i = 0; i < jsonRoot.getJSONArray("username").length(); i++) {
                        ChatMessage row = new ChatMessage(
                                jsonRoot.getJSONArray("username").getString(i),
                                jsonRoot.getJSONArray("text").getString(i),
                                jsonRoot.getJSONArray("time").getLong(i),
                                Perspective.values()[jsonRoot.getJSONArray("speaker").getInt(i)],
                                jsonRoot.getJSONArray("status").getString(i),
                                MessageKind.values()[jsonRoot.getJSONArray("mediatype").getInt(i)]);
                        if (jsonRoot.has("react")) {
                            row.reaction = jsonRoot.getJSONArray("react").getInt(i);
                        }
                        // Like conversations, messages are saved only when ConversationStore has
                        // no conversation for their username, so messages for an already loaded
                        // conversation are not added.
                        if (ConversationStore.getInstance().getConversation(row.username) == null) {
                            BaseDao.save(row);
                        }
                    }
                }
                lengths.clear();
            }
            {
                jsonRoot = root.getJSONObject("Media");
                lengths.add(jsonRoot.getJSONArray("uid").length());
                lengths.add(jsonRoot.getJSONArray("username").length());
                lengths.add(jsonRoot.getJSONArray("time").length());
                if (lengths.size() == 1) {
                    for (int i = 0; i < jsonRoot.getJSONArray("uid").length(); i++) {
                        // The second and third arguments are null because the snapshot carries no
                        // values for them.
                        MediaItem row = new MediaItem(jsonRoot.getJSONArray("uid").getString(i),
                                null, null, jsonRoot.getJSONArray("username").getString(i),
                                jsonRoot.getJSONArray("time").getLong(i));
                        if (ConversationStore.getInstance().getConversation(row.username) == null) {
                            BaseDao.save(row);
                        }
                    }
                }
                lengths.clear();
            }
            {
                // Audio is the only optional table. A snapshot without it still restores the
                // others and can return true.
                if (root.has("Audio")) {
                    jsonRoot = root.getJSONObject("Audio");
                    lengths.add(jsonRoot.getJSONArray("uid").length());
                    lengths.add(jsonRoot.getJSONArray("username").length());
                    lengths.add(jsonRoot.getJSONArray("time").length());
                    lengths.add(jsonRoot.getJSONArray("duration").length());
                    if (lengths.size() == 1) {
                        for (int i = 0; i < jsonRoot.getJSONArray("uid").length(); i++) {
                            app.data.MediaMessage row = new app.data.MediaMessage(
                                    jsonRoot.getJSONArray("uid").getString(i),
                                    null,
                                    jsonRoot.getJSONArray("username").getString(i),
                                    jsonRoot.getJSONArray("time").getLong(i),
                                    jsonRoot.getJSONArray("duration").getInt(i));
                            // The skip check reads mimeType, which is the field backupData wrote
                            // under the username key.
                            if (ConversationStore.getInstance().getConversation(row.mimeType) == null) {
                                BaseDao.save(row);
                            }
                        }
                    }
                    lengths.clear();
                }
            }
            // Tables skipped by the length check and rows skipped as duplicates still count as
            // success.
            return true;
        }
        catch (Exception ex) {
            ErrorLogger.log(LogTag.Other, "Failed to restore");
            return false;
        }
    }

    /**
     * Deletes the rows for each username through six DAOs. It runs on the calling thread, which
     * here is the one started by purgeKeysAsync.
     */
    private static void purgeKeys(HashSet<String> keys) {
        for (String key : keys) {
            MessageDao.deleteByUsername(key);
            UserDao.deleteByUsername(key);
            UpgradeDao.deleteByUsername(key);
            ImageDao.deleteByUsername(key);
            AudioDao.deleteByUsername(key);
            UsernameRowDao.deleteByUsername(key);
        }
    }

    /**
     * The lambda captures the set itself, so the caller must not change it afterwards;
     * loadAndPrune does not touch it after this call. An empty set starts no thread.
     */
    private static void purgeKeysAsync(HashSet<String> keys) {
        if (keys.size() > 0) {
            new Thread(() -> purgeKeys(keys)).start();
        }
    }

    /**
     * For each username, passes its stored time to the message, image and audio trim calls;
     * loadAndPrune chooses that time as the cutoff.
     */
    private static void updateTimestamps(HashMap<String, Long> keys) {
        for (Map.Entry<String, Long> entry : keys.entrySet()) {
            MessageDao.trimByUsername(entry.getKey(), entry.getValue());
            ImageDao.trimByUsername(entry.getKey(), entry.getValue());
            AudioDao.trimByUsername(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Runs on its own thread with no ordering against the purge thread. loadAndPrune keeps the two
     * collections disjoint, so the threads never work on the same username.
     */
    private static void updateTimestampsAsync(HashMap<String, Long> keys) {
        if (keys.size() > 0) {
            new Thread(() -> updateTimestamps(keys)).start();
        }
    }

    /**
     * Fills MessageCache, ShopInventory, today's DayStatsTracker entry and ContactCache, then
     * builds conversations with a capped number of messages and registers them in
     * ConversationStore. Errors are logged and swallowed, so a failure partway leaves the caches
     * partly filled.
     */
    public static void loadAndPrune() {
        try {
            // Only the username column is selected, so these rows carry just the usernames that
            // loadKeys needs.
            List<AnonymousSentMessage> listAnnonymous = DbSession.select(AnonymousSentMessageAdapter.usernameProperty).from(AnonymousSentMessage.class).queryList();
            MessageCache.getInstance().loadKeys(listAnnonymous);
            List<ShopItem> listShop = DbSession.select().from(ShopItem.class).queryList();
            ShopInventory.getInstance().loadItems(listShop);
            Stat stat = DbSession.select().from(Stat.class).where(StatAdapter.epochProperty.eq(DayStatsTracker.currentDay())).querySingle();
            DayStatsTracker.getInstance().setToday(stat);
            List<UserProfile> listUser = DbSession.select().from(UserProfile.class).queryList();
            for (UserProfile user : listUser) {
                // Entries are added to whatever the map already holds; a later call overwrites
                // entries by username rather than clearing the map first.
                ContactCache.getInstance().getContacts().put(user.username, user);
            }

            HashSet<String> keys = new HashSet<>();
            HashMap<String, Long> updates = new HashMap<>();
            List<Conversation> listConversation = DbSession.select().from(Conversation.class).queryList();
            HashMap<String, Conversation> convos = new HashMap<>();
            for (Conversation convo : listConversation) {
                // Keyed by username, so if two conversations share a username, the later one in
                // the query result replaces the earlier one.
                convos.put(convo.username, convo);
            }
            // Rows come grouped by username. Together with the reset of count on every kept
            // message, this lets the overflow count below track one conversation at a time.
            List<ChatMessage> listMsg = DbSession.select().from(ChatMessage.class).orderBy(ChatMessageAdapter.usernameProperty, false).orderBy(ChatMessageAdapter.timeProperty, false).queryList();
            // count goes up from 75 on each discarded message, so reaching 350 means 275 discarded
            // messages since the last kept one.
            int count = 75;
            for (ChatMessage msg : listMsg) {
                Conversation item = convos.get(msg.username);
                if (item != null) {
                    // The test is <= 75, so up to 76 messages are kept per conversation, because
                    // each list size from 0 through 75 admits one more.
                    if (item.messages.size() <= 75) {
                        // Inserting at index 0 leaves messages in the reverse of the query's time
                        // order, while participantIds gets the times appended in arrival order.
                        item.messages.add(0, msg);
                        item.participantIds.add(msg.time);
                        // the overflow counter starts again whenever a message is kept
                        count = 75;
                    }
                    else {
                        ++count;
                        // Example: a conversation with 400 messages keeps its first 76 in query
                        // order. Message 77 raises count to 76, so message 351 is the first to
                        // reach 350 and its time becomes the trim cutoff. containsKey records only
                        // that first time for each username.
                        if (count >= 350 && !updates.containsKey(item.username)) {
                            updates.put(item.username, msg.time);
                        }
                    }
                }
                else {
                    // Messages with no matching conversation mark their username for purging.
                    keys.add(msg.username);
                }
            }
            for (Conversation convo : convos.values()) {
                // A conversation left with no kept messages is purged as well, so only
                // conversations with messages are registered.
                if (convo.messages == null || convo.messages.size() == 0) {
                    keys.add(convo.username);
                }
                else {
                    ConversationStore.getInstance().register(convo);
                }
            }
            // Removing purged usernames from updates means no username is both deleted and
            // trimmed.
            for (String key : keys) {
                updates.remove(key);
            }
            // Both calls start new threads, so this method returns before the deletions and trims
            // finish.
            purgeKeysAsync(keys);
            updateTimestampsAsync(updates);
        }
        catch (OutOfMemoryError err) {
            ErrorLogger.log(LogTag.DB, "Too many threads and/or conversations: " + err.toString());
        }
        catch (Exception ex) {
            ErrorLogger.log(LogTag.DB, "Error loading database: " + ex.toString());
        }
    }

    /**
     * During migration, adds an INTEGER column ID to MediaItem's table after the base class's
     * pre-migration step.
     */
    public static class MediaTableSchema extends TableMigration<MediaItem> {
        public MediaTableSchema(Class<MediaItem> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "ID");
        }
    }

    /**
     * Adds an INTEGER column pinType to TipsPost's table.
     */
    public static class PinTableSchema extends TableMigration<TipsPost> {
        public PinTableSchema(Class<TipsPost> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "pinType");
        }
    }

    /**
     * Adds an INTEGER column isFavorited to TipsPost's table, the same model that PinTableSchema
     * migrates.
     */
    public static class FavoriteTableSchema extends TableMigration<TipsPost> {
        public FavoriteTableSchema(Class<TipsPost> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "isFavorited");
        }
    }

    /**
     * Adds a TEXT column Title to Conversation's table.
     */
    public static class ConvoThreadTableSchema extends TableMigration<Conversation> {
        public ConvoThreadTableSchema(Class<Conversation> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.TEXT, "Title");
        }
    }

    /**
     * Adds two columns to UserProfile's table: INTEGER AstrologySign and TEXT Personality.
     */
    public static class UserTableSchema extends TableMigration<UserProfile> {
        public UserTableSchema(Class<UserProfile> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "AstrologySign");
            this.addColumn(ColumnType.TEXT, "Personality");
        }
    }

    /**
     * Adds an INTEGER column Reaction to ChatMessage's table.
     */
    public static class ReactionTableSchema extends TableMigration<ChatMessage> {
        public ReactionTableSchema(Class<ChatMessage> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "Reaction");
        }
    }

    /**
     * Adds an INTEGER column react to ActionMeta's table.
     */
    public static class ReactColumnSchema extends TableMigration<ActionMeta> {
        public ReactColumnSchema(Class<ActionMeta> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "react");
        }
    }

    /**
     * Adds two INTEGER columns, subbed and blocked, to ActionMeta's table.
     */
    public static class SubscriptionTableSchema extends TableMigration<ActionMeta> {
        public SubscriptionTableSchema(Class<ActionMeta> modelClass) {
            super(modelClass);
        }

        @Override
        public void onPreMigrate() {
            super.onPreMigrate();
            this.addColumn(ColumnType.INTEGER, "subbed");
            this.addColumn(ColumnType.INTEGER, "blocked");
        }
    }

    /**
     * backupData runs every string cell through this, so the snapshot has no JSON nulls and
     * restoreData reads such cells back as empty strings rather than null.
     */
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
