/*
 * Maps AnonymousSentMessage to the AnonymousSentMessage table through a DBFlow-style ModelAdapter,
 * keyed by the Username column. The static columns name each column for queries. loadFromCursor
 * reads a row back into the model. The bind methods fill the insert and update placeholders in the
 * exact column order of the SQL strings below. MediaType is stored as an integer through a
 * per-instance converter, and the image is stored as a blob wrapped in BinaryData.
 */
package app.data;

import app.model.MessageKind;
import binary.BinaryData;
import property.Column;
import property.IProperty;
import column.ConvertedColumn;
import column.WrappedColumn;
import com.raizlabs.android.dbflow.config.FlowManager;
import converter.TypeConverter;
import database.DatabaseWrapper;
import database.FlowCursor;
import database.DatabaseStatement;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

public final class AnonymousSentMessageAdapter extends ModelAdapter<AnonymousSentMessage> {
  /**
   * Column names are capitalised and differ from the field names ("Imageuid" for imageUid), so
   * queries must use these strings.
   */
  public static final Column<String> usernameProperty = new Column<>(AnonymousSentMessage.class, "Username");

  public static final Column<String> textProperty = new Column<>(AnonymousSentMessage.class, "Text");

  public static final ConvertedColumn<Integer , MessageKind> mediaTypeProperty = new ConvertedColumn<>(AnonymousSentMessage.class, "MediaType", true,
      new ConvertedColumn.ConverterLookup() {
        @Override
        public TypeConverter getConverter(Class<?> databaseClass) {
          // The static column cannot hold the instance converter directly, so it fetches the
          // registered adapter and casts it to this class.
          return ((AnonymousSentMessageAdapter)FlowManager.getModelAdapter(databaseClass)).mediaTypeConverter;
        }
      });

  public static final Column<Long> timestampProperty = new Column<>(AnonymousSentMessage.class, "Timestamp");

  public static final Column<String> imageUidProperty = new Column<>(AnonymousSentMessage.class, "Imageuid");

  /**
   * WrappedColumn pairs the byte[] stored in the database with the BinaryData type of the field.
   */
  public static final WrappedColumn<byte[], BinaryData> fullImageProperty = new WrappedColumn<>(AnonymousSentMessage.class, "FullImage");

  public static final IProperty[] allProperties = new IProperty[] {usernameProperty, textProperty, mediaTypeProperty, timestampProperty, imageUidProperty, fullImageProperty};

  private final MessageKind.MessageKindConverter mediaTypeConverter = new MessageKind.MessageKindConverter();

  public AnonymousSentMessageAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<AnonymousSentMessage> getModelClass() {
    return AnonymousSentMessage.class;
  }

  @Override
  public final String getTableName() {
    return "`AnonymousSentMessage`";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, AnonymousSentMessage model) {
    model.username = cursor.getStringOrDefault("Username");
    model.text = cursor.getStringOrDefault("Text");
    int index_mediaType = cursor.getColumnIndex("MediaType");
    // An absent column (index -1) or an SQL NULL both go through toEnum(null), so the converter
    // decides the fallback kind.
    if (index_mediaType != -1 && !cursor.isNull(index_mediaType)) {
      model.mediaType = mediaTypeConverter.toEnum(cursor.getInt(index_mediaType));
    } else {
      model.mediaType = mediaTypeConverter.toEnum(null);
    }
    model.timestamp = cursor.getLongOrDefault("Timestamp");
    model.imageUid = cursor.getStringOrDefault("Imageuid");
    int index_fullImage = cursor.getColumnIndex("FullImage");
    if (index_fullImage != -1 && !cursor.isNull(index_fullImage)) {
      // A present blob is wrapped in a new BinaryData. Absence or NULL leaves the field null
      // rather than holding an empty wrapper.
      model.fullImage = new BinaryData(cursor.getBlob(index_fullImage));
    } else {
      model.fullImage = null;
    }
  }

  @Override
  public final void bindToInsertValues(DatabaseStatement statement, AnonymousSentMessage model, int start) {
    statement.bindStringOrNull(start + 1, model.username);
    statement.bindStringOrNull(start + 2, model.text);
    app.model.MessageKind var_mediaType = model.mediaType;
    // A null media type is bound as SQL NULL instead of being passed to the converter.
    statement.bindNumberOrNull(start + 3, var_mediaType != null ? mediaTypeConverter.toDbValue(var_mediaType) : null);
    statement.bindLong(start + 4, model.timestamp);
    statement.bindStringOrNull(start + 5, model.imageUid);
    BinaryData var_fullImage = model.fullImage;
    // Only a null wrapper becomes SQL NULL; otherwise its bytes are bound, whatever they contain.
    statement.bindBlobOrNull(start + 6, var_fullImage != null ? var_fullImage.getBytes() : null);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, AnonymousSentMessage model) {
    statement.bindStringOrNull(1, model.username);
    statement.bindStringOrNull(2, model.text);
    app.model.MessageKind var_mediaType = model.mediaType;
    statement.bindNumberOrNull(3, var_mediaType != null ? mediaTypeConverter.toDbValue(var_mediaType) : null);
    statement.bindLong(4, model.timestamp);
    statement.bindStringOrNull(5, model.imageUid);
    BinaryData var_fullImage = model.fullImage;
    statement.bindBlobOrNull(6, var_fullImage != null ? var_fullImage.getBytes() : null);
    // The seventh placeholder is the WHERE Username=? clause, bound with the same username as the
    // SET clause, so updates cannot change the key.
    statement.bindStringOrNull(7, model.username);
  }

  @Override
  final public String getInsertStatementQuery() {
    return "INSERT INTO `AnonymousSentMessage`(`Username`,`Text`,`MediaType`,`Timestamp`,`Imageuid`,`FullImage`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final AnonymousSentMessage newInstance() {
    return new AnonymousSentMessage();
  }

  @Override
  final public String getUpdateStatementQuery() {
    return "UPDATE `AnonymousSentMessage` SET `Username`=?,`Text`=?,`MediaType`=?,`Timestamp`=?,`Imageuid`=?,`FullImage`=? WHERE `Username`=?";
  }

  @Override
  public final String getCreationQuery() {
    // Because Username is the primary key, the table keeps at most one message per username, and
    // an update for that username replaces the stored row.
    return "CREATE TABLE IF NOT EXISTS `AnonymousSentMessage`(`Username` TEXT, `Text` TEXT, `MediaType` INTEGER, `Timestamp` INTEGER, `Imageuid` TEXT, `FullImage` BLOB, PRIMARY KEY(`Username`))";
  }

  @Override
  public final boolean exists(AnonymousSentMessage model, DatabaseWrapper wrapper) {
    // Returns whether at least one row has this model's username.
    return DbSession.selectCountOf().from(AnonymousSentMessage.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(AnonymousSentMessage model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(usernameProperty.eq(model.username));
    return clause;
  }
}
