/*
 * Holds the display fields of a post and formats its age relative to the current time from
 * ChatText.nowMillis(). The no-argument constructor sets empty or zero defaults, and the full
 * constructor runs it first and then overwrites each field.
 */
package app.data;

import app.cache.ChatText;

import java.util.Locale;

public class PulseSummary {
    public String title;
    public String body;
    public boolean pinned;
    public long createdAt;
    public int likeCount;
    public int replyCount;
    public int rank;

    public PulseSummary () {
        // Initialization
        this.title = "";
        this.body = "";
        this.pinned = false;
        this.createdAt = 0;
        this.likeCount = 0;
        this.replyCount = 0;
        this.rank = 0;
    }

    public PulseSummary(String title, String body, boolean pinned, long createdAt,
                        int likeCount, int replyCount, int rank) {
        this();
        this.title = title;
        this.body = body;
        this.pinned = pinned;
        this.createdAt=createdAt;
        this.likeCount=likeCount;
        this.replyCount=replyCount;
        this.rank=rank;
    }

    public String formatRelativeTime() {
        // Integer division truncates, so 119,999 ms becomes 1 minute. A createdAt in the future
        // gives a negative value, which lands in the "now" branch.
        final long elapsedMinutes = (ChatText.nowMillis() - this.createdAt) / 60000;
        String formattedTime=null;

        if (elapsedMinutes < 2) { // last 2 minutes
            formattedTime = "now";
        } else if (elapsedMinutes < 120) { // < 2 hours
            formattedTime = String.format(Locale.getDefault(), "%d minutes ago", elapsedMinutes);
        }
        else if (elapsedMinutes < 2880) { // < 2 days
            // Example: 150 elapsed minutes gives 150/60 = 2, so the text is "2 hours ago". This
            // covers 120 up to 2879 minutes.
            formattedTime = String.format(Locale.getDefault(), "%d hours ago", elapsedMinutes/60);
        }
        else { // 2 days or more
            // Example: 4,320 minutes / 60 / 24 = 3, so the text is "3 days ago".
            formattedTime = String.format(Locale.getDefault(), "%d days ago",
                                        elapsedMinutes/60/24);
        }
        return formattedTime;

    }
}
