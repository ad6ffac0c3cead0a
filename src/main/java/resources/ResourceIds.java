/*
 * Holds three fixed integer resource ids as public constants.
 */
package resources;

/**
 * 资源属性id
 */
public final class ResourceIds {
    public static final int icon = 2130968625;
    public static final int content = 2130969204;
    public static final int error = 2130969434;
}
