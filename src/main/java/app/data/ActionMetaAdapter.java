/*
 * Maps ActionMeta to the ActionMeta table, keyed by uid, through a DBFlow-style ModelAdapter. The
 * static Column objects name the columns for building queries. loadFromCursor copies one row into
 * a model. The two bind methods fill the placeholders of the SQL strings returned by
 * getInsertStatementQuery and getUpdateStatementQuery, and they must keep the same column order as
 * those strings. Tab and VoteState are stored as integers through converters that live on the
 * adapter instance.
 */
package app.data;

import app.model.Tab;
import app.model.VoteState;
import property.Column;
import property.IProperty;
import column.ConvertedColumn;
import com.raizlabs.android.dbflow.config.FlowManager;
import converter.TypeConverter;
import database.DatabaseWrapper;
import database.FlowCursor;
import database.DatabaseStatement;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

public final class ActionMetaAdapter extends ModelAdapter<ActionMeta> {
  public static final Column<String> uidProperty = new Column<>(ActionMeta.class, "uid");

  /**
   * The converter is an instance field, so this static column reaches it by fetching the adapter
   * registered for the class and casting it to ActionMetaAdapter.
   */
  public static final ConvertedColumn<Integer , Tab> scopeProperty = new ConvertedColumn<>(ActionMeta.class, "scope", true,
      new ConvertedColumn.ConverterLookup() {
        @Override
        public TypeConverter getConverter(Class<?> databaseClass) {
          return ((ActionMetaAdapter)FlowManager.getModelAdapter(databaseClass)).scopeConverter;
        }
      });

  public static final Column<Boolean> likedProperty = new Column<>(ActionMeta.class, "liked");

  public static final Column<Boolean> reportedProperty = new Column<>(ActionMeta.class, "reported");

  public static final ConvertedColumn<Integer , VoteState> voteProperty = new ConvertedColumn<>(ActionMeta.class, "vote", true,
      new ConvertedColumn.ConverterLookup() {
        @Override
        public TypeConverter getConverter(Class<?> databaseClass) {
          return ((ActionMetaAdapter)FlowManager.getModelAdapter(databaseClass)).voteConverter;
        }
      });

  public static final Column<Boolean> subbedProperty = new Column<>(ActionMeta.class, "subbed");

  public static final Column<Integer> reactProperty = new Column<>(ActionMeta.class, "react");

  public static final Column<Integer> blockedProperty = new Column<>(ActionMeta.class, "blocked");

  /**
   * The order here is uid, scope, liked, reported, vote, subbed, react, blocked. It follows the
   * insert column list, not the order in which the ActionMeta fields are declared.
   */
  public static final IProperty[] allProperties = new IProperty[] {uidProperty, scopeProperty, likedProperty, reportedProperty, voteProperty, subbedProperty, reactProperty, blockedProperty};

  private final Tab.TabConverter scopeConverter = new Tab.TabConverter();

  private final VoteState.VoteStateConverter voteConverter = new VoteState.VoteStateConverter();

