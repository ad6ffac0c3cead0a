package app.ui.pulse;

import java.io.Serializable;

/**
 * The Pulse feed filter, edited in place by PulseFilterDialog: the mood categories as a CSV of
 * Emotion ordinals, and the ordinals of AnonymityMode, CommentScope, RatingScope and MediaScope.
 * The default lets everything through.
 */
public class FilterData implements Serializable {
    private static final String ALL_MOODS = "0,1,6,7,2,3,8,9,4,5";

    public String contentFilter = ALL_MOODS;
    public int anonMode;
    public int fromScope;
    public int likesScope;
    public int mediaScope;

    public void reset() {
        contentFilter = ALL_MOODS;
        anonMode = 0;
        fromScope = 0;
        likesScope = 0;
        mediaScope = 0;
    }

    /** True when any part differs from the default. */
    public boolean isFiltered() {
        return !contentFilter.equals(ALL_MOODS) || anonMode != 0 || fromScope != 0 || likesScope != 0 || mediaScope != 0;
    }
}
