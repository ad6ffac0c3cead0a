/*
 * Maps Stat objects to the Stat table with epoch as the primary key. The insert and update binds
 * follow the column order epoch, answered, thumbups, gifts, and loadFromCursor reads the same
 * names back, so renaming a column means changing the property, the queries and the cursor reads
 * together.
 */
package app.data;

import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

public final class StatAdapter extends ModelAdapter<Stat> {
    
    public static final Column<Integer> epochProperty = new Column<>(Stat.class, "epoch");
    
    public static final Column<Integer> answeredProperty = new Column<>(Stat.class, "answered");
    
    /**
     * The stored column is thumbups in lower case, unlike the field name thumbUps.
     */
    public static final Column<Integer> thumbUpsProperty = new Column<>(Stat.class, "thumbups");
    
    public static final Column<Integer> giftsProperty = new Column<>(Stat.class, "gifts");
    
    public static final IProperty[] allColumns = {epochProperty, answeredProperty, thumbUpsProperty, giftsProperty};
    
    public StatAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseHolder) {
        super(databaseHolder);
    
    }
    
    /**
     * Binds the four ints at i+1 to i+4; with i of 0 they fill the placeholders of
     * getInsertStatementQuery.
     */
    @Override
    public final void bindToInsertValues(DatabaseStatement statement, Stat model, int i) {
        statement.bindLong(i + 1, model.epoch);
        statement.bindLong(i + 2, model.answered);
        statement.bindLong(i + 3, model.thumbUps);
        statement.bindLong(i + 4, model.gifts);
    }
    
    /**
     * Placeholders 1 to 4 are the SET values and epoch is bound again at 5 for the WHERE clause,
     * so an update changes the row with the same epoch.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, Stat model) {
        statement.bindLong(1, model.epoch);
        statement.bindLong(2, model.answered);
        statement.bindLong(3, model.thumbUps);
        statement.bindLong(4, model.gifts);
        statement.bindLong(5, model.epoch);
    }
    
    @Override
    public final boolean exists(Stat model, DatabaseWrapper wrapper) {
        // Runs the count query on every call, so an epoch of 0 from the default constructor
        // matches an existing row stored under 0.
        return DbSession.selectCountOf().from(Stat.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
    }
    
    @Override
    public final ConditionGroup getPrimaryConditionClause(Stat model) {
        ConditionGroup conditions = ConditionGroup.clause();
        conditions.and(epochProperty.eq(model.epoch));
        return conditions;
    }
    
    @Override
    public final void loadFromCursor(FlowCursor cursor, Stat model) {
        model.epoch = cursor.getIntOrDefault("epoch");
        model.answered = cursor.getIntOrDefault("answered");
        model.thumbUps = cursor.getIntOrDefault("thumbups");
        model.gifts = cursor.getIntOrDefault("gifts");
    }
    
    @Override
    public final Stat newInstance() {
        return new Stat();
    }
    
    @Override
    public final Class<Stat> getModelClass() {
        return Stat.class;
    }
    
    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `Stat` SET `epoch`=?,`answered`=?,`thumbups`=?,`gifts`=? WHERE `epoch`=?";
    }
    
    @Override
    public final String getTableName() {
        return "`Stat`";
    }
    
    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `Stat`(`epoch`,`answered`,`thumbups`,`gifts`) VALUES (?,?,?,?)";
    }
    
    @Override
    public final String getCreationQuery() {
        // PRIMARY KEY on epoch allows one row per epoch; IF NOT EXISTS keeps an existing table.
        return "CREATE TABLE IF NOT EXISTS `Stat`(`epoch` INTEGER, `answered` INTEGER, `thumbups` INTEGER, `gifts` INTEGER, PRIMARY KEY(`epoch`))";
    }
}