  public ActionMetaAdapter(com.raizlabs.android.dbflow.config.DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<ActionMeta> getModelClass() {
    return ActionMeta.class;
  }

  @Override
  public final String getTableName() {
    return "`ActionMeta`";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, ActionMeta model) {
    model.uid = cursor.getStringOrDefault("uid");
    int index_scope = cursor.getColumnIndex("scope");
    // getColumnIndex returns -1 when the cursor's projection lacks the column. Both that case and
    // an SQL NULL fall through to toEnum(null), so the converter decides the resulting value.
    if (index_scope != -1 && !cursor.isNull(index_scope)) {
      model.scope = scopeConverter.toEnum(cursor.getInt(index_scope));
    } else {
      model.scope = scopeConverter.toEnum(null);
    }
    int index_liked = cursor.getColumnIndex("liked");
    if (index_liked != -1 && !cursor.isNull(index_liked)) {
      model.liked = cursor.getBoolean(index_liked);
    } else {
      // An absent or NULL boolean column becomes false, the same as the no-arg constructor's
      // default.
      model.liked = false;
    }
    int index_reported = cursor.getColumnIndex("reported");
    if (index_reported != -1 && !cursor.isNull(index_reported)) {
      model.reported = cursor.getBoolean(index_reported);
    } else {
      model.reported = false;
    }
    int index_vote = cursor.getColumnIndex("vote");
    if (index_vote != -1 && !cursor.isNull(index_vote)) {
      model.vote = voteConverter.toEnum(cursor.getInt(index_vote));
    } else {
      model.vote = voteConverter.toEnum(null);
    }
    int index_subbed = cursor.getColumnIndex("subbed");
    if (index_subbed != -1 && !cursor.isNull(index_subbed)) {
      model.subbed = cursor.getBoolean(index_subbed);
    } else {
      model.subbed = false;
    }
    // react and blocked are read last, mirroring their positions 7 and 8 in the insert order.
    model.react = cursor.getIntOrDefault("react");
    model.blocked = cursor.getIntOrDefault("blocked");
  }

  @Override
  public final void bindToInsertValues(DatabaseStatement statement, ActionMeta model, int start) {
    // Positions start + 1 through start + 8 must line up one to one with the column list in
    // getInsertStatementQuery. Booleans are stored as 1 or 0.
    statement.bindStringOrNull(start + 1, model.uid);
    app.model.Tab var_scope = model.scope;
    // A null enum is bound as SQL NULL, so the converter never receives null on the write path.
    statement.bindNumberOrNull(start + 2, var_scope != null ? scopeConverter.toDbValue(var_scope) : null);
    statement.bindLong(start + 3, model.liked ? 1 : 0);
    statement.bindLong(start + 4, model.reported ? 1 : 0);
    app.model.VoteState var_vote = model.vote;
    statement.bindNumberOrNull(start + 5, var_vote != null ? voteConverter.toDbValue(var_vote) : null);
    statement.bindLong(start + 6, model.subbed ? 1 : 0);
    statement.bindLong(start + 7, model.react);
    statement.bindLong(start + 8, model.blocked);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, ActionMeta model) {
    statement.bindStringOrNull(1, model.uid);
    app.model.Tab var_scope = model.scope;
    statement.bindNumberOrNull(2, var_scope != null ? scopeConverter.toDbValue(var_scope) : null);
    statement.bindLong(3, model.liked ? 1 : 0);
    statement.bindLong(4, model.reported ? 1 : 0);
    app.model.VoteState var_vote = model.vote;
    statement.bindNumberOrNull(5, var_vote != null ? voteConverter.toDbValue(var_vote) : null);
    statement.bindLong(6, model.subbed ? 1 : 0);
    statement.bindLong(7, model.react);
    statement.bindLong(8, model.blocked);
    // The ninth placeholder is the WHERE uid=? clause. It is bound with the same uid as the SET
    // clause, so an update matches the row by its current uid and cannot change the key.
    statement.bindStringOrNull(9, model.uid);
  }

  @Override
  final public String getInsertStatementQuery() {
    return "INSERT INTO `ActionMeta`(`uid`,`scope`,`liked`,`reported`,`vote`,`subbed`,`react`,`blocked`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final ActionMeta newInstance() {
    return new ActionMeta();
  }

  @Override
  final public String getUpdateStatementQuery() {
    return "UPDATE `ActionMeta` SET `uid`=?,`scope`=?,`liked`=?,`reported`=?,`vote`=?,`subbed`=?,`react`=?,`blocked`=? WHERE `uid`=?";
  }

  @Override
  public final String getCreationQuery() {
    // uid is the primary key, so there is at most one row per uid. The insert statement has no
    // conflict clause, so inserting a uid that is already present violates that key.
    return "CREATE TABLE IF NOT EXISTS `ActionMeta`(`uid` TEXT, `scope` INTEGER, `liked` INTEGER, `reported` INTEGER, `vote` INTEGER, `subbed` INTEGER, `react` INTEGER, `blocked` INTEGER, PRIMARY KEY(`uid`))";
  }

  @Override
  public final boolean exists(ActionMeta model, DatabaseWrapper wrapper) {
    // Counts the rows that match the uid clause and reports whether any exist.
    return DbSession.selectCountOf().from(ActionMeta.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(ActionMeta model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Only uid is compared; every other column is ignored when identifying a row.
    clause.and(uidProperty.eq(model.uid));
    return clause;
  }
}
