/*
 * Defines a persistable chat message holding a sender, text, a millisecond timestamp, a speaker
 * perspective, a status string, a media kind and an integer reaction. It also provides helpers
 * that format the timestamp for display. The no-argument constructor fills every field with a
 * non-null default. The five-argument constructor stamps the current time from
 * ChatText.nowMillis().
 */
package app.data;

import android.text.format.DateUtils;

import app.cache.ChatText;
import app.model.MessageKind;
import app.model.Perspective;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ChatMessage extends storage.Persistable {

    /**
     * Starts at 0. ChatMessageAdapter treats 0 as not yet saved and writes the generated row id
     * back into this field.
     */
    public int messageId;

    public String username;

    public String text;

    public long time;

    public Perspective speaker;

    public String status;

    public MessageKind mediaType;

    public int reaction;

    public ChatMessage() {
        username = "";
        text = "";
        time = 0;
        speaker = Perspective.Self;
        status = "";
        mediaType = MessageKind.Text;
        reaction = 0;
    }

    /**
     * messageId and reaction are not set here, so both remain 0.
     */
    public ChatMessage(String username, String text,
                       long time, Perspective speaker,
                       String status, MessageKind mediaType) {
        this.username = username;
        this.text = text;
        this.time = time;
        this.speaker = speaker;
        this.status = status;
        this.mediaType = mediaType;
    }

    public ChatMessage(String username, String text, Perspective speaker,
                       String status, MessageKind kind) {
        this.username = username;
        this.text = text;
        this.time = ChatText.nowMillis();
        this.speaker = speaker;
        this.status = status;
        this.mediaType = kind;
    }

    /**
     * Today's messages show only the clock time. If adding one day to the time lands on today, the
     * message is from yesterday: for example, 23:00 yesterday plus 24 hours is 23:00 today, giving
     * "Yesterday 11:00 PM". Anything older includes the month, day and year.
     */
    public String formatDisplayTime() {
        if (DateUtils.isToday(time)) {
            return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(time);
        } else if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return "Yesterday "+new SimpleDateFormat("h:mm a", Locale.getDefault()).format(time);
        } else {
            return new SimpleDateFormat("MMM d yyyy h:mm a",
                    Locale.getDefault()).format(time);
        }
    }

    public String formatShortTime() {
        // The embedded newline puts the clock time and the month/day on two separate lines.
        return new SimpleDateFormat("h:mm a\nMM/dd",
                Locale.getDefault()).format(time);
    }

    /**
     * Leaves out messageId, mediaType and reaction. speaker must be non-null, because toString is
     * called on it directly.
     */
    public String toString() {
        return String.format("Username: %s, Text: %s, Time: %s, Speaker: %s , Status: %s"
                , this.username, this.text, this.time, this.speaker.toString(), this.status);
    }
}
