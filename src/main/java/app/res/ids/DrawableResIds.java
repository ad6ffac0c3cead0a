package app.res.ids;

/**
 * Holds two integer resource ids, set once in a static block.
 */
public final class DrawableResIds {

    public static final int iconResId;
    public static final int imageResId;

    static {
        iconResId = 2131230920;
        imageResId = 2131231151;
    }

}
