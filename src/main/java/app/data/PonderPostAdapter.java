/*
 * Maps PonderPost objects to rows of the `PonderPost` table, keyed by the TEXT column PID rather
 * than a generated id. Model fields and column names differ: postId, subject, summary, body,
 * timestamp, mediaType, score, pinned, anonymous, flags and answered go to PID, CID, Username,
 * Text, Time, MediaType, Likes, hasLiked, isSelf, pinType and isAnswered, in that order. Both
 * binders write these eleven values in this order, and loadFromCursor reads them back by column
 * name. MediaType passes through a MessageKind converter held by the adapter instance.
 */
package app.data;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import converter.TypeConverter;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import column.ConvertedColumn;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

public final class PonderPostAdapter extends ModelAdapter<PonderPost> {
  public static final Column<String> pidColumn = new Column(PonderPost.class, "PID");

  public static final Column<String> cidColumn = new Column(PonderPost.class, "CID");

  public static final Column<String> usernameColumn = new Column(PonderPost.class, "Username");

  public static final Column<String> textColumn = new Column(PonderPost.class, "Text");

  public static final Column<Long> timeColumn = new Column(PonderPost.class, "Time");

  /**
   * The lookup fetches the adapter registered for the table class and returns its
   * mediaTypeAdapter, so queries on this column use the same converter instance as binding; the
   * cast requires that adapter to be a PonderPostAdapter.
   */
  public static final ConvertedColumn<Integer, MessageKind> mediaTypeColumn = new ConvertedColumn<>(PonderPost.class, "MediaType", true, new ConvertedColumn.ConverterLookup() {
    @Override
    public TypeConverter getConverter(Class<?> table) {
      return ((PonderPostAdapter) FlowManager.getModelAdapter(table)).mediaTypeAdapter;
    }
  });

  public static final Column<Integer> likesColumn = new Column(PonderPost.class, "Likes");

  public static final Column<Boolean> hasLikedColumn = new Column(PonderPost.class, "hasLiked");

  public static final Column<Boolean> isSelfColumn = new Column(PonderPost.class, "isSelf");

  public static final Column<Integer> pinTypeColumn = new Column(PonderPost.class, "pinType");

  public static final Column<Boolean> isAnsweredColumn = new Column(PonderPost.class, "isAnswered");

  public static final IProperty[] allColumns = new IProperty[]{pidColumn, cidColumn, usernameColumn, textColumn, timeColumn, mediaTypeColumn, likesColumn, hasLikedColumn, isSelfColumn, pinTypeColumn, isAnsweredColumn};

  /**
   * Created once in the constructor and shared by binding, reading and the mediaTypeColumn lookup.
   */
  private final MessageKind.MessageKindConverter mediaTypeAdapter;

  public PonderPostAdapter(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    mediaTypeAdapter = new MessageKind.MessageKindConverter();
  }

 @Override
 public final void bindToInsertValues(DatabaseStatement databaseStatement, PonderPost model, int start) {
    databaseStatement.bindString(start + 1, model.postId);
    databaseStatement.bindString(start + 2, model.subject);
    databaseStatement.bindString(start + 3, model.summary);
    databaseStatement.bindString(start + 4, model.body);
    databaseStatement.bindLong(start + 5, model.timestamp);
    // A null mediaType is bound as SQL NULL; otherwise the converter supplies the stored number.
    databaseStatement.bindNumberOrNull(start + 6, model.mediaType != null ? mediaTypeAdapter.toDbValue(model.mediaType) : null);
    databaseStatement.bindLong(start + 7, model.score);
    // Booleans are stored as 1 or 0 in INTEGER columns.
    databaseStatement.bindLong(start + 8, model.pinned ? 1L : 0L);
    databaseStatement.bindLong(start + 9, model.anonymous ? 1L : 0L);
    databaseStatement.bindLong(start + 10, model.flags);
    databaseStatement.bindLong(start + 11, model.answered ? 1L : 0L);
  }

