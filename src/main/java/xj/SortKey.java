package xj;

/** The key a SortableItem is ordered by: a name, compared as text. */
public final class SortKey implements Comparable<SortKey> {
    public final String name;

    public SortKey(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(SortKey other) {
        return name.compareTo(other.name);
    }
}
