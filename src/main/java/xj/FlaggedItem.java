/*
 * A SortableItem whose flag comes from flagDefault, which is false unless a subclass overrides it.
 */
package xj;

public abstract class FlaggedItem extends SortableItem {
    public boolean flagDefault() {
        return false;
    }

    @Override
    public boolean isFlagged() {
        return flagDefault();
    }
}
