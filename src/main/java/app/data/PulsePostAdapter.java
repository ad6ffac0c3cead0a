/*
 * Maps AnonymousComment objects to rows of the `PulsePost` table. Unlike the autoincrement
 * adapters, the primary key is the text PID column, taken from model.postId, so rows are
 * identified by a string the model supplies. Booleans are stored as INTEGER 1 or 0, and the media
 * kind is converted through a MessageKind converter found via FlowManager. Bind positions follow
 * the column order of the SQL strings.
 */
package app.data;

import column.ConvertedColumn;
import converter.TypeConverter;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.FlowManager;

public final class PulsePostAdapter extends ModelAdapter<AnonymousComment> {

    /**
     * PID holds model.postId and is the table's primary key.
     */
    public static final Column<String> pidProperty = new Column(AnonymousComment.class, "PID");

    /**
     * The CID column is written from and read into model.subject.
     */
    public static final Column<String> cidProperty = new Column(AnonymousComment.class, "CID");

    /**
     * The Username column is written from and read into model.summary.
     */
    public static final Column<String> usernameProperty = new Column(AnonymousComment.class, "Username");

    /**
     * The Text column is written from and read into model.body.
     */
    public static final Column<String> textProperty = new Column(AnonymousComment.class, "Text");

    public static final Column<Long> timeProperty = new Column(AnonymousComment.class, "Time");

    public static final ConvertedColumn<Integer,MessageKind> mediaTypeProperty = new ConvertedColumn<Integer,MessageKind>(AnonymousComment.class, "MediaType", true,
    new ConvertedColumn.ConverterLookup(){

        @Override
        public TypeConverter getConverter(Class<?> table) {
            // Precondition: the adapter registered for the table must be a PulsePostAdapter, or
            // this cast fails.
            PulsePostAdapter adapter = (PulsePostAdapter)FlowManager.getModelAdapter(table);
            return adapter.mediaTypeConverter;
        }
    });

    /**
     * The Likes column is written from and read into model.score.
     */
    public static final Column<Integer> likesProperty = new Column(AnonymousComment.class, "Likes");

    /**
     * The hasLiked column is written from and read into model.pinned.
     */
    public static final Column<Boolean> hasLikedProperty = new Column(AnonymousComment.class, "hasLiked");

    /**
     * The isSelf column is written from and read into model.anonymous.
     */
    public static final Column<Boolean> isSelfProperty = new Column(AnonymousComment.class, "isSelf");

    /**
     * The pinType column is written from and read into model.flags.
     */
    public static final Column<Integer> pinTypeProperty = new Column(AnonymousComment.class, "pinType");

    public static final IProperty[] allProperties = { pidProperty,cidProperty,usernameProperty,textProperty,timeProperty,mediaTypeProperty,likesProperty,hasLikedProperty,isSelfProperty,pinTypeProperty};

    private final MessageKind.MessageKindConverter mediaTypeConverter;

    public PulsePostAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        mediaTypeConverter = new MessageKind.MessageKindConverter();
    }

    @Override
    public final void bindToInsertValues(DatabaseStatement statement, AnonymousComment model, int start) {
        statement.bindStringOrNull(start + 1, model.postId);
        statement.bindStringOrNull(start + 2, model.subject);
        statement.bindStringOrNull(start + 3, model.summary);
        statement.bindStringOrNull(start + 4, model.body);
        statement.bindLong(start + 5, model.timestamp);

        MessageKind mediaType = model.mediaType;
        statement.bindNumberOrNull(start + 6, (mediaType!= null ) ? mediaTypeConverter.toDbValue(mediaType):null);
        statement.bindLong(start + 7, model.score);
        // true is stored as 1 and false as 0, matching the INTEGER column type.
        statement.bindLong(start + 8, model.pinned ? 1L : 0L);
        statement.bindLong(start + 9, model.anonymous ? 1L : 0L);
        statement.bindLong(start + 10, model.flags);
    }

    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, AnonymousComment model) {
        statement.bindStringOrNull(1, model.postId);
        statement.bindStringOrNull(2, model.subject);
        statement.bindStringOrNull(3, model.summary);
        statement.bindStringOrNull(4, model.body);
        statement.bindLong(5, model.timestamp);

        MessageKind mediaType = model.mediaType;
        statement.bindNumberOrNull(6, (mediaType!= null ) ? mediaTypeConverter.toDbValue(mediaType):null);
        statement.bindLong(7, model.score);
        statement.bindLong(8, model.pinned ? 1L : 0L);
        statement.bindLong(9, model.anonymous ? 1L : 0L);
        statement.bindLong(10, model.flags);
        statement.bindStringOrNull(11, model.postId);
    }

    @Override
    public final boolean exists(AnonymousComment model, DatabaseWrapper databaseWrapper) {
        // There is no numeric id to test first, so this always runs the count query on PID.
        return DbSession.selectCountOf().from(AnonymousComment.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(AnonymousComment model) {
        ConditionGroup conditions = ConditionGroup.clause();
        conditions.and(pidProperty.eq(model.postId));
        return conditions;
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, AnonymousComment model) {
        model.postId = cursor.getStringOrDefault("PID");
        model.subject = cursor.getStringOrDefault("CID");
        model.summary = cursor.getStringOrDefault("Username");
        model.body = cursor.getStringOrDefault("Text");
        model.timestamp = cursor.getLongOrDefault("Time");

        int index_mediaType = cursor.getColumnIndex("MediaType");
        if(index_mediaType != -1 && !cursor.isNull(index_mediaType)) {
            model.mediaType = mediaTypeConverter.toEnum(cursor.getInt(index_mediaType));
        } else {
            model.mediaType = mediaTypeConverter.toEnum(null);
        }

        model.score = cursor.getIntOrDefault("Likes");

        int index_hasLiked = cursor.getColumnIndex("hasLiked");
        // An absent or NULL hasLiked column leaves pinned false; the same rule applies below to
        // isSelf and anonymous.
        if(index_hasLiked != -1 && !cursor.isNull(index_hasLiked)) {
            model.pinned = cursor.getBoolean(index_hasLiked);
        } else {
            model.pinned = false;
        }

        int index_isSelf = cursor.getColumnIndex("isSelf");
        if(index_isSelf != -1 && !cursor.isNull(index_isSelf)) {
            model.anonymous = cursor.getBoolean(index_isSelf);
        } else {
            model.anonymous = false;
        }

        model.flags = cursor.getIntOrDefault("pinType");
    }

    @Override
    public final AnonymousComment newInstance() {
        return new AnonymousComment();
    }

    @Override
    public final Class<AnonymousComment> getModelClass() {
        return AnonymousComment.class;
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `PulsePost` SET `PID`=?,`CID`=?,`Username`=?,`Text`=?,`Time`=?,`MediaType`=?,`Likes`=?,`hasLiked`=?,`isSelf`=?,`pinType`=? WHERE `PID`=?";
    }

    @Override
    public final String getTableName() {
        return "`PulsePost`";
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `PulsePost`(`PID`,`CID`,`Username`,`Text`,`Time`,`MediaType`,`Likes`,`hasLiked`,`isSelf`,`pinType`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // PID is a TEXT primary key, so inserting a second row with an existing PID violates the
        // key constraint.
        return "CREATE TABLE IF NOT EXISTS `PulsePost`(`PID` TEXT, `CID` TEXT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Likes` INTEGER, `hasLiked` INTEGER, `isSelf` INTEGER, `pinType` INTEGER, PRIMARY KEY(`PID`))";
    }
}
