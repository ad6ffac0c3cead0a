/*
 * Stores TipsPost objects in the TipsPost SQLite table through the DBFlow model layer. Static
 * column properties name each of the eleven columns for queries, and the mediaType column reaches
 * this adapter's MessageKind converter through FlowManager. Writes bind the eleven fields in the
 * order of getInsertStatementQuery and getUpdateStatementQuery. Reads restore them in
 * loadFromCursor into an object from newInstance, and both exists and the update key on PID.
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

/**
 * Adapter between TipsPost and the TipsPost table, keyed by PID. The columns differ from the
 * fields: postId is in PID, subject in CID, summary in Username, body in Text, score in Likes,
 * pinned in hasLiked, anonymous in isSelf and flags in pinType.
 */
public final class TipsPostTable extends ModelAdapter<TipsPost> {
   /**
    * getPrimaryConditionClause uses this column for equality matches.
    */
   public static final Column<String> pid;
   public static final Column<String> cid;
   public static final Column<String> username;
   public static final Column<String> text;
   public static final Column<Long> time;
   public static final ConvertedColumn<Integer, MessageKind> mediaType;
   public static final Column<Integer> likes;
   public static final Column<Boolean> hasLiked;
   public static final Column<Boolean> self;
   public static final Column<Integer> pinType;
   /**
    * isFavorited holds favorited, the only field declared in TipsPost itself.
    */
   public static final Column<Boolean> favorited;
   /**
    * Listed in the same order as the INSERT and CREATE column lists.
    */
   public static final IProperty[] allProperties;
   /**
    * Created once per adapter instance; the static mediaType column resolves it through the
    * adapter registered for TipsPost.
    */
   private final MessageKind.MessageKindConverter mediaTypeConverter;

