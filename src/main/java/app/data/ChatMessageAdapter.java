/*
 * Maps ChatMessage objects to the `ChatMessage` table. Static columns describe eight columns, two
 * of which store enums as integers through converters owned by the adapter instance. The bind and
 * load methods move fields in the column order used by the SQL strings. The `_id` autoincrement
 * key lives in messageId. The static converted columns find their converter at run time by asking
 * FlowManager for the adapter registered for the table and reading its converter field, so the
 * columns and the bind/load code share the same converter objects.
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
import structure.AutoIncrementModelSaver;
import structure.ModelAdapter;
import structure.ModelSaver;

import com.raizlabs.android.dbflow.config.FlowManager;

import app.model.MessageKind;
import app.model.Perspective;

public final class ChatMessageAdapter extends ModelAdapter<ChatMessage> {

    public static final Column<Integer> idProperty = new Column(ChatMessage.class, "_id");

    public static final Column<String> usernameProperty = new Column(ChatMessage.class, "Username");

    public static final Column<String> textProperty = new Column(ChatMessage.class, "Text");

    public static final Column<Long> timeProperty = new Column(ChatMessage.class, "Time");

    /**
     * The converter is not stored in the column itself; it is fetched through this lookup each
     * time it is needed.
     */
    public static final ConvertedColumn<Integer,Perspective> speakerProperty = new ConvertedColumn<Integer,Perspective>(ChatMessage.class, "Speaker", true,
    new ConvertedColumn.ConverterLookup(){

        @Override
        public TypeConverter getConverter(Class<?> table) {
            // Precondition: the adapter registered for the given table must be a
            // ChatMessageAdapter, or this cast fails with a ClassCastException.
            ChatMessageAdapter adapter = (ChatMessageAdapter)FlowManager.getModelAdapter(table);
            return adapter.speakerConverter;
        }
    });

    public static final Column<String> statusProperty = new Column(ChatMessage.class, "Status");

    public static final ConvertedColumn<Integer,MessageKind> mediaTypeProperty = new ConvertedColumn<Integer,MessageKind>(ChatMessage.class, "MediaType", true,
    new ConvertedColumn.ConverterLookup(){

        @Override
        public TypeConverter getConverter(Class<?> table) {
            ChatMessageAdapter adapter = (ChatMessageAdapter)FlowManager.getModelAdapter(table);
            return adapter.mediaTypeConverter;
        }
    });

    public static final Column<Integer> reactionProperty = new Column(ChatMessage.class, "Reaction");

    public static final IProperty[] allProperties = { idProperty,usernameProperty,textProperty,timeProperty,speakerProperty,statusProperty,mediaTypeProperty,reactionProperty};

    /**
     * Both converters are created once in the constructor and used by the bind and load methods as
     * well as by the static column lookups.
     */
    private final Perspective.PerspectiveConverter speakerConverter;

    private final MessageKind.MessageKindConverter mediaTypeConverter;

    public ChatMessageAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
        speakerConverter = new Perspective.PerspectiveConverter();

        mediaTypeConverter = new MessageKind.MessageKindConverter();
    }

    /**
     * Binds Username through Reaction at positions start+1 to start+7 and leaves out _id. Start 0
     * suits getInsertWithoutAutoIdQuery; start 1 leaves position 1 free for _id.
     */
    @Override
    public final void bindToInsertValues(DatabaseStatement statement, ChatMessage model, int start) {
        statement.bindStringOrNull(start + 1, model.username);
        statement.bindStringOrNull(start + 2, model.text);
        statement.bindLong(start + 3, model.time);

        Perspective speaker = model.speaker;
        // A null enum binds SQL NULL; otherwise the converter turns the enum into the integer that
        // is stored.
        statement.bindNumberOrNull(start + 4, (speaker!= null ) ? speakerConverter.toDbValue(speaker):null);
        statement.bindStringOrNull(start + 5, model.status);

        MessageKind mediaType = model.mediaType;
        statement.bindNumberOrNull(start + 6, (mediaType!= null ) ? mediaTypeConverter.toDbValue(mediaType):null);
        statement.bindLong(start + 7, model.reaction);
    }

    @Override
    public final void bindToUpdateValues(DatabaseStatement statement, ChatMessage model) {
        // _id is bound at 1 and the remaining values shift by one, matching the eight placeholders
        // of getInsertStatementQuery.
        statement.bindLong(1, model.messageId);
        bindToInsertValues(statement, model, 1);
    }

    /**
     * Binds nine parameters: eight SET values, then messageId again for WHERE `_id`=?, so the key
     * is rewritten to its own value.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, ChatMessage model) {
        statement.bindLong(1, model.messageId);
        statement.bindStringOrNull(2, model.username);
        statement.bindStringOrNull(3, model.text);
        statement.bindLong(4, model.time);

        Perspective speaker = model.speaker;
        statement.bindNumberOrNull(5, (speaker!= null ) ? speakerConverter.toDbValue(speaker):null);
        statement.bindStringOrNull(6, model.status);

        MessageKind mediaType = model.mediaType;
        statement.bindNumberOrNull(7, (mediaType!= null ) ? mediaTypeConverter.toDbValue(mediaType):null);
        statement.bindLong(8, model.reaction);
        statement.bindLong(9, model.messageId);
    }

    @Override
    public final boolean exists(ChatMessage model, DatabaseWrapper databaseWrapper) {
        // A messageId of 0 or below means the message was never saved, so the count query is
        // skipped.
        return model.messageId > 0 && DbSession.selectCountOf().from(ChatMessage.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
    }

    @Override
    public final Number getAutoIncrementingId(ChatMessage model) {
        return model.messageId;
    }

    @Override
    public final ConditionGroup getPrimaryConditionClause(ChatMessage model) {
        ConditionGroup conditions = ConditionGroup.clause();
        conditions.and(idProperty.eq(model.messageId));
        return conditions;
    }

    @Override
    public final void loadFromCursor(FlowCursor cursor, ChatMessage model) {
        model.messageId = cursor.getIntOrDefault("_id");
        model.username = cursor.getStringOrDefault("Username");
        model.text = cursor.getStringOrDefault("Text");
        model.time = cursor.getLongOrDefault("Time");

        // If the column is absent or NULL, null is passed to toEnum, so the converter decides
        // which value the model receives.
        int index_speaker = cursor.getColumnIndex("Speaker");
        if(index_speaker != -1 && !cursor.isNull(index_speaker)) {
            model.speaker = speakerConverter.toEnum(cursor.getInt(index_speaker));
        } else {
            model.speaker = speakerConverter.toEnum(null);
        }

        model.status = cursor.getStringOrDefault("Status");

        // Follows the same rule as Speaker: an absent or NULL MediaType leaves the result to
        // mediaTypeConverter.toEnum(null).
        int index_mediaType = cursor.getColumnIndex("MediaType");
        if(index_mediaType != -1 && !cursor.isNull(index_mediaType)) {
            model.mediaType = mediaTypeConverter.toEnum(cursor.getInt(index_mediaType));
        } else {
            model.mediaType = mediaTypeConverter.toEnum(null);
        }

        model.reaction = cursor.getIntOrDefault("Reaction");
    }

    @Override
    public final ChatMessage newInstance() {
        return new ChatMessage();
    }

    @Override
    public final void setAutoIncrementingId(ChatMessage model, Number newRowId) {
        // The generated row id is narrowed to int before it is stored.
        model.messageId = newRowId.intValue();
    }

    @Override
    public final Class<ChatMessage> getModelClass() {
        return ChatMessage.class;
    }

    @Override
    public final String getInsertWithoutAutoIdQuery() {
        // _id is left out so SQLite assigns the next autoincrement value.
        return "INSERT INTO `ChatMessage`(`Username`,`Text`,`Time`,`Speaker`,`Status`,`MediaType`,`Reaction`) VALUES (?,?,?,?,?,?,?)";
    }

    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `ChatMessage` SET `_id`=?,`Username`=?,`Text`=?,`Time`=?,`Speaker`=?,`Status`=?,`MediaType`=?,`Reaction`=? WHERE `_id`=?";
    }

    @Override
    public final String getTableName() {
        return "`ChatMessage`";
    }

    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `ChatMessage`(`_id`,`Username`,`Text`,`Time`,`Speaker`,`Status`,`MediaType`,`Reaction`) VALUES (?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String getCreationQuery() {
        // Speaker and MediaType are INTEGER columns holding the converters' database values.
        return "CREATE TABLE IF NOT EXISTS `ChatMessage`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `Speaker` INTEGER, `Status` TEXT, `MediaType` INTEGER, `Reaction` INTEGER)";
    }

    @Override
    public final ModelSaver<ChatMessage> createSingleModelSaver() {
        return new AutoIncrementModelSaver<>();
    }
}
