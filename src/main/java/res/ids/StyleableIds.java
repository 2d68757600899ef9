/*
 * Mutable static ints and int arrays of attribute ids: attrUnit holds three ids, and attrShortUnit
 * holds two of those same ids.
 */
package res.ids;

public abstract class StyleableIds {
    public static int attrBase = 0x00000000;
    public static int attrOne = 0x00000001;
    public static int attrTwo = 0x00000002;
    public static int attrZero = 0x00000000;
    public static int attrShortOne = 0x00000001;
    public static int[] attrUnit = {0x01010003, 0x010100d0, 0x010100d1};
    public static int[] attrShortUnit = {0x01010003, 0x010100d1};
}
