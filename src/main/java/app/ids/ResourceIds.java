package app.ids;

/**
 * Raw resource id value.
 */
public abstract class ResourceIds {
/**
 * Mutable static, so any caller can reassign it at runtime.
 */
public static int resourceId = 2130969954;
}
