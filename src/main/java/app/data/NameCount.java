/*
 * A mutable pair of a name and an integer count, used as the element type of CountListCache's
 * lists.
 */
package app.data;

public class NameCount {
    public String name;
    public int count;

    public NameCount (String name, int count) {
        this.name=name;
        this.count=count;
    }
}
