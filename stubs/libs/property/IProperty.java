// Replacement for DBFlow 4's IProperty (DBFlow is not served by any registry), for this build.
package property;

/** A column that a query can select or order by. */
public interface IProperty {

    /** The quoted column name, e.g. `Time`. */
    String getQuotedName();
}
