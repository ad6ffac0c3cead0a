/*
 * Maps UserProfile objects to rows of the `User` table, keyed by the TEXT column Username. Column
 * definitions are built in a static block, and five of them are ConvertedColumns whose enum
 * converters live on the adapter instance and are reached through FlowManager when a query needs
 * them. The insert binder, the update binder and loadFromCursor share one field-to-column mapping,
 * and several names differ: contactStatus is RelationToUser, lastSeen is LastPhotoModifiedTime,
 * visible is isNew, genderFilter is Gender, ageFilter is AgeGroup, friendFilter is Location,
 * visibility is AstrologySign and statusText is Personality. Enum columns store numbers and
 * booleans store 1 or 0.
 */
package app.data;

import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.Region2;
import app.model.UserRelation;
import app.model.ZodiacSign;
import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.FlowManager;
import converter.TypeConverter;
import database.DatabaseStatement;
import database.DatabaseWrapper;
import database.FlowCursor;
import property.Column;
import column.ConvertedColumn;
import property.IProperty;
import query.ConditionGroup;
import query.DbSession;
import structure.ModelAdapter;

public final class UserAdapter extends ModelAdapter<UserProfile> {
  public static final Column<String> usernameColumn;

  public static final Column<String> displayNameColumn;

  public static final Column<Integer> pointColumn;

  public static final Column<Integer> friendCountColumn;

  public static final ConvertedColumn<Integer, UserRelation> relationToUserColumn;

  public static final Column<Long> achievementsColumn;

  public static final Column<String> aboutMeColumn;

  public static final Column<Long> lastPhotoModifiedTimeColumn;

  public static final Column<Boolean> isNewColumn;

  public static final ConvertedColumn<Integer, GenderFilter> genderColumn;

  public static final ConvertedColumn<Integer, AgeRange> ageGroupColumn;

  public static final ConvertedColumn<Integer, Region2> locationColumn;

  public static final ConvertedColumn<Integer, ZodiacSign> astrologySignColumn;

  public static final Column<String> personalityColumn;

  public static final IProperty[] allColumns;

  /**
   * Converter for the AstrologySign column, applied to the visibility field.
   */
  private final ZodiacSign.ZodiacSignConverter adapter;

  /**
   * This and the three converters below back RelationToUser, Gender, AgeGroup and Location, in
   * that order.
   */
  private final UserRelation.UserRelationConverter relationAdapter;

  private final GenderFilter.GenderFilterConverter genderAdapter;

  private final AgeRange.AgeRangeConverter ageGroupAdapter;

  private final Region2.RegionConverter locationAdapter;

  static {
    usernameColumn = new Column(UserProfile.class, "Username");
    displayNameColumn = new Column(UserProfile.class, "DisplayName");
    pointColumn = new Column(UserProfile.class, "Point");
    friendCountColumn = new Column(UserProfile.class, "FriendCount");
    // Each ConverterLookup asks FlowManager for the adapter registered for the table class, casts
    // it to UserAdapter and returns one of its converter fields, so the static column exists
    // before any adapter does but needs a registered UserAdapter when the converter is requested.
    relationToUserColumn = new ConvertedColumn(UserProfile.class, "RelationToUser", true,
            new ConvertedColumn.ConverterLookup() {
              @Override
              public TypeConverter getConverter(Class<?> type) {
                return ((UserAdapter) FlowManager.getModelAdapter(type)).relationAdapter;
              }
            });
    achievementsColumn = new Column(UserProfile.class, "Achievements");
    aboutMeColumn = new Column(UserProfile.class, "AboutMe");
    lastPhotoModifiedTimeColumn = new Column(UserProfile.class, "LastPhotoModifiedTime");
    isNewColumn = new Column(UserProfile.class, "isNew");
    genderColumn = new ConvertedColumn(UserProfile.class,
            "Gender", true,
            new ConvertedColumn.ConverterLookup() {
              @Override
              public TypeConverter getConverter(Class<?> type) {
                return ((UserAdapter) FlowManager.getModelAdapter(type)).genderAdapter;
              }
            });
    ageGroupColumn = new ConvertedColumn(UserProfile.class,
            "AgeGroup", true,
            new ConvertedColumn.ConverterLookup() {
              @Override
              public TypeConverter getConverter(Class<?> type) {
                return ((UserAdapter) FlowManager.getModelAdapter(type)).ageGroupAdapter;
              }
            });
    locationColumn = new ConvertedColumn(UserProfile.class,
            "Location", true,
            new ConvertedColumn.ConverterLookup() {
              @Override
              public TypeConverter getConverter(Class<?> type) {
                return ((UserAdapter) FlowManager.getModelAdapter(type)).locationAdapter;
              }
            });
    astrologySignColumn = new ConvertedColumn(UserProfile.class,
            "AstrologySign", true,
            new ConvertedColumn.ConverterLookup() {
              @Override
              public TypeConverter getConverter(Class<?> type) {
                return ((UserAdapter) FlowManager.getModelAdapter(type)).adapter;
              }
            });
    personalityColumn = new Column(UserProfile.class, "Personality");
    // Lists all fourteen columns in the same order as the CREATE TABLE statement and the bind
    // positions.
    allColumns = new IProperty[] { usernameColumn, displayNameColumn, pointColumn, friendCountColumn, relationToUserColumn, achievementsColumn, aboutMeColumn, lastPhotoModifiedTimeColumn, isNewColumn, genderColumn, ageGroupColumn, locationColumn, astrologySignColumn, personalityColumn };
  }

