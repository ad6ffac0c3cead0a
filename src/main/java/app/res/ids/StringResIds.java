package app.res.ids;

/**
 * Holds one integer resource id, set once in a static block.
 */
public final class StringResIds {

    public static final int stringResId;

    static {
        stringResId = 2131820839;
    }

}
