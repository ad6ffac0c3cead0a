package app.res.ids;

/**
 * Holds one integer resource id, set once in a static block.
 */
public final class ColorResIds {

    public static final int colorResId;

    static {
        colorResId = 2131100316;
    }

}
