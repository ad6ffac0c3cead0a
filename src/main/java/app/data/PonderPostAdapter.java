package app.data;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import converter.TypeConverter;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import property.ForeignKeyColumn;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

/**
 * Maps PonderPost to the `PonderPost` table, keyed by PID. category, rank, score2 and extraInfo
 * have no column, so loadFromCursor leaves them as they were on the model passed in. newInstance
 * gives General, 0, 0 and null.
 */
public final class PonderPostAdapter extends ModelAdapter<PonderPost> {
  public static final Column<String> pidColumn = new Column(PonderPost.class, "PID");

  public static final Column<String> cidColumn = new Column(PonderPost.class, "CID");

  public static final Column<String> usernameColumn = new Column(PonderPost.class, "Username");

  public static final Column<String> textColumn = new Column(PonderPost.class, "Text");

  public static final Column<Long> timeColumn = new Column(PonderPost.class, "Time");

  /**
   * The resolver casts what FlowManager.e returns for the table to PonderPostAdapter and reads its
   * instance converter, which exists only once the constructor has run.
   */
  public static final ForeignKeyColumn<Integer, MessageKind> mediaTypeColumn = new ForeignKeyColumn<>(PonderPost.class, "MediaType", true, new ForeignKeyColumn.ConverterResolver() {
    @Override
    public TypeConverter resolve(Class<?> table) {
      return ((PonderPostAdapter) FlowManager.e(table)).mediaTypeAdapter;
    }
  });

  public static final Column<Integer> likesColumn = new Column(PonderPost.class, "Likes");

  public static final Column<Boolean> hasLikedColumn = new Column(PonderPost.class, "hasLiked");

  public static final Column<Boolean> isSelfColumn = new Column(PonderPost.class, "isSelf");

  public static final Column<Integer> pinTypeColumn = new Column(PonderPost.class, "pinType");

  public static final Column<Boolean> isAnsweredColumn = new Column(PonderPost.class, "isAnswered");

  /**
   * Keep this in the same order as the INSERT and UPDATE column lists.
   */
  public static final IProperty[] allColumns = new IProperty[]{pidColumn, cidColumn, usernameColumn, textColumn, timeColumn, mediaTypeColumn, likesColumn, hasLikedColumn, isSelfColumn, pinTypeColumn, isAnsweredColumn};

  private final MessageKind.MessageKindConverter mediaTypeAdapter;

  public PonderPostAdapter(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    mediaTypeAdapter = new MessageKind.MessageKindConverter();
  }

 @Override
 public final void bindToInsertValues(DatabaseStatement databaseStatement, PonderPost model, int start) {
    databaseStatement.bindString(start + 1, model.pid);
    databaseStatement.bindString(start + 2, model.cid);
    databaseStatement.bindString(start + 3, model.username);
    databaseStatement.bindString(start + 4, model.text);
    databaseStatement.bindLong(start + 5, model.time);
    databaseStatement.bindNumberOrNull(start + 6, model.mediaType != null ? mediaTypeAdapter.toDbValue(model.mediaType) : null);
    databaseStatement.bindLong(start + 7, model.likes);
    databaseStatement.bindLong(start + 8, model.hasLiked ? 1L : 0L);
    databaseStatement.bindLong(start + 9, model.isSelf ? 1L : 0L);
    databaseStatement.bindLong(start + 10, model.pinType);
    databaseStatement.bindLong(start + 11, model.answered ? 1L : 0L);
  }

 @Override
 public final void bindToUpdateStatement(DatabaseStatement databaseStatement, PonderPost model) {
    databaseStatement.bindString(1, model.pid);
    databaseStatement.bindString(2, model.cid);
    databaseStatement.bindString(3, model.username);
    databaseStatement.bindString(4, model.text);
    databaseStatement.bindLong(5, model.time);
    databaseStatement.bindNumberOrNull(6, model.mediaType != null ? mediaTypeAdapter.toDbValue(model.mediaType) : null);
    databaseStatement.bindLong(7, model.likes);
    databaseStatement.bindLong(8, model.hasLiked ? 1L : 0L);
    databaseStatement.bindLong(9, model.isSelf ? 1L : 0L);
    databaseStatement.bindLong(10, model.pinType);
    databaseStatement.bindLong(11, model.answered ? 1L : 0L);
    databaseStatement.bindString(12, model.pid);
  }

  @Override
  public final boolean exists(PonderPost model, DatabaseWrapper wrapper) {
    return DbSession.getInstance().from(PonderPost.class).where(getPrimaryConditionClause(model)).exists(wrapper);
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(PonderPost model) {
    ConditionGroup clause = ConditionGroup.newGroup();
    clause.and(pidColumn.eq(model.pid));
    return clause;
  }

 @Override
 public final void loadFromCursor(FlowCursor cursor, PonderPost model) {
    model.pid = cursor.getString("PID");
    model.cid = cursor.getString("CID");
    model.username = cursor.getString("Username");
    model.text = cursor.getString("Text");
    model.time = cursor.getLong("Time");
    {
      final int index = cursor.getColumnIndex("MediaType");
      if (index != -1 && !cursor.isNull(index)) {
        model.mediaType = mediaTypeAdapter.toEnum(cursor.getInt(index));
      } else {
        model.mediaType = mediaTypeAdapter.toEnum(null);
      }
    }

    model.likes = cursor.getInteger("Likes");
    {
      final int index = cursor.getColumnIndex("hasLiked");
      if (index != -1 && !cursor.isNull(index)) {
        model.hasLiked = cursor.getBoolean(index);
      } else {
        model.hasLiked = false;
      }
    }

    {
      final int index = cursor.getColumnIndex("isSelf");
      if (index != -1 && !cursor.isNull(index)) {
        model.isSelf = cursor.getBoolean(index);
      } else {
        model.isSelf = false;
      }
    }

    model.pinType = cursor.getInteger("pinType");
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
    return "CREATE TABLE IF NOT EXISTS `PonderPost`(`PID` TEXT, `CID` TEXT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Likes` INTEGER, `hasLiked` INTEGER, `isSelf` INTEGER, `pinType` INTEGER, `isAnswered` INTEGER, PRIMARY KEY(`PID`))";
  }
}
