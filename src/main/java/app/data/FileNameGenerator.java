package app.data;

/**
 * A notification entry as the bell lists it: the id of the post it points to, its message and
 * its time.
 */
public class FileNameGenerator {
    public String id;
    public String message;
    public long time;

    public FileNameGenerator(String id, String message, long time) {
        this.id = id;
        this.message = message;
        this.time = time;
    }
}
