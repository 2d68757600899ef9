/*
 * Holds one shared anonymous Items.Item with an empty body, returned by getEMPTY.
 */
package xj;

import mi.Items;

public abstract class EmptyHolder {
    public static final Items.Item EMPTY = new Items.Item() {
    };

    public static final Items.Item getEMPTY() {
        return EMPTY;
    }
}
