/*
 * Holds three integer activity codes and turns them into display strings. The time string comes
 * from a throwaway UserProfile whose trustLevel is set to lastActiveTime. Mood and frequency are
 * mapped through fixed switch tables, and any code those tables do not list gives "--".
 */
package app.data;

public class ActivityProfile {
    public int lastActiveTime;
    public int frequency;
    public int mood;

    public ActivityProfile() {
        lastActiveTime = 0;
        frequency = 0;
        mood = 0;
    }

    public ActivityProfile (int lastActive, int frequency, int mood ) {
        // Calling this() first zeroes every field, and then each one is overwritten with the given
        // argument.
        this();
        this.lastActiveTime = lastActive;
        this.frequency= frequency;
        this.mood = mood;
    }

    /**
     * Formatting is handed off entirely: lastActiveTime is copied into a new UserProfile's
     * trustLevel and that profile's trustMark() result is returned, so the output follows whatever
     * trustMark does with that number.
     */
    public String formatTime() {
        UserProfile up = new UserProfile();
        up.trustLevel=lastActiveTime;
        return up.trustMark();
    }

    /**
     * Only the codes -5, -3, -2, 1 and 2 have a symbol; every other value, including the default 0
     * and -1, falls to "--".
     */
    public String getMoodEmoji() {
        String moodSymbol;
        switch (this.mood) {
            case -5:
                moodSymbol = "\uD83D\uDE20";
                break;
            case -3:
                moodSymbol = "\uD83D\uDE41";
                break;
            case -2:
                moodSymbol = "\uD83D\uDE10";
                break;
            case 1:
                moodSymbol = "\uD83D\uDE42";
                break;
            case 2:
                moodSymbol = "\uD83D\uDE03";
                break;
            default:
                moodSymbol = "--";
        }
        return moodSymbol;
    }
    public String getFrequencyLabel() {
        String frequencyLabel;
        // Recognised codes are -5 and 1 to 5; a frequency of 0 (the default), -1 to -4, or
        // anything above 5 returns "--".
        switch (this.frequency) {
            case -5:
                frequencyLabel = "Rarely";
                break;
            case 1:
                frequencyLabel = "Sometimes";
                break;
            case 2:
                frequencyLabel = "Regularly";
                break;
            case 3:
                frequencyLabel = "Frequent";
                break;
            case 4:
                frequencyLabel = "Often";
                break;
            case 5:
                frequencyLabel = "Best";
                break;
            default:
                frequencyLabel = "--";
        }
        return frequencyLabel;
    }
}
