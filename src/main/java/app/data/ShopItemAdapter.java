/*
 * Maps ShopItem objects to the ShopItem table, keyed by the text id column rather than an assigned
 * number. The fields code, amount, quantity and type are bound to id, cost, count and shopItemType
 * in that order, both when inserting and when updating, and loadFromCursor reads them back by
 * column name. The ability type passes through AbilityTypeConverter, which the static column
 * reaches through the adapter FlowManager returns for the class.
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

import app.model.AbilityType;
import com.raizlabs.android.dbflow.config.FlowManager;

public final class ShopItemAdapter extends ModelAdapter<ShopItem> {
   
    public static final Column<String> idProperty = new Column<>(ShopItem.class, "id");
    public static final Column<Integer> costProperty = new Column<>(ShopItem.class, "cost");
    public static final Column<Integer> countProperty = new Column<>(ShopItem.class, "count");
    /**
     * The lookup casts the registered adapter to ShopItemAdapter because the converter is an
     * instance field, not static.
     */
    public static final ConvertedColumn<Integer, AbilityType> shopItemTypeProperty = new ConvertedColumn<>(ShopItem.class, "shopItemType", true, new ConvertedColumn.ConverterLookup() {
        
        @Override
        public TypeConverter getConverter(Class<?> cls) {
            return ((ShopItemAdapter) FlowManager.getModelAdapter(cls)).shopItemTypeConverter;
        }
    });
    
    public static final IProperty[] allColumns = {idProperty, costProperty, countProperty, shopItemTypeProperty};
    
    private final AbilityType.AbilityTypeConverter shopItemTypeConverter = new AbilityType.AbilityTypeConverter();
    
    public ShopItemAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseHolder) {
        super(databaseHolder);
    
    }
    
    /**
     * Binds four values at i+1 to i+4; with i of 0 they fill the placeholders of
     * getInsertStatementQuery, and a null type is written as SQL NULL.
     */
    @Override
    public final void bindToInsertValues(DatabaseStatement statement, ShopItem shopItem, int i) {
        statement.bindStringOrNull(i + 1, shopItem.code);
        statement.bindLong(i + 2, shopItem.amount);
        statement.bindLong(i + 3, shopItem.quantity);
        AbilityType abilityType = shopItem.type;
        statement.bindNumberOrNull(i + 4, abilityType != null ? shopItemTypeConverter.toDbValue(abilityType) : null);
    }
    
    /**
     * Matches getUpdateStatementQuery: placeholders 1 to 4 are the SET values and the code is
     * bound again at 5 for the WHERE clause, so the row is found by its current code.
     */
    @Override
    public final void bindToUpdateStatement(DatabaseStatement statement, ShopItem shopItem) {
        statement.bindStringOrNull(1, shopItem.code);
        statement.bindLong(2, shopItem.amount);
        statement.bindLong(3, shopItem.quantity);
        AbilityType abilityType = shopItem.type;
        statement.bindNumberOrNull(4, abilityType != null ? shopItemTypeConverter.toDbValue(abilityType) : null);
        statement.bindStringOrNull(5, shopItem.code);
    }
    
    @Override
    public final boolean exists(ShopItem shopItem, DatabaseWrapper databaseWrapper) {
        // Runs a count query on every call, with no check on the code first.
        return DbSession.selectCountOf().from(ShopItem.class).where(getPrimaryConditionClause(shopItem)).hasData(databaseWrapper);
    }
    
    @Override
    public final ConditionGroup getPrimaryConditionClause(ShopItem shopItem) {
        ConditionGroup conditions = ConditionGroup.clause();
        conditions.and(idProperty.eq(shopItem.code));
        return conditions;
    }
    
    @Override
    public final void loadFromCursor(FlowCursor cursor, ShopItem shopItem) {
        shopItem.code = cursor.getStringOrDefault("id");
        shopItem.amount = cursor.getIntOrDefault("cost");
        shopItem.quantity = cursor.getIntOrDefault("count");
        int columnIndex = cursor.getColumnIndex("shopItemType");
        // When shopItemType is absent from the cursor or NULL, null goes to the converter, so the
        // type becomes whatever toEnum returns for null.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            shopItem.type = shopItemTypeConverter.toEnum(cursor.getInt(columnIndex));
        } else {
            shopItem.type = shopItemTypeConverter.toEnum(null);
        }
    }
    
    @Override
    public final ShopItem newInstance() {
        return new ShopItem();
    }
    
    @Override
    public final Class<ShopItem> getModelClass() {
        return ShopItem.class;
    }
    
    @Override
    public final String getUpdateStatementQuery() {
        return "UPDATE `ShopItem` SET `id`=?,`cost`=?,`count`=?,`shopItemType`=? WHERE `id`=?";
    }
    
    @Override
    public final String getTableName() {
        return "`ShopItem`";
    }
    
    @Override
    public final String getInsertStatementQuery() {
        return "INSERT INTO `ShopItem`(`id`,`cost`,`count`,`shopItemType`) VALUES (?,?,?,?)";
    }
    
    @Override
    public final String getCreationQuery() {
        // Declares id as the primary key; IF NOT EXISTS leaves an existing table as it is.
        return "CREATE TABLE IF NOT EXISTS `ShopItem`(`id` TEXT, `cost` INTEGER, `count` INTEGER, `shopItemType` INTEGER, PRIMARY KEY(`id`))";
    }
}
