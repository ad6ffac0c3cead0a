package app.data;

import app.model.AgeRange;
import app.model.AnswerState;
import app.model.ConversationType;
import app.model.FriendRequestState;
import app.model.GenderFilter;
import app.model.ReadState;
import app.model.TopicCategory;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Adapter between Conversation and the ConvoThread table, keyed by Username. Several fields are
 * stored in columns with different names. The pairing is bound in a and b and read back in n, so a
 * change to it must touch all three and the SQL strings.
 */
public final class ConvoThreadTable extends yb.f_2<Conversation> {
   public static final ub.b_2<String> username;
   /**
    * Enum columns find their converter through the registered adapter instance, because the
    * converters are instance fields built in the constructor.
    */
   public static final ub.c_2<Integer, ConversationType> convoType;
   public static final ub.c_2<Integer, ReadState> messageStatus;
   public static final ub.c_2<Integer, AnswerState> anonymousWorldTypes;
   public static final ub.c_2<Integer, TopicCategory> questionType;
   public static final ub.b_2<Long> expireTime;
   public static final ub.b_2<Boolean> thanked;
   public static final ub.c_2<Integer, FriendRequestState> deanonStatus;
   public static final ub.c_2<Integer, GenderFilter> gender;
   public static final ub.c_2<Integer, AgeRange> ageGroup;
   public static final ub.b_2<Boolean> self;
   public static final ub.b_2<Boolean> favorite;
   public static final ub.b_2<Long> createdTime;
   public static final ub.b_2<String> title;
   public static final ub.a_2[] allProperties;
   private final ReadState.ReadStateConverter messageStatusConverter;
   private final ConversationType.ConversationTypeConverter convoTypeConverter;
   private final AnswerState.AnswerStateConverter anonymousWorldTypesConverter;
   private final TopicCategory.TopicCategoryConverter questionTypeConverter;
   private final FriendRequestState.FriendRequestStateConverter deanonStatusConverter;
   private final GenderFilter.GenderFilterConverter genderConverter;
   private final AgeRange.AgeRangeConverter ageGroupConverter;