 @Override
 public final void bindToUpdateStatement(DatabaseStatement databaseStatement, PonderPost model) {
    // Placeholders 1 to 11 are the SET values in bindToInsertValues order, and 12 fills WHERE
    // `PID`=?, so the row whose PID equals the model's current postId is updated.
    databaseStatement.bindString(1, model.postId);
    databaseStatement.bindString(2, model.subject);
    databaseStatement.bindString(3, model.summary);
    databaseStatement.bindString(4, model.body);
    databaseStatement.bindLong(5, model.timestamp);
    databaseStatement.bindNumberOrNull(6, model.mediaType != null ? mediaTypeAdapter.toDbValue(model.mediaType) : null);
    databaseStatement.bindLong(7, model.score);
    databaseStatement.bindLong(8, model.pinned ? 1L : 0L);
    databaseStatement.bindLong(9, model.anonymous ? 1L : 0L);
    databaseStatement.bindLong(10, model.flags);
    databaseStatement.bindLong(11, model.answered ? 1L : 0L);
    databaseStatement.bindString(12, model.postId);
  }

  @Override
  public final boolean exists(PonderPost model, DatabaseWrapper wrapper) {
    // No check on the key comes first, so a count query on PID runs every time.
    return DbSession.selectCountOf().from(PonderPost.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(PonderPost model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(pidColumn.eq(model.postId));
    return clause;
  }

 @Override
 public final void loadFromCursor(FlowCursor cursor, PonderPost model) {
    model.postId = cursor.getStringOrDefault("PID");
    model.subject = cursor.getStringOrDefault("CID");
    model.summary = cursor.getStringOrDefault("Username");
    model.body = cursor.getStringOrDefault("Text");
    model.timestamp = cursor.getLongOrDefault("Time");
    {
      final int index = cursor.getColumnIndex("MediaType");
      // A missing or NULL MediaType column is handed to the converter as null, so the converter,
      // not this method, decides the resulting value.
      if (index != -1 && !cursor.isNull(index)) {
        model.mediaType = mediaTypeAdapter.toEnum(cursor.getInt(index));
      } else {
        model.mediaType = mediaTypeAdapter.toEnum(null);
      }
    }

    model.score = cursor.getIntOrDefault("Likes");
    {
      // Each of the three boolean columns reads as false when absent or NULL.
      final int index = cursor.getColumnIndex("hasLiked");
      if (index != -1 && !cursor.isNull(index)) {
        model.pinned = cursor.getBoolean(index);
      } else {
        model.pinned = false;
      }
    }

    {
      final int index = cursor.getColumnIndex("isSelf");
      if (index != -1 && !cursor.isNull(index)) {
        model.anonymous = cursor.getBoolean(index);
      } else {
        model.anonymous = false;
      }
    }

    model.flags = cursor.getIntOrDefault("pinType");
    {
      final int index = cursor.getColumnIndex("isAnswered");
      if (index != -1 && !cursor.isNull(index)) {
        model.answered = cursor.getBoolean(index);
      } else {
        model.answered = false;
      }
    }

  }

  @Override
  public final PonderPost newInstance() {
    return new PonderPost();
  }

  @Override
  public final Class<PonderPost> getModelClass() {
    return PonderPost.class;
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `PonderPost` SET `PID`=?,`CID`=?,`Username`=?,`Text`=?,`Time`=?,`MediaType`=?,`Likes`=?,`hasLiked`=?,`isSelf`=?,`pinType`=?,`isAnswered`=? WHERE `PID`=?";
  }

  @Override
  public final String getTableName() {
    return "`PonderPost`";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `PonderPost`(`PID`,`CID`,`Username`,`Text`,`Time`,`MediaType`,`Likes`,`hasLiked`,`isSelf`,`pinType`,`isAnswered`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // PID is a TEXT primary key, so each post id appears once and the database generates no key
    // value.
    return "CREATE TABLE IF NOT EXISTS `PonderPost`(`PID` TEXT, `CID` TEXT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Likes` INTEGER, `hasLiked` INTEGER, `isSelf` INTEGER, `pinType` INTEGER, `isAnswered` INTEGER, PRIMARY KEY(`PID`))";
  }
}
