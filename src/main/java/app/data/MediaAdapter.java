/*
 * Maps MediaItem objects to rows of the `Media` table and back, supplying the SQL text, parameter
 * binding and cursor reading for that table. The static columns name each table column for
 * building queries. Each write query has a binder whose placeholder count matches it: the
 * six-value insert with bindToUpdateValues, the five-value insert without ID with
 * bindToInsertValues at start 0, and the update with bindToUpdateStatement. Rows are keyed by the
 * integer mediaId, which the table assigns through AUTOINCREMENT and setAutoIncrementingId stores
 * back into the model.
 */
package app.data;

import binary.BinaryData;
import cache.ArrayModelCache;
import cache.ModelCache;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import column.WrappedColumn;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

public final class MediaAdapter extends ModelAdapter<MediaItem> {
  public static final Column<Integer> idColumn = new Column(MediaItem.class, "ID");

  public static final Column<String> uidColumn = new Column(MediaItem.class, "UID");

  public static final WrappedColumn<byte[], BinaryData> fullImageColumn = new WrappedColumn(MediaItem.class, "FullImage");

  public static final WrappedColumn<byte[], BinaryData> thumbnailImageColumn = new WrappedColumn(MediaItem.class, "ThumbnailImage");

  public static final Column<String> usernameColumn = new Column(MediaItem.class, "Username");

  public static final Column<Long> timestampColumn = new Column(MediaItem.class, "Timestamp");

  /**
   * Order matches the column order of the CREATE TABLE statement below.
   */
  public static final IProperty[] allColumns = new IProperty[]{idColumn, uidColumn, fullImageColumn, thumbnailImageColumn, usernameColumn, timestampColumn};

   public MediaAdapter(DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

   @Override
   public final void bindToUpdateValues(DatabaseStatement databaseStatement, MediaItem model) {
    // Fills placeholder 1 with the ID, then delegates with start 1 so the other five values land
    // at 2 through 6, matching the six placeholders of getInsertStatementQuery, which includes
    // `ID`.
    databaseStatement.bindLong(1, model.mediaId);
    bindToInsertValues(databaseStatement, model, 1);
  }

   @Override
   public final void bindToInsertValues(DatabaseStatement databaseStatement, MediaItem model, int start) {
    // Placeholders are start+1 to start+5; with start 0 they match the five of
    // getInsertWithoutAutoIdQuery, which leaves ID to AUTOINCREMENT.
    databaseStatement.bindString(start + 1, model.uid);
    // A null image is bound as SQL NULL instead of being dereferenced.
    databaseStatement.bindBlob(start + 2, model.fullImage != null ? model.fullImage.getBytes() : null);
    databaseStatement.bindBlob(start + 3, model.thumbnailImage != null ? model.thumbnailImage.getBytes() : null);
    databaseStatement.bindString(start + 4, model.username);
    databaseStatement.bindLong(start + 5, model.timestamp);
  }

   @Override
   public final void bindToUpdateStatement(DatabaseStatement databaseStatement, MediaItem model) {
    // Positions 1 to 6 are the SET values and 7 fills WHERE `ID`=?, so the row with the model's
    // own mediaId is rewritten, ID included.
    databaseStatement.bindLong(1, model.mediaId);
    databaseStatement.bindString(2, model.uid);
    databaseStatement.bindBlob(3, model.fullImage != null ? model.fullImage.getBytes() : null);
    databaseStatement.bindBlob(4, model.thumbnailImage != null ? model.thumbnailImage.getBytes() : null);
    databaseStatement.bindString(5, model.username);
    databaseStatement.bindLong(6, model.timestamp);
    databaseStatement.bindLong(7, model.mediaId);
  }

   @Override
   public final boolean exists(MediaItem model, DatabaseWrapper wrapper) {
    // A mediaId of 0 or less, the int default on a fresh MediaItem, makes this return false
    // without running a count query.
    return ((model.mediaId > 0) && (DbSession.selectCountOf().from(MediaItem.class).where(getPrimaryConditionClause(model)).hasData(wrapper)));
  }

   @Override
   public final Number getAutoIncrementingId(MediaItem model) {
    return model.mediaId;
  }

   @Override
   public final ConditionGroup getPrimaryConditionClause(MediaItem model) {
    ConditionGroup clause = ConditionGroup.clause();
    clause.and(idColumn.eq(model.mediaId));
    return clause;
  }

   @Override
   public final void loadFromCursor(FlowCursor cursor, MediaItem model) {
    // Columns that are missing or NULL fall back to the cursor's default values.
    model.mediaId = cursor.getIntOrDefault("ID");
    model.uid = cursor.getStringOrDefault("UID");
    {
      // getColumnIndex gives -1 when the column is not in the result set; both that case and a
      // NULL value leave the image null instead of wrapping anything.
      final int index = cursor.getColumnIndex("FullImage");
      if ((index != -1) && (!cursor.isNull(index))) {
        model.fullImage = new BinaryData(cursor.getBlob(index));
      } else {
        model.fullImage = null;
      }

    }

    {
      final int index = cursor.getColumnIndex("ThumbnailImage");
      if ((index != -1) && (!cursor.isNull(index))) {
        model.thumbnailImage = new BinaryData(cursor.getBlob(index));
      } else {
        model.thumbnailImage = null;
      }

    }

    model.username = cursor.getStringOrDefault("Username");
    model.timestamp = cursor.getLongOrDefault("Timestamp");
  }

   @Override
   public final MediaItem newInstance() {
    return new MediaItem();
  }

   @Override
   public final void setAutoIncrementingId(MediaItem model, Number id) {
    // Narrows the generated id to int to fit the mediaId field.
    model.mediaId = id.intValue();
  }

   @Override
   public final Class<MediaItem> getModelClass() {
    return MediaItem.class;
  }

   @Override
   public final ModelCache<MediaItem> createModelCache() {
    return new ArrayModelCache();
  }

   @Override
   public final String getInsertWithoutAutoIdQuery() {
    return "INSERT INTO `Media`(`UID`,`FullImage`,`ThumbnailImage`,`Username`,`Timestamp`) VALUES (?,?,?,?,?)";
  }

   @Override
   public final String getUpdateStatementQuery() {
    return "UPDATE `Media` SET `ID`=?,`UID`=?,`FullImage`=?,`ThumbnailImage`=?,`Username`=?,`Timestamp`=? WHERE `ID`=?";
  }

   @Override
   public final String getTableName() {
    return "`Media`";
  }

   @Override
   public final String getInsertStatementQuery() {
    return "INSERT INTO `Media`(`ID`,`UID`,`FullImage`,`ThumbnailImage`,`Username`,`Timestamp`) VALUES (?,?,?,?,?,?)";
  }

   @Override
   public final String getCreationQuery() {
    // ID is the only key; AUTOINCREMENT lets the database assign it when an insert omits the
    // column.
    return "CREATE TABLE IF NOT EXISTS `Media`(`ID` INTEGER PRIMARY KEY AUTOINCREMENT, `UID` TEXT, `FullImage` BLOB, `ThumbnailImage` BLOB, `Username` TEXT, `Timestamp` INTEGER)";
  }
}
