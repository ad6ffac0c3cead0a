/*
 * Persistable record of one sent message: sender name, text, timestamp, media kind, image id and
 * optional full image bytes. AnonymousSentMessageAdapter maps it to a table keyed by username.
 */
package app.data;

import app.model.MessageKind;
import binary.BinaryData;
import storage.Persistable;

public class AnonymousSentMessage extends Persistable {
    public String username;
    public String text;
    public long timestamp;
    public MessageKind mediaType;
    public BinaryData fullImage;
    public String imageUid;

    public AnonymousSentMessage() {
        username = "";
        text = "";
        timestamp = 0;
        mediaType = MessageKind.Text;
        fullImage = null;
        imageUid = "";
    }

    /**
     * fullImage is always wrapped here, even when the array is null. The no-arg constructor
     * instead leaves fullImage itself null.
     */
    public AnonymousSentMessage(String username, String text, long timestamp, MessageKind mediaType, String imageUid, byte[] fullImage) {
        this.username = username;
        this.timestamp = timestamp;
        this.text = text;
        this.mediaType = mediaType;
        this.imageUid = imageUid;
        this.fullImage = new BinaryData(fullImage);
    }
}
