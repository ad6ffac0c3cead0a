package app.data;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Maps AnonymousComment to the PulsePost table, keyed by the string PID. There is no autoincrement
 * column, so a row is found only by its PID.
 */
public final class PulsePostAdapter extends yb.f_2<AnonymousComment> {

    public static final ub.b_2<String> pidProperty = new ub.b_2(AnonymousComment.class, "PID");

    public static final ub.b_2<String> cidProperty = new ub.b_2(AnonymousComment.class, "CID");

    public static final ub.b_2<String> usernameProperty = new ub.b_2(AnonymousComment.class, "Username");

    public static final ub.b_2<String> textProperty = new ub.b_2(AnonymousComment.class, "Text");

    public static final ub.b_2<Long> timeProperty = new ub.b_2(AnonymousComment.class, "Time");

    /**
     * The converter is an instance field of the adapter. The static property therefore reaches it
     * through the adapter for the table class instead of holding its own.
     */
    public static final ub.c_2<Integer,MessageKind> mediaTypeProperty = new ub.c_2<Integer,MessageKind>(AnonymousComment.class, "MediaType", true,
    new ub.c_2.a_2(){

        @Override
        public pb.h_2 a(Class<?> table) {
            PulsePostAdapter adapter = (PulsePostAdapter)FlowManager.e(table);
            return adapter.mediaTypeConverter;
        }
    });

    public static final ub.b_2<Integer> likesProperty = new ub.b_2(AnonymousComment.class, "Likes");

    public static final ub.b_2<Boolean> hasLikedProperty = new ub.b_2(AnonymousComment.class, "hasLiked");

    public static final ub.b_2<Boolean> isSelfProperty = new ub.b_2(AnonymousComment.class, "isSelf");

    public static final ub.b_2<Integer> pinTypeProperty = new ub.b_2(AnonymousComment.class, "pinType");

    /**
     * Same order as the columns in the INSERT, UPDATE and CREATE statements below.
     */
    public static final ub.a_2[] allProperties = { pidProperty,cidProperty,usernameProperty,textProperty,timeProperty,mediaTypeProperty,likesProperty,hasLikedProperty,isSelfProperty,pinTypeProperty};

    private final MessageKind.MessageKindConverter mediaTypeConverter;

    public PulsePostAdapter(com.raizlabs.android.dbflow.config.c_2 databaseDefinition) {
        super(databaseDefinition);
        mediaTypeConverter = new MessageKind.MessageKindConverter();
    }

    @Override
    public final void a(zb.g_2 statement, AnonymousComment model, int start) {
        statement.d(start + 1, model.pid);
        statement.d(start + 2, model.cid);
        statement.d(start + 3, model.username);
        statement.d(start + 4, model.text);
        statement.h(start + 5, model.time);

        MessageKind mediaType = model.mediaType;
        // A null kind binds SQL NULL and never reaches the converter.
        statement.e(start + 6, (mediaType!= null ) ? mediaTypeConverter.a(mediaType):null);
        statement.h(start + 7, model.likes);
        // Booleans are stored as 1 or 0 in INTEGER columns.
        statement.h(start + 8, model.hasLiked ? 1L : 0L);
        statement.h(start + 9, model.isSelf ? 1L : 0L);
        statement.h(start + 10, model.pinType);
    }

    @Override
    public final void b(zb.g_2 statement, AnonymousComment model) {
        statement.d(1, model.pid);
        statement.d(2, model.cid);
        statement.d(3, model.username);
        statement.d(4, model.text);
        statement.h(5, model.time);

        MessageKind mediaType = model.mediaType;
        statement.e(6, (mediaType!= null ) ? mediaTypeConverter.a(mediaType):null);
        statement.h(7, model.likes);
        statement.h(8, model.hasLiked ? 1L : 0L);
        statement.h(9, model.isSelf ? 1L : 0L);
        statement.h(10, model.pinType);
        statement.d(11, model.pid);
    }

    @Override
    public final boolean f(AnonymousComment model, zb.i_2 databaseWrapper) {
        return tb.o_2.d().b(AnonymousComment.class).u(k(model)).g(databaseWrapper);
    }

    @Override
    public final tb.l_2 k(AnonymousComment model) {
        // Rows match on PID alone, so two comments with the same PID are one row.
        tb.l_2 conditions = tb.l_2.x();
        conditions.u(pidProperty.b(model.pid));
        return conditions;
    }

    @Override
    public final void n(zb.j_2 cursor, AnonymousComment model) {
        model.pid = cursor.m("PID");
        model.cid = cursor.m("CID");
        model.username = cursor.m("Username");
        model.text = cursor.m("Text");
        model.time = cursor.h("Time");

        int index_mediaType = cursor.getColumnIndex("MediaType");
        // A missing or NULL MediaType column still goes through the converter, with null. What the
        // model gets is up to the converter.
        if(index_mediaType != -1 && !cursor.isNull(index_mediaType)) {
            model.mediaType = mediaTypeConverter.c(cursor.getInt(index_mediaType));
        } else {
            model.mediaType = mediaTypeConverter.c(null);
        }

        model.likes = cursor.e("Likes");

        int index_hasLiked = cursor.getColumnIndex("hasLiked");
        // An absent or NULL flag reads as false.
        if(index_hasLiked != -1 && !cursor.isNull(index_hasLiked)) {
            model.hasLiked = cursor.c(index_hasLiked);
        } else {
            model.hasLiked = false;
        }

        int index_isSelf = cursor.getColumnIndex("isSelf");
        if(index_isSelf != -1 && !cursor.isNull(index_isSelf)) {
            model.isSelf = cursor.c(index_isSelf);
        } else {
            model.isSelf = false;
        }

        model.pinType = cursor.e("pinType");
    }

    @Override
    public final AnonymousComment q() {
        return new AnonymousComment();
    }

    @Override
    public final Class<AnonymousComment> h() {
        return AnonymousComment.class;
    }

    @Override
    public final String F() {
        return "UPDATE `PulsePost` SET `PID`=?,`CID`=?,`Username`=?,`Text`=?,`Time`=?,`MediaType`=?,`Likes`=?,`hasLiked`=?,`isSelf`=?,`pinType`=? WHERE `PID`=?";
    }

    @Override
    public final String c() {
        return "`PulsePost`";
    }

    @Override
    public final String x() {
        return "INSERT INTO `PulsePost`(`PID`,`CID`,`Username`,`Text`,`Time`,`MediaType`,`Likes`,`hasLiked`,`isSelf`,`pinType`) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final String y() {
        return "CREATE TABLE IF NOT EXISTS `PulsePost`(`PID` TEXT, `CID` TEXT, `Username` TEXT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Likes` INTEGER, `hasLiked` INTEGER, `isSelf` INTEGER, `pinType` INTEGER, PRIMARY KEY(`PID`))";
    }
}
