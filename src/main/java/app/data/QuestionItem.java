package app.data;

import app.model.AgeRange;
import app.model.GenderFilter;
import app.model.MessageKind;
import app.model.TopicCategory;

/**
 * A question fetched for answering: its id (the conversation key), text, kind, category, the
 * asker's audience filter, and hints about the asker shown on the card.
 */
public class QuestionItem {
    public final String id;
    public final String text;
    public final MessageKind kind;
    public final TopicCategory category;
    public final GenderFilter gender;
    public final AgeRange ageRange;
    /** The asker shares a profile photo. */
    public final boolean showProfileIcon;
    public final boolean likelyThank;
    public final boolean likelyGift;
    /** The asker has fewer than 130 points. */
    public final boolean newUser;
    /** How many have answered already. */
    public final int listenCount;

    public QuestionItem(String id, String text, MessageKind kind, TopicCategory category, GenderFilter gender,
                        AgeRange ageRange, boolean showProfileIcon, boolean likelyThank, boolean likelyGift,
                        boolean newUser, int listenCount) {
        this.id = id;
        this.text = text;
        this.kind = kind;
        this.category = category;
        this.gender = gender;
        this.ageRange = ageRange;
        this.showProfileIcon = showProfileIcon;
        this.likelyThank = likelyThank;
        this.likelyGift = likelyGift;
        this.newUser = newUser;
        this.listenCount = listenCount;
    }
}
