// Replacement for DBFlow 4's Blob (DBFlow is not served by any registry), for this build.
package binary;

/** The bytes of a BLOB column. */
public class BinaryData {
    private byte[] bytes;

    public BinaryData() {
    }

    public BinaryData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