   static {
      pid = new Column<>(TipsPost.class, "PID");
      cid = new Column<>(TipsPost.class, "CID");
      username = new Column<>(TipsPost.class, "Username");
      text = new Column<>(TipsPost.class, "Text");
      time = new Column<>(TipsPost.class, "Time");
      // The lookup casts the registered adapter to this class, because the converter is an
      // instance field that the static initializer cannot reach.
      mediaType = new ConvertedColumn<>(TipsPost.class, "MediaType", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((TipsPostTable)FlowManager.getModelAdapter(modelClass)).mediaTypeConverter;
         }
      });
      likes = new Column<>(TipsPost.class, "Likes");
      hasLiked = new Column<>(TipsPost.class, "hasLiked");
      self = new Column<>(TipsPost.class, "isSelf");
      pinType = new Column<>(TipsPost.class, "pinType");
      favorited = new Column<>(TipsPost.class, "isFavorited");
      allProperties = new IProperty[]{pid, cid, username, text, time, mediaType, likes, hasLiked, self, pinType, favorited};
   }

   public TipsPostTable(com.raizlabs.android.dbflow.config.DatabaseDefinition definition) {
      super(definition);
      this.mediaTypeConverter = new MessageKind.MessageKindConverter();
   }

   /**
    * Binds eleven placeholders starting at 1 + offset; with an offset of 0, postId is placeholder
    * 1 and favorited is placeholder 11. A null mediaType is bound as SQL NULL without calling the
    * converter.
    */
   @Override
   public final void bindToInsertValues(DatabaseStatement statement, TipsPost post, int offset) {
      statement.bindStringOrNull(1 + offset, post.postId);
      statement.bindStringOrNull(2 + offset, post.subject);
      statement.bindStringOrNull(3 + offset, post.summary);
      statement.bindStringOrNull(4 + offset, post.body);
      statement.bindLong(5 + offset, post.timestamp);
      MessageKind kind = post.mediaType;
      Integer value;
      if (kind != null) {
         value = this.mediaTypeConverter.toDbValue(kind);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(6 + offset, value);
      statement.bindLong(7 + offset, post.score);
      long flag;
      // Booleans are bound as 1 or 0, since SQLite stores them as INTEGER.
      if (post.pinned) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(8 + offset, flag);
      if (post.anonymous) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(9 + offset, flag);
      statement.bindLong(10 + offset, post.flags);
      if (post.favorited) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(11 + offset, flag);
   }

   /**
    * Binds the same eleven SET values as the insert binding, without an offset. PID is both set
    * from postId and matched against the same postId, so an update cannot change a post's key.
    */
   @Override
   public final void bindToUpdateStatement(DatabaseStatement statement, TipsPost post) {
      statement.bindStringOrNull(1, post.postId);
      statement.bindStringOrNull(2, post.subject);
      statement.bindStringOrNull(3, post.summary);
      statement.bindStringOrNull(4, post.body);
      statement.bindLong(5, post.timestamp);
      MessageKind kind = post.mediaType;
      Integer value;
      if (kind != null) {
         value = this.mediaTypeConverter.toDbValue(kind);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(6, value);
      statement.bindLong(7, post.score);
      long flag;
      if (post.pinned) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(8, flag);
      if (post.anonymous) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(9, flag);
      statement.bindLong(10, post.flags);
      if (post.favorited) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(11, flag);
      // primary key for the WHERE clause of the update statement
      statement.bindStringOrNull(12, post.postId);
   }

   /**
    * Counts the rows that match PID = postId on the given wrapper and reports whether the count
    * query has data.
    */
   @Override
   public final boolean exists(TipsPost post, DatabaseWrapper wrapper) {
      return DbSession.selectCountOf().from(TipsPost.class).where(this.getPrimaryConditionClause(post)).hasData(wrapper);
   }

   /**
    * The key is PID, which holds the postId field, so posts with the same id share one row.
    */
   @Override
   public final ConditionGroup getPrimaryConditionClause(TipsPost post) {
      ConditionGroup clause = ConditionGroup.clause();
      clause.and(pid.eq(post.postId));
      return clause;
   }

   /**
    * Reads the current cursor row by column name into an existing post. A missing or NULL
    * MediaType is passed to the converter as toEnum(null), and the three flag columns fall back to
    * false in the same cases.
    */
   @Override
   public final void loadFromCursor(FlowCursor cursor, TipsPost post) {
      post.postId = cursor.getStringOrDefault("PID");
      post.subject = cursor.getStringOrDefault("CID");
      post.summary = cursor.getStringOrDefault("Username");
      post.body = cursor.getStringOrDefault("Text");
      post.timestamp = cursor.getLongOrDefault("Time");
      int columnIndex = cursor.getColumnIndex("MediaType");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.mediaType = this.mediaTypeConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         post.mediaType = this.mediaTypeConverter.toEnum(null);
      }

      post.score = cursor.getIntOrDefault("Likes");
      columnIndex = cursor.getColumnIndex("hasLiked");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.pinned = cursor.getBoolean(columnIndex);
      } else {
         post.pinned = false;
      }

      columnIndex = cursor.getColumnIndex("isSelf");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.anonymous = cursor.getBoolean(columnIndex);
      } else {
         post.anonymous = false;
      }

      post.flags = cursor.getIntOrDefault("pinType");
      columnIndex = cursor.getColumnIndex("isFavorited");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.favorited = cursor.getBoolean(columnIndex);
      } else {
         post.favorited = false;
      }

   }

   /**
    * Returns a blank post, which loadFromCursor fills.
    */
   @Override
   public final TipsPost newInstance() {
      return new TipsPost();
   }

   @Override
   public final Class<TipsPost> getModelClass() {
      return TipsPost.class;
   }

   @Override
   public final String getUpdateStatementQuery() {
      // Has twelve placeholders, eleven SET values followed by the PID match, in the order
      // bindToUpdateStatement binds them.
      return "UPDATE `TipsPost` SET `PID`=?,`CID`=?,`Username`=?,`Text`=?,`Time`=?,`MediaType`=?,`Likes`=?,`hasLiked`=?,`isSelf`=?,`pinType`=?,`isFavorited`=? WHERE `PID`=?";
   }

   @Override
   public final String getTableName() {
      // Quoted with backticks so it can be used directly in SQL.
      return "`TipsPost`";
   }

   @Override
   public final String getInsertStatementQuery() {
      return "INSERT INTO `TipsPost`(`PID`,`CID`,`Username`,`Text`,`Time`,`MediaType`,`Likes`,`hasLiked`,`isSelf`,`pinType`,`isFavorited`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
   }

   @Override
   public final String getCreationQuery() {
      // The PRIMARY KEY makes PID unique, so a plain INSERT of an already stored postId fails with
      // a constraint error; IF NOT EXISTS makes creation a no-op when the table already exists.
      return "CREATE TABLE IF NOT EXISTS `TipsPost`(`PID` TEXT, `CID` TEXT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Likes` INTEGER, `hasLiked` INTEGER, `isSelf` INTEGER, `pinType` INTEGER, `isFavorited` INTEGER, PRIMARY KEY(`PID`))";
   }
}
