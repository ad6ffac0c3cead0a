package app.data;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Adapter between TipsPost and the TipsPost table, keyed by PID. The columns differ from the
 * fields: author is in PID, subject in CID, summary in Username, body in Text, score in Likes,
 * pinned in hasLiked, anonymous in isSelf and flags in pinType.
 */
public final class TipsPostTable extends yb.f_2<TipsPost> {
   public static final ub.b_2<String> pid;
   public static final ub.b_2<String> cid;
   public static final ub.b_2<String> username;
   public static final ub.b_2<String> text;
   public static final ub.b_2<Long> time;
   public static final ub.c_2<Integer, MessageKind> mediaType;
   public static final ub.b_2<Integer> likes;
   public static final ub.b_2<Boolean> hasLiked;
   public static final ub.b_2<Boolean> self;
   public static final ub.b_2<Integer> pinType;
   public static final ub.b_2<Boolean> favorited;
   public static final ub.a_2[] allProperties;
   private final MessageKind.MessageKindConverter mediaTypeConverter;

   static {
      pid = new ub.b_2<>(TipsPost.class, "PID");
      cid = new ub.b_2<>(TipsPost.class, "CID");
      username = new ub.b_2<>(TipsPost.class, "Username");
      text = new ub.b_2<>(TipsPost.class, "Text");
      time = new ub.b_2<>(TipsPost.class, "Time");
      mediaType = new ub.c_2<>(TipsPost.class, "MediaType", true, new ub.c_2.a_2() {
         @Override
         public pb.h_2 a(Class<?> modelClass) {
            return ((TipsPostTable)FlowManager.e(modelClass)).mediaTypeConverter;
         }
      });
      likes = new ub.b_2<>(TipsPost.class, "Likes");
      hasLiked = new ub.b_2<>(TipsPost.class, "hasLiked");
      self = new ub.b_2<>(TipsPost.class, "isSelf");
      pinType = new ub.b_2<>(TipsPost.class, "pinType");
      favorited = new ub.b_2<>(TipsPost.class, "isFavorited");
      // This order matches the INSERT, UPDATE and CREATE column lists.
      allProperties = new ub.a_2[]{pid, cid, username, text, time, mediaType, likes, hasLiked, self, pinType, favorited};
   }

   public TipsPostTable(com.raizlabs.android.dbflow.config.c_2 definition) {
      super(definition);
      this.mediaTypeConverter = new MessageKind.MessageKindConverter();
   }

   /**
    * Binds the eleven INSERT values from position 1+offset onward, in the column order of x(). A
    * null mediaType binds as NULL and each boolean as 1 or 0.
    */
   @Override
   public final void a(zb.g_2 statement, TipsPost post, int offset) {
      statement.d(1 + offset, post.author);
      statement.d(2 + offset, post.subject);
      statement.d(3 + offset, post.summary);
      statement.d(4 + offset, post.body);
      statement.h(5 + offset, post.timestamp);
      MessageKind kind = post.mediaType;
      Integer value;
      if (kind != null) {
         value = this.mediaTypeConverter.a(kind);
      } else {
         value = null;
      }

      statement.e(6 + offset, value);
      statement.h(7 + offset, post.score);
      long flag;
      if (post.pinned) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(8 + offset, flag);
      if (post.anonymous) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(9 + offset, flag);
      statement.h(10 + offset, post.flags);
      if (post.favorited) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(11 + offset, flag);
   }

   /**
    * Binds the UPDATE from F() at fixed positions 1 to 11, then the key at position 12.
    */
   @Override
   public final void b(zb.g_2 statement, TipsPost post) {
      statement.d(1, post.author);
      statement.d(2, post.subject);
      statement.d(3, post.summary);
      statement.d(4, post.body);
      statement.h(5, post.timestamp);
      MessageKind kind = post.mediaType;
      Integer value;
      if (kind != null) {
         value = this.mediaTypeConverter.a(kind);
      } else {
         value = null;
      }

      statement.e(6, value);
      statement.h(7, post.score);
      long flag;
      if (post.pinned) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(8, flag);
      if (post.anonymous) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(9, flag);
      statement.h(10, post.flags);
      if (post.favorited) {
         flag = 1L;
      } else {
         flag = 0L;
      }

      statement.h(11, flag);
      // primary key for the WHERE clause of the update statement
      statement.d(12, post.author);
   }

   @Override
   public final boolean f(TipsPost post, zb.i_2 wrapper) {
      return tb.o_2.d().b(TipsPost.class).u(this.k(post)).g(wrapper);
   }

   /**
    * The key is PID, which holds the author field, so posts with the same author share one row.
    */
   @Override
   public final tb.l_2 k(TipsPost post) {
      tb.l_2 clause = tb.l_2.x();
      clause.u(pid.b(post.author));
      return clause;
   }

   /**
    * Reads back with the same pairing used for binding. A missing or NULL MediaType is passed to
    * the converter as null, and missing or NULL boolean columns become false.
    */
   @Override
   public final void n(zb.j_2 cursor, TipsPost post) {
      post.author = cursor.m("PID");
      post.subject = cursor.m("CID");
      post.summary = cursor.m("Username");
      post.body = cursor.m("Text");
      post.timestamp = cursor.h("Time");
      int columnIndex = cursor.getColumnIndex("MediaType");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.mediaType = this.mediaTypeConverter.c(cursor.getInt(columnIndex));
      } else {
         post.mediaType = this.mediaTypeConverter.c(null);
      }

      post.score = cursor.e("Likes");
      columnIndex = cursor.getColumnIndex("hasLiked");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.pinned = cursor.c(columnIndex);
      } else {
         post.pinned = false;
      }

      columnIndex = cursor.getColumnIndex("isSelf");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.anonymous = cursor.c(columnIndex);
      } else {
         post.anonymous = false;
      }

      post.flags = cursor.e("pinType");
      columnIndex = cursor.getColumnIndex("isFavorited");
      if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
         post.favorited = cursor.c(columnIndex);
      } else {
         post.favorited = false;
      }

   }

   @Override
   public final TipsPost q() {
      return new TipsPost();
   }

   @Override
   public final Class<TipsPost> h() {
      return TipsPost.class;
   }

   @Override
   public final String F() {
      return "UPDATE `TipsPost` SET `PID`=?,`CID`=?,`Username`=?,`Text`=?,`Time`=?,`MediaType`=?,`Likes`=?,`hasLiked`=?,`isSelf`=?,`pinType`=?,`isFavorited`=? WHERE `PID`=?";
   }

   @Override
   public final String c() {
      return "`TipsPost`";
   }

   @Override
   public final String x() {
      return "INSERT INTO `TipsPost`(`PID`,`CID`,`Username`,`Text`,`Time`,`MediaType`,`Likes`,`hasLiked`,`isSelf`,`pinType`,`isFavorited`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
   }

   @Override
   public final String y() {
      // IF NOT EXISTS leaves an existing table as it is.
      return "CREATE TABLE IF NOT EXISTS `TipsPost`(`PID` TEXT, `CID` TEXT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Likes` INTEGER, `hasLiked` INTEGER, `isSelf` INTEGER, `pinType` INTEGER, `isFavorited` INTEGER, PRIMARY KEY(`PID`))";
   }
}
