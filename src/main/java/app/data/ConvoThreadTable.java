/*
 * Maps Conversation objects to rows of the ConvoThread SQLite table for the DBFlow model layer,
 * keyed by the Username column. Static Column and ConvertedColumn properties name each column for
 * queries; the converted columns reach this adapter's enum converters through FlowManager when
 * they are looked up. Writes go through bindToInsertValues or bindToUpdateStatement, which fill
 * the placeholders of getInsertStatementQuery and getUpdateStatementQuery in the same
 * fourteen-column order. Reads go through loadFromCursor into an object from newInstance. Several
 * fields sit in columns with unrelated names, such as lastMessageId in ExpireTime, muted in
 * isThanked, archived in isSelf, deleted in isFavorite and draft in Title.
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

import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.FriendRequestState;
import app.model.GenderFilter;
import app.model.ReadState;
import app.model.TopicCategory;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Each of the seven enum-valued fields is stored as an INTEGER through its own converter instance
 * held by this adapter; strings are stored as TEXT and booleans as 0 or 1.
 */
public final class ConvoThreadTable extends ModelAdapter<Conversation> {
   /**
    * Column for the username field and the table's primary key; getPrimaryConditionClause matches
    * rows on it.
    */
   public static final Column<String> username;
   /**
    * Each ConvertedColumn takes Integer database values and exposes the enum type in queries,
    * converted by the matching instance converter declared below.
    */
   public static final ConvertedColumn<Integer, ConversationType> convoType;
   public static final ConvertedColumn<Integer, ReadState> messageStatus;
   public static final ConvertedColumn<Integer, AnswerState> anonymousWorldTypes;
   public static final ConvertedColumn<Integer, TopicCategory> questionType;
   /**
    * Holds the lastMessageId field despite its name; loadFromCursor reads it back into that field.
    */
   public static final Column<Long> expireTime;
   /**
    * Holds the muted flag as 0 or 1.
    */
   public static final Column<Boolean> thanked;
   public static final ConvertedColumn<Integer, FriendRequestState> deanonStatus;
   public static final ConvertedColumn<Integer, GenderFilter> gender;
   public static final ConvertedColumn<Integer, AgeRange> ageGroup;
   /**
    * Holds the archived flag; the favorite column below holds the deleted flag.
    */
   public static final Column<Boolean> self;
   public static final Column<Boolean> favorite;
   /**
    * Holds createdAt; the title column below holds the draft text.
    */
   public static final Column<Long> createdTime;
   public static final Column<String> title;
   /**
    * Every column, in the same order as the INSERT and CREATE column lists.
    */
   public static final IProperty[] allProperties;
   /**
    * There is one converter per enum column. They are created in the constructor, so the static
    * columns can only reach them through the registered adapter instance.
    */
   private final ReadState.ReadStateConverter messageStatusConverter;
   private final ConversationType.ConversationTypeConverter convoTypeConverter;
   private final AnswerState.AnswerStateConverter anonymousWorldTypesConverter;
   private final TopicCategory.TopicCategoryConverter questionTypeConverter;
   private final FriendRequestState.FriendRequestStateConverter deanonStatusConverter;
   private final GenderFilter.GenderFilterConverter genderConverter;
   private final AgeRange.AgeRangeConverter ageGroupConverter;

