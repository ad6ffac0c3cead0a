/*
 * Persistable media record holding raw bytes plus a label, mime type, timestamp and integer kind.
 * toMediaDataSource exposes the bytes to Android media APIs through a private in-memory
 * MediaDataSource that serves reads from the array.
 */
package app.data;

import android.media.MediaDataSource;
import binary.BinaryData;
import storage.Persistable;

public class MediaMessage extends Persistable {

    public String label;

    public BinaryData data;

    public String mimeType;

    public long timestamp;

    public int kind;

    /**
     * No constructor assigns sortOrder, so it starts at 0.
     */
    public int sortOrder;

    public MediaDataSource toMediaDataSource() {
        // Builds a new source on each call. A null byte array from data is turned into an empty
        // one inside ByteArrayDataSource.
        return new ByteArrayDataSource(data.getBytes(), label);
    }

    public byte[] getBytes() {
        return data.getBytes();
    }

    public MediaMessage() {
        label = "";
        data = new BinaryData();
        mimeType = "";
        timestamp = 0;
        kind = 0;
    }

    public MediaMessage(String originalName, byte[] dataBytes, String mimeType, long timestamp, int id) {
        this.label = originalName;
        this.data = new BinaryData(dataBytes);
        this.mimeType = mimeType;
        this.timestamp = timestamp;
        // The id parameter is stored in kind.
        this.kind = id;
    }

    private static class ByteArrayDataSource extends MediaDataSource {
        private final byte[] bytes;
        private final String name;

        public ByteArrayDataSource(byte[] data, String name) {
            // If byte array is NULL, set to empty
            if (data == null) {
                data = new byte[] {};
            }

            // If name is NULL, set to empty string
            if (name == null) {
                name = "";
            }

            // Set local member variables
            this.bytes = data;
            this.name = name;
        }


        @Override
        public long getSize() {
            return bytes.length;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int count) {
            // If position is beyond end of file, return end of file
            if (position >= getSize()) {
                return -1;
            }
            // Determine count of bytes to read
            count = (int) Math.min(bytes.length - position, count);
            // Read bytes
            System.arraycopy(bytes, (int) position, buffer, offset, count);
            return count;
        }

        @Override
        public void close() {
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
