package app.data;

/**
 * Maps MediaMessage to the Audio table. Field and column names differ: sortOrder is the
 * autoincrement ID, label goes to UID, mimeType to Username, kind to Duration.
 */
public final class AudioAdapter extends yb.f_2<MediaMessage> {

    public static final ub.b_2<Integer> idProperty = new ub.b_2(MediaMessage.class, "ID");

    public static final ub.b_2<String> uidProperty = new ub.b_2(MediaMessage.class, "UID");

    public static final ub.d_2<byte[],qb.a_2> audioProperty = new ub.d_2(MediaMessage.class, "Audio");

    public static final ub.b_2<String> usernameProperty = new ub.b_2(MediaMessage.class, "Username");

    public static final ub.b_2<Long> timestampProperty = new ub.b_2(MediaMessage.class, "Timestamp");

    public static final ub.b_2<Integer> durationProperty = new ub.b_2(MediaMessage.class, "Duration");

    public static final ub.a_2[] allProperties = { idProperty,uidProperty,audioProperty,usernameProperty,timestampProperty,durationProperty};

    public AudioAdapter(com.raizlabs.android.dbflow.config.c_2 databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public final void a(zb.g_2 statement, MediaMessage model, int start) {
        statement.d(start + 1, model.label);

        final qb.a_2 data =model.data;
        // A null data object binds NULL instead of a blob.
        statement.g(start + 2, data!=null ? data.a() : null);

        statement.d(start + 3, model.mimeType);
        statement.h(start + 4, model.timestamp);
        statement.h(start + 5, model.kind);
    }

    @Override
    public final void s(zb.g_2 statement, MediaMessage model) {
        statement.h(1, model.sortOrder);
        a(statement, model, 1);
    }

    @Override
    public final void b(zb.g_2 statement, MediaMessage model) {
        statement.h(1, model.sortOrder);
        statement.d(2, model.label);

        final qb.a_2 data =model.data;
        statement.g(3, data!=null ? data.a() : null);

        statement.d(4, model.mimeType);
        statement.h(5, model.timestamp);
        statement.h(6, model.kind);
        statement.h(7, model.sortOrder);
    }

    @Override
    public final boolean f(MediaMessage model, zb.i_2 databaseWrapper) {
        // An ID of zero or less means the row was never inserted, so the query is skipped and the
        // model counts as absent.
        return model.sortOrder > 0 && tb.o_2.d().b(MediaMessage.class).u(k(model)).g(databaseWrapper);
    }

    @Override
    public final Number v(MediaMessage model) {
        return model.sortOrder;
    }

    @Override
    public final tb.l_2 k(MediaMessage model) {
        tb.l_2 conditions = tb.l_2.x();
        conditions.u(idProperty.b(model.sortOrder));
        return conditions;
    }

    @Override
    public final void n(zb.j_2 cursor, MediaMessage model) {
        model.sortOrder = cursor.e("ID");
        model.label = cursor.m("UID");

        int index_audio = cursor.getColumnIndex("Audio");
        if(index_audio != -1 && !cursor.isNull(index_audio)) {
            // An absent or NULL Audio column leaves data null.
            model.data = new qb.a_2(cursor.getBlob(index_audio));
        } else {
            model.data = null;
        }

        model.mimeType = cursor.m("Username");
        model.timestamp = cursor.h("Timestamp");
        model.kind = cursor.e("Duration");
    }

    @Override
    public final MediaMessage q() {
        return new MediaMessage();
    }

    @Override
    public final void L(MediaMessage model, Number newRowId) {
        model.sortOrder = newRowId.intValue();
    }

    @Override
    public final Class<MediaMessage> h() {
        return MediaMessage.class;
    }

    @Override
    public final String B() {
        return "INSERT INTO `Audio`(`UID`,`Audio`,`Username`,`Timestamp`,`Duration`) VALUES (?,?,?,?,?)";
    }

    @Override
    public final String F() {
        return "UPDATE `Audio` SET `ID`=?,`UID`=?,`Audio`=?,`Username`=?,`Timestamp`=?,`Duration`=? WHERE `ID`=?";
    }

    @Override
    public final String c() {
        return "`Audio`";
    }

    @Override
    public final String x() {
        return "INSERT INTO `Audio`(`ID`,`UID`,`Audio`,`Username`,`Timestamp`,`Duration`) VALUES (?,?,?,?,?,?)";
    }

    @Override
    public final String y() {
        return "CREATE TABLE IF NOT EXISTS `Audio`(`ID` INTEGER PRIMARY KEY AUTOINCREMENT, `UID` TEXT, `Audio` BLOB, `Username` TEXT, `Timestamp` INTEGER, `Duration` INTEGER)";
    }

    @Override
    public final xb.b_2<MediaMessage> t() {
        return new xb.a_2<>();
    }
}
