package app.data;

/**
 * epoch is the primary key and is not generated, so there is one row per epoch value.
 */
public final class StatAdapter extends yb.f_2<Stat> {
    
    public static final ub.b_2<Integer> epochProperty = new ub.b_2<>(Stat.class, "epoch");
    
    public static final ub.b_2<Integer> answeredProperty = new ub.b_2<>(Stat.class, "answered");
    
    /**
     * The column is spelled "thumbups" in lower case. The queries, the schema and n() must use the
     * same spelling.
     */
    public static final ub.b_2<Integer> thumbUpsProperty = new ub.b_2<>(Stat.class, "thumbups");
    
    public static final ub.b_2<Integer> giftsProperty = new ub.b_2<>(Stat.class, "gifts");
    
    public static final ub.a_2[] allColumns = {epochProperty, answeredProperty, thumbUpsProperty, giftsProperty};
    
    public StatAdapter(com.raizlabs.android.dbflow.config.c_2 databaseHolder) {
        super(databaseHolder);
    
    }
    
    /**
     * The value for column n goes to position i + n, in the same order as the INSERT in x().
     */
    @Override
    public final void a(zb.g_2 statement, Stat model, int i) {
        statement.h(i + 1, model.epoch);
        statement.h(i + 2, model.answered);
        statement.h(i + 3, model.thumbUps);
        statement.h(i + 4, model.gifts);
    }
    
    @Override
    public final void b(zb.g_2 statement, Stat model) {
        statement.h(1, model.epoch);
        statement.h(2, model.answered);
        statement.h(3, model.thumbUps);
        statement.h(4, model.gifts);
        // Position 5 fills the WHERE `epoch`=? of the UPDATE, so an update cannot move a row to a
        // new epoch.
        statement.h(5, model.epoch);
    }
    
    @Override
    public final boolean f(Stat model, zb.i_2 wrapper) {
        // Existence is looked up by epoch alone, through the condition from k().
        return tb.o_2.d().b(Stat.class).u(k(model)).g(wrapper);
    }
    
    @Override
    public final tb.l_2 k(Stat model) {
        tb.l_2 conditions = tb.l_2.x();
        conditions.u(epochProperty.b(model.epoch));
        return conditions;
    }
    
    @Override
    public final void n(zb.j_2 cursor, Stat model) {
        model.epoch = cursor.e("epoch");
        model.answered = cursor.e("answered");
        model.thumbUps = cursor.e("thumbups");
        model.gifts = cursor.e("gifts");
    }
    
    @Override
    public final Stat q() {
        return new Stat();
    }
    
    @Override
    public final Class<Stat> h() {
        return Stat.class;
    }
    
    @Override
    public final String F() {
        return "UPDATE `Stat` SET `epoch`=?,`answered`=?,`thumbups`=?,`gifts`=? WHERE `epoch`=?";
    }
    
    @Override
    public final String c() {
        return "`Stat`";
    }
    
    @Override
    public final String x() {
        return "INSERT INTO `Stat`(`epoch`,`answered`,`thumbups`,`gifts`) VALUES (?,?,?,?)";
    }
    
    @Override
    public final String y() {
        return "CREATE TABLE IF NOT EXISTS `Stat`(`epoch` INTEGER, `answered` INTEGER, `thumbups` INTEGER, `gifts` INTEGER, PRIMARY KEY(`epoch`))";
    }
}
