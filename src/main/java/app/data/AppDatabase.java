/*
 * Builds the DBFlow database definition from thirteen model adapters, one per table, and eight
 * migrations keyed by the versions 2 to 9.
 */
package app.data;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

import app.backup.ChatBackup;

/**
 * The app's database: every table and the column migrations, each run once when the version
 * passes its number.
 */
public final class AppDatabase extends DatabaseDefinition {

    /**
     * The database is opened by this name, so a different value points at another database instead
     * of renaming this one.
     */
    public static final String NAME = "RalvoVel";

    /**
     * Must be at least the highest migration number for that migration to run. For example, a
     * device at version 5 that upgrades to 9 runs migrations 6, 7, 8 and 9 in that order.
     */
    public static final int VERSION = 9;

    public AppDatabase() {
        super(NAME, VERSION);
        addModelAdapter(new ChatMessageAdapter(this));
        addModelAdapter(new AudioAdapter(this));
        addModelAdapter(new ClipAdapter(this));
        addModelAdapter(new MediaAdapter(this));
        addModelAdapter(new PulsePostAdapter(this));
        addModelAdapter(new TipsPostTable(this));
        addModelAdapter(new PonderPostAdapter(this));
        addModelAdapter(new ConvoThreadTable(this));
        addModelAdapter(new UserAdapter(this));
        addModelAdapter(new ActionMetaAdapter(this));
        addModelAdapter(new AnonymousSentMessageAdapter(this));
        addModelAdapter(new ShopItemAdapter(this));
        addModelAdapter(new StatAdapter(this));
        addMigration(2, new ChatBackup.MediaTableSchema(MediaItem.class));
        addMigration(3, new ChatBackup.PinTableSchema(TipsPost.class));
        addMigration(4, new ChatBackup.FavoriteTableSchema(TipsPost.class));
        addMigration(5, new ChatBackup.ConvoThreadTableSchema(Conversation.class));
        addMigration(6, new ChatBackup.UserTableSchema(UserProfile.class));
        addMigration(7, new ChatBackup.ReactionTableSchema(ChatMessage.class));
        addMigration(8, new ChatBackup.ReactColumnSchema(ActionMeta.class));
        addMigration(9, new ChatBackup.SubscriptionTableSchema(ActionMeta.class));
    }
}
