/*
 * Plain record of one stored clip: text, a time, a media kind and an optional binary payload,
 * which ClipAdapter maps to rows keyed by id.
 */
package app.data;

import app.cache.ChatText;
import app.model.MessageKind;

public class Clip extends storage.Persistable {
    public int id;
    
    public String text;
    
    public long time;
    
    public MessageKind mediaType;
    
    public binary.BinaryData data;
    
    public Clip() {
        text = "";
        time = 0;
        mediaType = MessageKind.Text;
        data = null;
    }
    
    /**
     * Copies all fields except id, so the target keeps its own row identity; data ends up pointing
     * at the same BinaryData object as the source.
     */
    public void copyFrom(Clip copy) {
        text = copy.text;
        time = copy.time;
        mediaType = copy.mediaType;
        data = copy.data;
    }
    
    public Clip(final String text, MessageKind mediaType) {
        this.text = text;
        this.time = ChatText.nowMillis();
        this.mediaType = mediaType;
        this.data = null;
    }
    
    public Clip(final String text, MessageKind mediaType, long time, byte[] data) {
        this.text = text;
        this.time = time;
        this.mediaType = mediaType;
        this.data = new binary.BinaryData(data);
    }
}
