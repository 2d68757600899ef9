/*
 * Holds one public, mutable static int id that any code may read or reassign.
 */
package viewmodel.factory;

public abstract class ViewIds {
    public static int viewId = 2131362924;
}