   static {
      username = new Column<>(Conversation.class, "Username");
      // The static initializer cannot see instance converters, so each lookup asks FlowManager for
      // the adapter registered for the model class, casts it to this type and returns that
      // instance's converter.
      convoType = new ConvertedColumn<>(Conversation.class, "ConvoType", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).convoTypeConverter;
         }
      });
      messageStatus = new ConvertedColumn<>(Conversation.class, "MessageStatus", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).messageStatusConverter;
         }
      });
      anonymousWorldTypes = new ConvertedColumn<>(Conversation.class, "AnonymousWorldTypes", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).anonymousWorldTypesConverter;
         }
      });
      questionType = new ConvertedColumn<>(Conversation.class, "QuestionType", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).questionTypeConverter;
         }
      });
      expireTime = new Column<>(Conversation.class, "ExpireTime");
      thanked = new Column<>(Conversation.class, "isThanked");
      deanonStatus = new ConvertedColumn<>(Conversation.class, "DeanonStatus", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).deanonStatusConverter;
         }
      });
      gender = new ConvertedColumn<>(Conversation.class, "Gender", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).genderConverter;
         }
      });
      ageGroup = new ConvertedColumn<>(Conversation.class, "AgeGroup", true, new ConvertedColumn.ConverterLookup() {
         @Override
         public TypeConverter getConverter(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.getModelAdapter(modelClass)).ageGroupConverter;
         }
      });
      self = new Column<>(Conversation.class, "isSelf");
      favorite = new Column<>(Conversation.class, "isFavorite");
      createdTime = new Column<>(Conversation.class, "CreatedTime");
      title = new Column<>(Conversation.class, "Title");
      allProperties = new IProperty[]{username, convoType, messageStatus, anonymousWorldTypes, questionType, expireTime, thanked, deanonStatus, gender, ageGroup, self, favorite, createdTime, title};
   }

   /**
    * Builds the seven converters once per adapter. The static ConverterLookup callbacks return
    * these same instances, so queries and row binding share one converter per column.
    */
   public ConvoThreadTable(com.raizlabs.android.dbflow.config.DatabaseDefinition definition) {
      super(definition);
      this.messageStatusConverter = new ReadState.ReadStateConverter();
      this.convoTypeConverter = new ConversationType.ConversationTypeConverter();
      this.anonymousWorldTypesConverter = new AnswerState.AnswerStateConverter();
      this.questionTypeConverter = new TopicCategory.TopicCategoryConverter();
      this.deanonStatusConverter = new FriendRequestState.FriendRequestStateConverter();
      this.genderConverter = new GenderFilter.GenderFilterConverter();
      this.ageGroupConverter = new AgeRange.AgeRangeConverter();
   }

   /**
    * Binds the fourteen INSERT placeholders, with offset shifting every index. With an offset of
    * 0, username goes to placeholder 1 and draft to placeholder 14. The order must match
    * getInsertStatementQuery.
    */
   @Override
   public final void bindToInsertValues(DatabaseStatement statement, Conversation conversation, int offset) {
      statement.bindStringOrNull(1 + offset, conversation.username);
      ConversationType type = conversation.type;
      Integer nullValue = null;
      Integer value;
      // A null enum is bound as SQL NULL instead of being passed to the converter, so on the write
      // path the converter only sees non-null values.
      if (type != null) {
         value = this.convoTypeConverter.toDbValue(type);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(2 + offset, value);
      ReadState status = conversation.status;
      if (status != null) {
         value = this.messageStatusConverter.toDbValue(status);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(3 + offset, value);
      AnswerState category = conversation.category;
      if (category != null) {
         value = this.anonymousWorldTypesConverter.toDbValue(category);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(4 + offset, value);
      TopicCategory kind = conversation.kind;
      if (kind != null) {
         value = this.questionTypeConverter.toDbValue(kind);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(5 + offset, value);
      // lastMessageId is written into the ExpireTime column.
      statement.bindLong(6 + offset, conversation.lastMessageId);
      long flag;
      // SQLite has no boolean type, so flags are bound as 1 or 0; muted goes to isThanked.
      if (conversation.muted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(7 + offset, flag);
      FriendRequestState sortOrder = conversation.sortOrder;
      if (sortOrder != null) {
         value = this.deanonStatusConverter.toDbValue(sortOrder);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(8 + offset, value);
      GenderFilter filter = conversation.filter;
      if (filter != null) {
         value = this.genderConverter.toDbValue(filter);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(9 + offset, value);
      AgeRange scope = conversation.scope;
      if (scope != null) {
         value = this.ageGroupConverter.toDbValue(scope);
      } else {
         value = nullValue;
      }

      statement.bindNumberOrNull(10 + offset, value);
      // archived is stored in isSelf, and next deleted is stored in isFavorite.
      if (conversation.archived) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(11 + offset, flag);
      if (conversation.deleted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(12 + offset, flag);
      // createdAt fills CreatedTime and draft fills Title, the last two INSERT columns.
      statement.bindLong(13 + offset, conversation.createdAt);
      statement.bindStringOrNull(14 + offset, conversation.draft);
   }

   /**
    * Fills the fourteen SET placeholders in the same order as the insert binding, without an
    * offset, and then fills placeholder 15 for the WHERE. Username is both set and matched from
    * the same field, so an update never moves a row to a new key. After the username is changed,
    * an update targets whatever row is stored under the new name.
    */
   @Override
   public final void bindToUpdateStatement(DatabaseStatement statement, Conversation conversation) {
      statement.bindStringOrNull(1, conversation.username);
      ConversationType type = conversation.type;
      Integer nullValue = null;
      Integer value;
      if (type != null) {
         value = this.convoTypeConverter.toDbValue(type);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(2, value);
      ReadState status = conversation.status;
      if (status != null) {
         value = this.messageStatusConverter.toDbValue(status);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(3, value);
      AnswerState category = conversation.category;
      if (category != null) {
         value = this.anonymousWorldTypesConverter.toDbValue(category);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(4, value);
      TopicCategory kind = conversation.kind;
      if (kind != null) {
         value = this.questionTypeConverter.toDbValue(kind);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(5, value);
      statement.bindLong(6, conversation.lastMessageId);
      long flag;
      if (conversation.muted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(7, flag);
      FriendRequestState sortOrder = conversation.sortOrder;
      if (sortOrder != null) {
         value = this.deanonStatusConverter.toDbValue(sortOrder);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(8, value);
      GenderFilter filter = conversation.filter;
      if (filter != null) {
         value = this.genderConverter.toDbValue(filter);
      } else {
         value = null;
      }

      statement.bindNumberOrNull(9, value);
      AgeRange scope = conversation.scope;
      if (scope != null) {
         value = this.ageGroupConverter.toDbValue(scope);
      } else {
         value = nullValue;
      }

      statement.bindNumberOrNull(10, value);
      if (conversation.archived) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(11, flag);
      if (conversation.deleted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.bindLong(12, flag);
      statement.bindLong(13, conversation.createdAt);
      statement.bindStringOrNull(14, conversation.draft);
      // primary key for the WHERE clause of the update statement
      statement.bindStringOrNull(15, conversation.username);
   }

   /**
    * Runs a SELECT COUNT over Conversation, restricted by the username clause, on the given
    * wrapper and reports whether the count query has data.
    */
   @Override
   public final boolean exists(Conversation conversation, DatabaseWrapper wrapper) {
      return DbSession.selectCountOf().from(Conversation.class).where(this.getPrimaryConditionClause(conversation)).hasData(wrapper);
   }

   /**
    * Builds a one-term AND group, Username = conversation.username, which exists uses to find the
    * row.
    */
   @Override
   public final ConditionGroup getPrimaryConditionClause(Conversation conversation) {
      ConditionGroup clause = ConditionGroup.clause();
      clause.and(username.eq(conversation.username));
      return clause;
   }

   /**
    * Fills an existing Conversation from the cursor's current row, looking up each column by name.
    * For an enum column, a missing column (index -1) or a NULL value is passed to the converter as
    * toEnum(null), so the converter decides the default. For a boolean column, the same cases give
    * false.
    */
   @Override
   public final void loadFromCursor(FlowCursor cursor, Conversation conversation) {
      conversation.username = cursor.getStringOrDefault("Username");
      int columnIndex = cursor.getColumnIndex("ConvoType");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         // For example, a stored ConvoType value v becomes convoTypeConverter.toEnum(v).
         conversation.type = this.convoTypeConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.type = this.convoTypeConverter.toEnum(null);
      }

      columnIndex = cursor.getColumnIndex("MessageStatus");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.status = this.messageStatusConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.status = this.messageStatusConverter.toEnum(null);
      }

      columnIndex = cursor.getColumnIndex("AnonymousWorldTypes");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.category = this.anonymousWorldTypesConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.category = this.anonymousWorldTypesConverter.toEnum(null);
      }

      columnIndex = cursor.getColumnIndex("QuestionType");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.kind = this.questionTypeConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.kind = this.questionTypeConverter.toEnum(null);
      }

      // ExpireTime goes back into lastMessageId, mirroring the write side.
      conversation.lastMessageId = cursor.getLongOrDefault("ExpireTime");
      columnIndex = cursor.getColumnIndex("isThanked");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         // isThanked restores muted; a missing or NULL value gives false.
         conversation.muted = cursor.getBoolean(columnIndex);
      } else {
         conversation.muted = false;
      }

      columnIndex = cursor.getColumnIndex("DeanonStatus");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.sortOrder = this.deanonStatusConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.sortOrder = this.deanonStatusConverter.toEnum(null);
      }

      columnIndex = cursor.getColumnIndex("Gender");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.filter = this.genderConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.filter = this.genderConverter.toEnum(null);
      }

      columnIndex = cursor.getColumnIndex("AgeGroup");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.scope = this.ageGroupConverter.toEnum(cursor.getInt(columnIndex));
      } else {
         conversation.scope = this.ageGroupConverter.toEnum(null);
      }

      // isSelf restores archived and isFavorite restores deleted; each is false when the column is
      // absent or NULL.
      columnIndex = cursor.getColumnIndex("isSelf");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.archived = cursor.getBoolean(columnIndex);
      } else {
         conversation.archived = false;
      }

      columnIndex = cursor.getColumnIndex("isFavorite");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.deleted = cursor.getBoolean(columnIndex);
      } else {
         conversation.deleted = false;
      }

      // Last, CreatedTime restores createdAt and Title restores draft.
      conversation.createdAt = cursor.getLongOrDefault("CreatedTime");
      conversation.draft = cursor.getStringOrDefault("Title");
   }

   /**
    * Returns a blank Conversation, which loadFromCursor then fills.
    */
   @Override
   public final Conversation newInstance() {
      return new Conversation();
   }

   @Override
   public final Class<Conversation> getModelClass() {
      return Conversation.class;
   }

   @Override
   public final String getUpdateStatementQuery() {
      // bindToUpdateStatement binds the SET list as placeholders 1 to 14 and the WHERE on Username
      // as placeholder 15.
      return "UPDATE `ConvoThread` SET `Username`=?,`ConvoType`=?,`MessageStatus`=?,`AnonymousWorldTypes`=?,`QuestionType`=?,`ExpireTime`=?,`isThanked`=?,`DeanonStatus`=?,`Gender`=?,`AgeGroup`=?,`isSelf`=?,`isFavorite`=?,`CreatedTime`=?,`Title`=? WHERE `Username`=?";
   }

   @Override
   public final String getTableName() {
      // The name carries backticks so it can be placed into SQL as a quoted identifier.
      return "`ConvoThread`";
   }

   @Override
   public final String getInsertStatementQuery() {
      // Has fourteen placeholders, which bindToInsertValues binds in this column order.
      return "INSERT INTO `ConvoThread`(`Username`,`ConvoType`,`MessageStatus`,`AnonymousWorldTypes`,`QuestionType`,`ExpireTime`,`isThanked`,`DeanonStatus`,`Gender`,`AgeGroup`,`isSelf`,`isFavorite`,`CreatedTime`,`Title`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
   }

   @Override
   public final String getCreationQuery() {
      // IF NOT EXISTS keeps repeated creation from failing on an existing table. The PRIMARY KEY
      // makes Username unique, so a plain INSERT of an already stored username fails with a
      // constraint error.
      return "CREATE TABLE IF NOT EXISTS `ConvoThread`(`Username` TEXT, `ConvoType` INTEGER, `MessageStatus` INTEGER, `AnonymousWorldTypes` INTEGER, `QuestionType` INTEGER, `ExpireTime` INTEGER, `isThanked` INTEGER, `DeanonStatus` INTEGER, `Gender` INTEGER, `AgeGroup` INTEGER, `isSelf` INTEGER, `isFavorite` INTEGER, `CreatedTime` INTEGER, `Title` TEXT, PRIMARY KEY(`Username`))";
   }
}
