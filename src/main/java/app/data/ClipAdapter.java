package app.data;

import app.model.MessageKind;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Maps Clip to a table whose `_id` is an AUTOINCREMENT key. The database assigns ids on insert,
 * and they are written back through L.
 */
public final class ClipAdapter extends yb.f_2<Clip> {

    public static final ub.b_2<Integer> idProperty = new ub.b_2<>(Clip.class, "_id");

    public static final ub.b_2<String> textProperty = new ub.b_2<>(Clip.class, "Text");

    public static final ub.b_2<Long> timeProperty = new ub.b_2<>(Clip.class, "Time");

    public static final ub.c_2<Integer, MessageKind> mediaTypeProperty = new ub.c_2<>(Clip.class, "MediaType", true, new ub.c_2.a_2() {

        @Override
        public pb.h_2 a(Class<?> cls) {
            return ((ClipAdapter) FlowManager.e(cls)).mediaTypeConverter;
        }
    });

    public static final ub.d_2<byte[], qb.a_2> dataProperty = new ub.d_2<>(Clip.class, "Data");

    public static final ub.a_2[] allColumns = {idProperty, textProperty, timeProperty, mediaTypeProperty, dataProperty};
    
    private final MessageKind.MessageKindConverter mediaTypeConverter = new MessageKind.MessageKindConverter();
    
    public ClipAdapter(com.raizlabs.android.dbflow.config.c_2 databaseHolder) {
        super(databaseHolder);
    
    }
    
    @Override
    public final void a(zb.g_2 statement, Clip model, int start) {
        // Starts at start + 1 and does not bind `_id`. With start 0 this fills the four parameters
        // of B(); s() passes start 1 so the fields take positions 2 to 5.
        statement.d(start + 1, model.text);
        statement.h(start + 2, model.time);
        MessageKind messageKind = model.mediaType;
        statement.e(start + 3, messageKind != null ? mediaTypeConverter.a(messageKind) : null);
        qb.a_2 binaryData = model.data;
        statement.g(start + 4, binaryData != null ? binaryData.a() : null);
    }
    
    @Override
    public final void s(zb.g_2 statement, Clip model) {
        // Puts id at position 1, ahead of the other fields, to match the five columns of x().
        statement.h(1, model.id);
        a(statement, model, 1);
    }
    
    @Override
    public final void b(zb.g_2 statement, Clip model) {
        statement.h(1, model.id);
        statement.d(2, model.text);
        statement.h(3, model.time);
        MessageKind messageKind = model.mediaType;
        statement.e(4, messageKind != null ? mediaTypeConverter.a(messageKind) : null);
        qb.a_2 binaryData = model.data;
        statement.g(5, binaryData != null ? binaryData.a() : null);
        // Position 6 fills the WHERE `_id`=? of the UPDATE in F().
        statement.h(6, model.id);
    }
    
    @Override
    public final boolean f(Clip model, zb.i_2 wrapper) {
        boolean exists = false;
        // AUTOINCREMENT gives only positive ids. For an id of 0 or less the query is skipped and
        // the clip counts as not stored.
        if (model.id > 0) {
            exists = tb.o_2.d().b(Clip.class).u(k(model)).g(wrapper);
        }
        return exists;
    }
    
    @Override
    public final Number v(Clip model) {
        return model.id;
    }
    
    @Override
    public final tb.l_2 k(Clip model) {
        tb.l_2 conditions = tb.l_2.x();
        conditions.u(idProperty.b(model.id));
        return conditions;
    }
    
    @Override
    public final void n(zb.j_2 cursor, Clip model) {
        model.id = cursor.e("_id");
        model.text = cursor.m("Text");
        model.time = cursor.h("Time");
        int columnIndex = cursor.getColumnIndex("MediaType");
        if (columnIndex == -1 || cursor.isNull(columnIndex)) {
            // A missing or NULL MediaType column passes null to the converter, which picks the
            // value.
            model.mediaType = mediaTypeConverter.c(null);
        } else {
            model.mediaType = mediaTypeConverter.c(cursor.getInt(columnIndex));
        }
        int columnIndex2 = cursor.getColumnIndex("Data");
        if (columnIndex2 == -1 || cursor.isNull(columnIndex2)) {
            // A missing or NULL Data column gives a null data field, not an empty wrapper.
            model.data = null;
        } else {
            model.data = new qb.a_2(cursor.getBlob(columnIndex2));
        }
    }
    
    @Override
    public final Clip q() {
        return new Clip();
    }
    
    @Override
    public final void L(Clip clip, Number id) {
        // The key the database returns is narrowed to int, because id is an int field.
        clip.id = id.intValue();
    }
    
    @Override
    public final Class<Clip> h() {
        return Clip.class;
    }
    
    @Override
    public final xb.b_2<Clip> t() {
        return new xb.a_2<>();
    }
    
    @Override
    public final String B() {
        // `_id` is left out so the database assigns it.
        return "INSERT INTO `Clip`(`Text`,`Time`,`MediaType`,`Data`) VALUES (?,?,?,?)";
    }
    
    @Override
    public final String F() {
        return "UPDATE `Clip` SET `_id`=?,`Text`=?,`Time`=?,`MediaType`=?,`Data`=? WHERE `_id`=?";
    }
    
    @Override
    public final String c() {
        return "`Clip`";
    }
    
    @Override
    public final String x() {
        return "INSERT INTO `Clip`(`_id`,`Text`,`Time`,`MediaType`,`Data`) VALUES (?,?,?,?,?)";
    }
    
    @Override
    public final String y() {
        return "CREATE TABLE IF NOT EXISTS `Clip`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `Text` TEXT, `Time` INTEGER, `MediaType` INTEGER, `Data` BLOB)";
    }
}
