package image.options;

/**
 * Preferred bitmap configs for image decoding.
 */
public enum DecodeFormat {
    /**
     * ARGB_8888 uses four bytes per pixel. RGB_565 uses two bytes and has no alpha.
     */
    PREFER_ARGB_8888,
    PREFER_RGB_565;

    /** The default format. */
    public static final DecodeFormat DEFAULT = DecodeFormat.PREFER_ARGB_8888;
}