   static {
      username = new ub.b_2<>(Conversation.class, "Username");
      convoType = new ub.c_2<>(Conversation.class, "ConvoType", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).convoTypeConverter;
         }
      });
      messageStatus = new ub.c_2<>(Conversation.class, "MessageStatus", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).messageStatusConverter;
         }
      });
      anonymousWorldTypes = new ub.c_2<>(Conversation.class, "AnonymousWorldTypes", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).anonymousWorldTypesConverter;
         }
      });
      questionType = new ub.c_2<>(Conversation.class, "QuestionType", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).questionTypeConverter;
         }
      });
      expireTime = new ub.b_2<>(Conversation.class, "ExpireTime");
      thanked = new ub.b_2<>(Conversation.class, "isThanked");
      deanonStatus = new ub.c_2<>(Conversation.class, "DeanonStatus", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).deanonStatusConverter;
         }
      });
      gender = new ub.c_2<>(Conversation.class, "Gender", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).genderConverter;
         }
      });
      ageGroup = new ub.c_2<>(Conversation.class, "AgeGroup", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((ConvoThreadTable)FlowManager.e(modelClass)).ageGroupConverter;
         }
      });
      self = new ub.b_2<>(Conversation.class, "isSelf");
      favorite = new ub.b_2<>(Conversation.class, "isFavorite");
      createdTime = new ub.b_2<>(Conversation.class, "CreatedTime");
      title = new ub.b_2<>(Conversation.class, "Title");
      // This order matches the column order of the INSERT, UPDATE and CREATE statements; keep them
      // aligned when adding a column.
      allProperties = new ub.a_2[]{username, convoType, messageStatus, anonymousWorldTypes, questionType, expireTime, thanked, deanonStatus, gender, ageGroup, self, favorite, createdTime, title};
   }

   /**
    * Every converter must be created here, since the property lookups above cast the adapter and
    * read these fields.
    */
   public ConvoThreadTable(com.raizlabs.android.dbflow.config.c_2 definition) {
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
    * Binds the fourteen INSERT values at positions 1+offset through 14+offset, in the column order
    * of x(). A null enum binds as NULL and each boolean as 1 or 0. For example, with offset 0 a
    * muted conversation puts 1 at position 7.
    */
   @Override
   public final void a(zb.g_2 statement, Conversation conversation, int offset) {
      statement.d(1 + offset, conversation.username);
      ConversationType type = conversation.type;
      Integer nullValue = null;
      Integer value;
      if (type != null) {
         value = this.convoTypeConverter.a(type);
      } else {
         value = null;
      }

      statement.e(2 + offset, value);
      ReadState status = conversation.status;
      if (status != null) {
         value = this.messageStatusConverter.a(status);
      } else {
         value = null;
      }

      statement.e(3 + offset, value);
      AnswerState category = conversation.category;
      if (category != null) {
         value = this.anonymousWorldTypesConverter.a(category);
      } else {
         value = null;
      }

      statement.e(4 + offset, value);
      TopicCategory kind = conversation.kind;
      if (kind != null) {
         value = this.questionTypeConverter.a(kind);
      } else {
         value = null;
      }

      statement.e(5 + offset, value);
      // lastMessageId is written to the ExpireTime column and read back from it in n.
      statement.h(6 + offset, conversation.lastMessageId);
      long flag;
      if (conversation.muted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      // muted is stored in the isThanked column.
      statement.h(7 + offset, flag);
      // sortOrder, filter and scope go to the DeanonStatus, Gender and AgeGroup columns.
      FriendRequestState sortOrder = conversation.sortOrder;
      if (sortOrder != null) {
         value = this.deanonStatusConverter.a(sortOrder);
      } else {
         value = null;
      }

      statement.e(8 + offset, value);
      GenderFilter filter = conversation.filter;
      if (filter != null) {
         value = this.genderConverter.a(filter);
      } else {
         value = null;
      }

      statement.e(9 + offset, value);
      AgeRange scope = conversation.scope;
      if (scope != null) {
         value = this.ageGroupConverter.a(scope);
      } else {
         value = nullValue;
      }

      statement.e(10 + offset, value);
      if (conversation.archived) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      // archived is stored in isSelf, and deleted is stored in isFavorite.
      statement.h(11 + offset, flag);
      if (conversation.deleted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(12 + offset, flag);
      statement.h(13 + offset, conversation.createdAt);
      // draft is stored in the Title column.
      statement.d(14 + offset, conversation.draft);
   }

   /**
    * Binds the UPDATE from F(). The same fourteen values as in a are bound at fixed positions with
    * no offset, then the key once more.
    */
   @Override
   public final void b(zb.g_2 statement, Conversation conversation) {
      statement.d(1, conversation.username);
      ConversationType type = conversation.type;
      Integer nullValue = null;
      Integer value;
      if (type != null) {
         value = this.convoTypeConverter.a(type);
      } else {
         value = null;
      }

      statement.e(2, value);
      ReadState status = conversation.status;
      if (status != null) {
         value = this.messageStatusConverter.a(status);
      } else {
         value = null;
      }

      statement.e(3, value);
      AnswerState category = conversation.category;
      if (category != null) {
         value = this.anonymousWorldTypesConverter.a(category);
      } else {
         value = null;
      }

      statement.e(4, value);
      TopicCategory kind = conversation.kind;
      if (kind != null) {
         value = this.questionTypeConverter.a(kind);
      } else {
         value = null;
      }

      statement.e(5, value);
      statement.h(6, conversation.lastMessageId);
      long flag;
      if (conversation.muted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(7, flag);
      FriendRequestState sortOrder = conversation.sortOrder;
      if (sortOrder != null) {
         value = this.deanonStatusConverter.a(sortOrder);
      } else {
         value = null;
      }

      statement.e(8, value);
      GenderFilter filter = conversation.filter;
      if (filter != null) {
         value = this.genderConverter.a(filter);
      } else {
         value = null;
      }

      statement.e(9, value);
      AgeRange scope = conversation.scope;
      if (scope != null) {
         value = this.ageGroupConverter.a(scope);
      } else {
         value = nullValue;
      }

      statement.e(10, value);
      if (conversation.archived) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(11, flag);
      if (conversation.deleted) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(12, flag);
      statement.h(13, conversation.createdAt);
      statement.d(14, conversation.draft);
      // primary key for the WHERE clause of the update statement
      statement.d(15, conversation.username);
   }

   /**
    * Queries by the primary-key clause from k, so a change of key must be made there.
    */
   @Override
   public final boolean f(Conversation conversation, zb.i_2 wrapper) {
      return tb.o_2.d().b(Conversation.class).u(this.k(conversation)).g(wrapper);
   }

   /**
    * The key is Username alone. Conversations that share a username share one row, and the UPDATE
    * overwrites it.
    */
   @Override
   public final tb.l_2 k(Conversation conversation) {
      tb.l_2 clause = tb.l_2.x();
      clause.u(username.b(conversation.username));
      return clause;
   }

   /**
    * Fills a Conversation from the current cursor row, using the same column pairing as a and b. A
    * missing or NULL enum column is passed to its converter as null. A missing or NULL boolean
    * column becomes false.
    */
   @Override
   public final void n(zb.j_2 cursor, Conversation conversation) {
      conversation.username = cursor.m("Username");
      int columnIndex = cursor.getColumnIndex("ConvoType");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.type = this.convoTypeConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.type = this.convoTypeConverter.c(null);
      }

      columnIndex = cursor.getColumnIndex("MessageStatus");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.status = this.messageStatusConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.status = this.messageStatusConverter.c(null);
      }

      columnIndex = cursor.getColumnIndex("AnonymousWorldTypes");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.category = this.anonymousWorldTypesConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.category = this.anonymousWorldTypesConverter.c(null);
      }

      columnIndex = cursor.getColumnIndex("QuestionType");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.kind = this.questionTypeConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.kind = this.questionTypeConverter.c(null);
      }

      conversation.lastMessageId = cursor.h("ExpireTime");
      columnIndex = cursor.getColumnIndex("isThanked");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.muted = cursor.c(columnIndex);
      } else {
         conversation.muted = false;
      }

      columnIndex = cursor.getColumnIndex("DeanonStatus");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.sortOrder = this.deanonStatusConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.sortOrder = this.deanonStatusConverter.c(null);
      }

      columnIndex = cursor.getColumnIndex("Gender");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.filter = this.genderConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.filter = this.genderConverter.c(null);
      }

      columnIndex = cursor.getColumnIndex("AgeGroup");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.scope = this.ageGroupConverter.c(cursor.getInt(columnIndex));
      } else {
         conversation.scope = this.ageGroupConverter.c(null);
      }

      columnIndex = cursor.getColumnIndex("isSelf");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.archived = cursor.c(columnIndex);
      } else {
         conversation.archived = false;
      }

      columnIndex = cursor.getColumnIndex("isFavorite");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         conversation.deleted = cursor.c(columnIndex);
      } else {
         conversation.deleted = false;
      }

      conversation.createdAt = cursor.h("CreatedTime");
      conversation.draft = cursor.m("Title");
   }

   @Override
   public final Conversation q() {
      return new Conversation();
   }

   @Override
   public final Class<Conversation> h() {
      return Conversation.class;
   }

   @Override
   public final String F() {
      // SET lists the fourteen columns bound at positions 1 to 14 in b; the WHERE placeholder is
      // position 15.
      return "UPDATE `ConvoThread` SET `Username`=?,`ConvoType`=?,`MessageStatus`=?,`AnonymousWorldTypes`=?,`QuestionType`=?,`ExpireTime`=?,`isThanked`=?,`DeanonStatus`=?,`Gender`=?,`AgeGroup`=?,`isSelf`=?,`isFavorite`=?,`CreatedTime`=?,`Title`=? WHERE `Username`=?";
   }

   @Override
   public final String c() {
      return "`ConvoThread`";
   }

   @Override
   public final String x() {
      // This column order fixes the positions bound in a.
      return "INSERT INTO `ConvoThread`(`Username`,`ConvoType`,`MessageStatus`,`AnonymousWorldTypes`,`QuestionType`,`ExpireTime`,`isThanked`,`DeanonStatus`,`Gender`,`AgeGroup`,`isSelf`,`isFavorite`,`CreatedTime`,`Title`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
   }

   @Override
   public final String y() {
      // IF NOT EXISTS leaves an existing table untouched, so this statement alone does not change
      // the schema of an existing table. Booleans are stored as INTEGER 0 or 1.
      return "CREATE TABLE IF NOT EXISTS `ConvoThread`(`Username` TEXT, `ConvoType` INTEGER, `MessageStatus` INTEGER, `AnonymousWorldTypes` INTEGER, `QuestionType` INTEGER, `ExpireTime` INTEGER, `isThanked` INTEGER, `DeanonStatus` INTEGER, `Gender` INTEGER, `AgeGroup` INTEGER, `isSelf` INTEGER, `isFavorite` INTEGER, `CreatedTime` INTEGER, `Title` TEXT, PRIMARY KEY(`Username`))";
   }
}
