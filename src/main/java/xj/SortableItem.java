package xj;

public abstract class SortableItem implements Comparable {
    public abstract SortKey getKey();

    @Override
    public int compareTo(Object obj) {
        return compareTo((SortableItem) obj);
    }

    public abstract boolean isFlagged();

    /** Orders by key; on equal keys an unflagged item sorts after a flagged one. */
    public int compareTo(SortableItem other) {
        int result = getKey().compareTo(other.getKey());
        // On equal keys an unflagged item gives 1 against a flagged one and a flagged item -1
        // against an unflagged one. Two flagged or two unflagged items compare as 0.
        if (result != 0 || isFlagged() == other.isFlagged()) {
            return result;
        }
        return isFlagged() ? -1 : 1;
    }
}
