/*
 * Holds a DEBUG flag that is constant false and four ThreadLocal slots, all created once in the
 * static initializer.
 */
package xk;

public abstract class DebugFlags {
    public static final boolean DEBUG;
    public static final ThreadLocal<Object>[] LOCALS;

    static {
        DEBUG = false;
        // Every slot starts empty for each thread: get returns null until that thread sets a
        // value.
        ThreadLocal<Object>[] threadLocalArr = new ThreadLocal[4];
        for (int i = 0; i < 4; i++) {
            threadLocalArr[i] = new ThreadLocal<>();
        }
        LOCALS = threadLocalArr;
    }

    public static final boolean isDebug() {
        return DEBUG;
    }
}
