/*
 * Supplies the constant 1 through a static method.
 */
package app.memory;

public abstract class Defaults {
    public static int one() {
        return 1;
    }
}