  public UserAdapter(DatabaseDefinition databaseDefinition) {
    // All five converters are built here, once per adapter, and are shared by binding, reading and
    // the column lookups.
    super(databaseDefinition);
    relationAdapter = new UserRelation.UserRelationConverter();
    adapter = new ZodiacSign.ZodiacSignConverter();
    genderAdapter = new GenderFilter.GenderFilterConverter();
    ageGroupAdapter = new AgeRange.AgeRangeConverter();
    locationAdapter = new Region2.RegionConverter();
  }

  @Override
  public final void bindToInsertValues(DatabaseStatement databaseStatement, UserProfile model, int start) {
    // Placeholders are start+1 to start+14, matching the fourteen of getInsertStatementQuery when
    // start is 0.
    databaseStatement.bindString(start + 1, model.username);
    databaseStatement.bindString(start + 2, model.displayName);
    databaseStatement.bindLong(start + 3, model.point);
    databaseStatement.bindLong(start + 4, model.friendCount);
    // A null enum field is bound as SQL NULL; otherwise its converter supplies the stored number,
    // and the four other enum columns follow the same pattern.
    databaseStatement.bindNumberOrNull(start + 5, model.contactStatus != null ? relationAdapter.toDbValue(model.contactStatus) : null);
    databaseStatement.bindLong(start + 6, model.achievements);
    databaseStatement.bindString(start + 7, model.aboutMe);
    databaseStatement.bindLong(start + 8, model.lastSeen);
    // visible is written to the isNew column as 1 or 0.
    databaseStatement.bindLong(start + 9, model.visible ? 1L : 0L);
    databaseStatement.bindNumberOrNull(start + 10, model.genderFilter != null ? genderAdapter.toDbValue(model.genderFilter) : null);
    databaseStatement.bindNumberOrNull(start + 11, model.ageFilter != null ? ageGroupAdapter.toDbValue(model.ageFilter) : null);
    databaseStatement.bindNumberOrNull(start + 12, model.friendFilter != null ? locationAdapter.toDbValue(model.friendFilter) : null);
    databaseStatement.bindNumberOrNull(start + 13, model.visibility != null ? adapter.toDbValue(model.visibility) : null);
    databaseStatement.bindString(start + 14, model.statusText);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement databaseStatement, UserProfile model) {
    // Positions 1 to 14 are the SET values and 15 fills WHERE `Username`=?, so the row matching
    // the model's current username is rewritten, Username column included.
    databaseStatement.bindString(1, model.username);
    databaseStatement.bindString(2, model.displayName);
    databaseStatement.bindLong(3, model.point);
    databaseStatement.bindLong(4, model.friendCount);
    databaseStatement.bindNumberOrNull(5, model.contactStatus != null ? relationAdapter.toDbValue(model.contactStatus) : null);
    databaseStatement.bindLong(6, model.achievements);
    databaseStatement.bindString(7, model.aboutMe);
    databaseStatement.bindLong(8, model.lastSeen);
    databaseStatement.bindLong(9, model.visible ? 1L : 0L);
    databaseStatement.bindNumberOrNull(10, model.genderFilter != null ? genderAdapter.toDbValue(model.genderFilter) : null);
    databaseStatement.bindNumberOrNull(11, model.ageFilter != null ? ageGroupAdapter.toDbValue(model.ageFilter) : null);
    databaseStatement.bindNumberOrNull(12, model.friendFilter != null ? locationAdapter.toDbValue(model.friendFilter) : null);
    databaseStatement.bindNumberOrNull(13, model.visibility != null ? adapter.toDbValue(model.visibility) : null);
    databaseStatement.bindString(14, model.statusText);
    databaseStatement.bindString(15, model.username);
  }

