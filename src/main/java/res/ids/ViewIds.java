/*
 * Three mutable static int fields holding view resource ids.
 */
package res.ids;

public abstract class ViewIds {
    public static int viewId1 = 0x7f0a0183;
    public static int viewId2 = 0x7f0a039e;
    public static int viewId3 = 0x7f0a0472;
}
