/*
 * Mutable static int fields holding resource ids for six drawables; they are not final, so they
 * can be reassigned at runtime.
 */
package res.ids;

public abstract class DrawableIds {
    public static int icon1 = 0x7f020007;
    public static int icon2 = 0x7f020008;
    public static int icon3 = 0x7f020009;
    public static int icon4 = 0x7f02000a;
    public static int icon5 = 0x7f02000b;
    public static int icon6 = 0x7f02000c;
}
