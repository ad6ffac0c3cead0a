package app.data;

import app.model.AbilityType;
import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * Maps ShopItem fields code, amount, quantity and type to columns id, cost, count and
 * shopItemType. The INSERT, the UPDATE and both binding methods all use this column order, so a
 * change to one must be made in all of them.
 */
public final class ShopItemAdapter extends yb.f_2<ShopItem> {
   
    public static final ub.b_2<String> idProperty = new ub.b_2<>(ShopItem.class, "id");
    public static final ub.b_2<Integer> costProperty = new ub.b_2<>(ShopItem.class, "cost");
    public static final ub.b_2<Integer> countProperty = new ub.b_2<>(ShopItem.class, "count");
    public static final ub.c_2<Integer, AbilityType> shopItemTypeProperty = new ub.c_2<>(ShopItem.class, "shopItemType", true, new ub.c_2.a_2() {
        
        @Override
        public pb.h_2 a(Class<?> cls) {
            // The converter is an instance field, so the static property reaches it by casting the
            // adapter object for cls to this class.
            return ((ShopItemAdapter) FlowManager.e(cls)).shopItemTypeConverter;
        }
    });
    
    public static final ub.a_2[] allColumns = {idProperty, costProperty, countProperty, shopItemTypeProperty};
    
    private final AbilityType.AbilityTypeConverter shopItemTypeConverter = new AbilityType.AbilityTypeConverter();
    
    public ShopItemAdapter(com.raizlabs.android.dbflow.config.c_2 databaseHolder) {
        super(databaseHolder);
    
    }
    
    @Override
    public final void a(zb.g_2 statement, ShopItem shopItem, int i) {
        // The value for column n goes to position i + n, in the column order of the INSERT. A null
        // type is stored as SQL NULL rather than passed to the converter.
        statement.d(i + 1, shopItem.code);
        statement.h(i + 2, shopItem.amount);
        statement.h(i + 3, shopItem.quantity);
        AbilityType abilityType = shopItem.type;
        statement.e(i + 4, abilityType != null ? shopItemTypeConverter.a(abilityType) : null);
    }
    
    @Override
    public final void b(zb.g_2 statement, ShopItem shopItem) {
        statement.d(1, shopItem.code);
        statement.h(2, shopItem.amount);
        statement.h(3, shopItem.quantity);
        AbilityType abilityType = shopItem.type;
        statement.e(4, abilityType != null ? shopItemTypeConverter.a(abilityType) : null);
        // Position 5 fills the WHERE `id`=? of the UPDATE. Position 1 also writes code into `id`,
        // so the row is found and rewritten under the same key.
        statement.d(5, shopItem.code);
    }
    
    @Override
    public final boolean f(ShopItem shopItem, zb.i_2 databaseWrapper) {
        return tb.o_2.d().b(ShopItem.class).u(k(shopItem)).g(databaseWrapper);
    }
    
    @Override
    public final tb.l_2 k(ShopItem shopItem) {
        tb.l_2 conditions = tb.l_2.x();
        conditions.u(idProperty.b(shopItem.code));
        return conditions;
    }
    
    @Override
    public final void n(zb.j_2 cursor, ShopItem shopItem) {
        shopItem.code = cursor.m("id");
        shopItem.amount = cursor.e("cost");
        shopItem.quantity = cursor.e("count");
        int columnIndex = cursor.getColumnIndex("shopItemType");
        // A column missing from the result (index -1) and a NULL column are treated alike. Both
        // pass null to the converter, which then picks the type.
        if (columnIndex != -1 && !cursor.isNull(columnIndex)) {
            shopItem.type = shopItemTypeConverter.c(cursor.getInt(columnIndex));
        } else {
            shopItem.type = shopItemTypeConverter.c(null);
        }
    }
    
    @Override
    public final ShopItem q() {
        return new ShopItem();
    }
    
    @Override
    public final Class<ShopItem> h() {
        return ShopItem.class;
    }
    
    @Override
    public final String F() {
        return "UPDATE `ShopItem` SET `id`=?,`cost`=?,`count`=?,`shopItemType`=? WHERE `id`=?";
    }
    
    @Override
    public final String c() {
        return "`ShopItem`";
    }
    
    @Override
    public final String x() {
        return "INSERT INTO `ShopItem`(`id`,`cost`,`count`,`shopItemType`) VALUES (?,?,?,?)";
    }
    
    @Override
    public final String y() {
        // `id` is a TEXT primary key with no generated value, so code must be set before the
        // insert.
        return "CREATE TABLE IF NOT EXISTS `ShopItem`(`id` TEXT, `cost` INTEGER, `count` INTEGER, `shopItemType` INTEGER, PRIMARY KEY(`id`))";
    }
}