  @Override
  public final boolean exists(UserProfile model, DatabaseWrapper wrapper) {
    // A count query filtered by Username runs every time; there is no id check that could skip it.
    return DbSession.selectCountOf().from(UserProfile.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final ConditionGroup getPrimaryConditionClause(UserProfile model) {
    ConditionGroup clause = ConditionGroup.clause();
    // Username alone identifies a row, matching PRIMARY KEY(`Username`) in the creation query.
    clause.and(usernameColumn.eq(model.username));
    return clause;
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, UserProfile model) {
    // Plain columns that are missing or NULL take the cursor's default values.
    model.username = cursor.getStringOrDefault("Username");
    model.displayName = cursor.getStringOrDefault("DisplayName");
    model.point = cursor.getIntOrDefault("Point");
    model.friendCount = cursor.getIntOrDefault("FriendCount");
    {
      // When RelationToUser is missing or NULL the converter receives null and decides the result;
      // the other enum blocks below follow the same rule.
      final int index = cursor.getColumnIndex("RelationToUser");
      if (index != -1 && !cursor.isNull(index)) {
        model.contactStatus = relationAdapter.toEnum(cursor.getInt(index));
      } else {
        model.contactStatus = relationAdapter.toEnum(null);
      }
    }

    model.achievements = cursor.getLongOrDefault("Achievements");
    model.aboutMe = cursor.getStringOrDefault("AboutMe");
    // LastPhotoModifiedTime is read into lastSeen, mirroring position 8 of both binders.
    model.lastSeen = cursor.getLongOrDefault("LastPhotoModifiedTime");
    {
      // A missing or NULL isNew reads as false.
      final int index = cursor.getColumnIndex("isNew");
      if (index != -1 && !cursor.isNull(index)) {
        model.visible = cursor.getBoolean(index);
      } else {
        model.visible = false;
      }
    }

    {
      final int index = cursor.getColumnIndex("Gender");
      if (index != -1 && !cursor.isNull(index)) {
        model.genderFilter = genderAdapter.toEnum(cursor.getInt(index));
      } else {
        model.genderFilter = genderAdapter.toEnum(null);
      }
    }

    {
      final int index = cursor.getColumnIndex("AgeGroup");
      if (index != -1 && !cursor.isNull(index)) {
        model.ageFilter = ageGroupAdapter.toEnum(cursor.getInt(index));
      } else {
        model.ageFilter = ageGroupAdapter.toEnum(null);
      }
    }

    {
      final int index = cursor.getColumnIndex("Location");
      if (index != -1 && !cursor.isNull(index)) {
        model.friendFilter = locationAdapter.toEnum(cursor.getInt(index));
      } else {
        model.friendFilter = locationAdapter.toEnum(null);
      }
    }

    {
      // AstrologySign is read into visibility through the ZodiacSign converter.
      final int index = cursor.getColumnIndex("AstrologySign");
      if (index != -1 && !cursor.isNull(index)) {
        model.visibility = adapter.toEnum(cursor.getInt(index));
      } else {
        model.visibility = adapter.toEnum(null);
      }
    }

    // Personality fills statusText, the last of the fourteen columns.
    model.statusText = cursor.getStringOrDefault("Personality");
  }

  @Override
  public final UserProfile newInstance() {
    return new UserProfile();
  }

  @Override
  public final Class<UserProfile> getModelClass() {
    return UserProfile.class;
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `User` SET `Username`=?,`DisplayName`=?,`Point`=?,`FriendCount`=?,`RelationToUser`=?,`Achievements`=?,`AboutMe`=?,`LastPhotoModifiedTime`=?,`isNew`=?,`Gender`=?,`AgeGroup`=?,`Location`=?,`AstrologySign`=?,`Personality`=? WHERE `Username`=?";
  }

  @Override
  public final String getTableName() {
    return "`User`";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `User`(`Username`,`DisplayName`,`Point`,`FriendCount`,`RelationToUser`,`Achievements`,`AboutMe`,`LastPhotoModifiedTime`,`isNew`,`Gender`,`AgeGroup`,`Location`,`AstrologySign`,`Personality`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCreationQuery() {
    // Username is the only key column, and no column declares NOT NULL or a default value.
    return "CREATE TABLE IF NOT EXISTS `User`(`Username` TEXT, `DisplayName` TEXT, `Point` INTEGER, `FriendCount` INTEGER, `RelationToUser` INTEGER, `Achievements` INTEGER, `AboutMe` TEXT, `LastPhotoModifiedTime` INTEGER, `isNew` INTEGER, `Gender` INTEGER, `AgeGroup` INTEGER, `Location` INTEGER, `AstrologySign` INTEGER, `Personality` TEXT, PRIMARY KEY(`Username`))";
  }
}
