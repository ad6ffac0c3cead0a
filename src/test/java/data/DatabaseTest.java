/*
 * Exercises the app's local database through its DAOs under Robolectric. The tests cover the
 * tables that start-up creates and the schema version, message load, trim and delete by user, and
 * a contact saved twice as one row. They also cover a shop item's count update, favourite flags on
 * tips posts, and an upgrade from version 6 tables. Rows are written with BaseDao.save and read
 * back through DAO methods or DbSession queries. The last test deletes the database file, builds
 * old tables by hand, then initialises FlowManager with AppDatabase so its migrations run on them.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowConfig;
import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.ActionMeta;
import app.data.AppDatabase;
import app.data.ChatMessage;
import app.data.ShopItem;
import app.data.ShopItemAdapter;
import app.data.TipsPost;
import app.data.UserAdapter;
import app.data.UserProfile;
import app.model.AbilityType;
import app.model.MessageKind;
import app.model.Perspective;
import query.DbSession;

/** The app's database as its start-up code opens it, used through the DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Saves a text message spoken by Self for the user at the given time. It returns the message
     * so callers can read the id that the save assigned.
     */
    private static ChatMessage message(String user, String text, long time) {
        ChatMessage m = new ChatMessage(user, text, time, Perspective.Self, "sent", MessageKind.Text);
        BaseDao.save(m);
        return m;
    }

    /**
     * Lists a table's columns with a query that returns no rows. A missing table makes rawQuery
     * throw an SQLiteException, so the test fails rather than seeing an empty list.
     */
    private static List<String> columns(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT * FROM `" + table + "` LIMIT 0", null)) {
            return Arrays.asList(c.getColumnNames());
        }
    }

    @Test
    public void startUpCreatesEveryTable() {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the file that the app's database uses, read-only and through a separate
        // connection.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath(AppDatabase.NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String table : new String[] {"ChatMessage", "Audio", "Clip", "Media", "PulsePost", "TipsPost", "PonderPost",
                "ConvoThread", "User", "ActionMeta", "AnonymousSentMessage", "ShopItem", "Stat"}) {
            // Each table must report at least one column.
            assertFalse(table, columns(db, table).isEmpty());
        }
        // The file's stored version must equal the code's VERSION.
        assertEquals(AppDatabase.VERSION, db.getVersion());
        db.close();
    }

    @Test
    public void chatMessagesSavedReadInTimeOrderTrimmedAndDeletedByUser() {
        ChatMessage first = message("bob", "hi", 1000);
        message("bob", "how are you", 2000);
        message("bob", "bye", 3000);
        message("amy", "hello", 1500);
        // A positive id shows that the save filled in the auto-increment key.
        assertTrue(first.messageId > 0);

        // Bob's messages before time 2500 come back oldest first: hi at 1000, then how are you at
        // 2000. Amy's message at 1500 is excluded by user.
        List<ChatMessage> earlier = MessageDao.loadEarlierMessages("bob", 2500);
        assertEquals(2, earlier.size());
        assertEquals("hi", earlier.get(0).text);
        assertEquals("how are you", earlier.get(1).text);
        assertEquals(Perspective.Self, earlier.get(0).speaker);

        // Trimming at 2500 removes bob's messages before that time, leaving only bye at 3000.
        MessageDao.trimByUsername("bob", 2500);
        List<ChatMessage> left = MessageDao.loadEarlierMessages("bob", Long.MAX_VALUE);
        assertEquals(1, left.size());
        assertEquals("bye", left.get(0).text);

        // Deleting by user leaves amy's message untouched, as the last check shows.
        MessageDao.deleteByUsername("bob");
        assertTrue(MessageDao.loadEarlierMessages("bob", Long.MAX_VALUE).isEmpty());
        assertEquals(1, MessageDao.loadEarlierMessages("amy", Long.MAX_VALUE).size());
    }

    @Test
    public void contactSavedThenUpdated() {
        UserProfile contact = new UserProfile();
        contact.username = "carol";
        contact.displayName = "Carol";
        contact.point = 5;
        BaseDao.save(contact);

        contact.displayName = "Caroline";
        contact.point = 7;
        // Saving the same object a second time must update its row, not add one, as the single row
        // below shows.
        BaseDao.save(contact);

        List<UserProfile> rows = DbSession.select().from(UserProfile.class).where(UserAdapter.usernameColumn.eq("carol")).queryList();
        assertEquals(1, rows.size());
        assertEquals("Caroline", rows.get(0).displayName);
        assertEquals(7, rows.get(0).point);
    }

    @Test
    public void counterIncremented() {
        // The item has code gift1 and the numbers 10 and 1. The checks below read 10 back as the
        // amount and 1 as the quantity before the update.
        BaseDao.save(new ShopItem("gift1", 10, 1, AbilityType.values()[0]));
        ShopItem item = DbSession.select().from(ShopItem.class).where(ShopItemAdapter.idProperty.eq("gift1")).querySingle();
        // Sets the count to the stored quantity plus one, 1 + 1 = 2, while the amount stays 10.
        CountDao.updateCount(item.code, item.quantity + 1);

        item = DbSession.select().from(ShopItem.class).where(ShopItemAdapter.idProperty.eq("gift1")).querySingle();
        assertEquals(2, item.quantity);
        assertEquals(10, item.amount);
    }

    @Test
    public void favouritesSet() {
        // Two tips posts saved with only their post ids set start out not favourited.
        for (String pid : new String[] {"p1", "p2"}) {
            TipsPost tip = new TipsPost();
            tip.postId = pid;
            BaseDao.save(tip);
        }
        assertTrue(FavoriteDao.selectFavorites().isEmpty());

        // Marks every saved tip as a favourite, so both p1 and p2 are selected.
        FavoriteDao.setAllFavorites();
        assertEquals(2, FavoriteDao.selectFavorites().size());

        // Unsetting p1 leaves p2 still favourited.
        FavoriteDao.updateFavorites("p1", false);
        assertFalse(FavoriteDao.findByPid("p1").favorited);
        assertTrue(FavoriteDao.findByPid("p2").favorited);
    }

    @Test
    public void risingVersionRunsMigrationsOnOldTables() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialises FlowManager with no database listed before the file is deleted and rebuilt
        // by hand.
        FlowManager.init(new FlowConfig.Builder(app).build());
        app.deleteDatabase(AppDatabase.NAME);
        SQLiteDatabase old = app.openOrCreateDatabase(AppDatabase.NAME, 0, null);
        // The old ChatMessage table has no Reaction column, and the old ActionMeta table has react
        // but neither subbed nor blocked. No User table exists.
        old.execSQL("CREATE TABLE `ChatMessage`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `Speaker` INTEGER, `Status` TEXT, `MediaType` INTEGER)");
        old.execSQL("CREATE TABLE `ActionMeta`(`uid` TEXT, `scope` INTEGER, `liked` INTEGER, `reported` INTEGER, `vote` INTEGER, `react` INTEGER, PRIMARY KEY(`uid`))");
        // One old row for dan at time 5, used after the upgrade to show that existing rows
        // survive.
        old.execSQL("INSERT INTO `ChatMessage`(`Username`,`Text`,`Time`) VALUES ('dan','old',5)");
        // Marks the file as version 6, so initialising with AppDatabase next must upgrade it from
        // there.
        old.setVersion(6);
        old.close();

        FlowManager.init(new FlowConfig.Builder(app).addDatabase(new AppDatabase()).build());

        SQLiteDatabase db = app.openOrCreateDatabase(AppDatabase.NAME, 0, null);
        assertTrue(columns(db, "ChatMessage").contains("Reaction"));
        // The migrations must add the missing columns and create the User table.
        assertTrue(columns(db, "ActionMeta").containsAll(Arrays.asList("react", "subbed", "blocked")));
        assertFalse(columns(db, "User").isEmpty());
        db.close();

        ActionMeta meta = new ActionMeta();
        meta.uid = "u1";
        meta.blocked = 1;
        // Saving an ActionMeta with blocked set shows that the added column works through the
        // model.
        BaseDao.save(meta);
        assertNotNull(DbSession.select().from(ActionMeta.class).querySingle());
        // Dan's old row is still read, since its time of 5 is before 10.
        assertEquals(1, MessageDao.loadEarlierMessages("dan", 10).size());
    }
}
