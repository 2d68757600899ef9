package mi;

/** The kinds of list item; EmptyHolder's EMPTY is the item that stands for none. */
public final class Items {
    public interface Item {
    }
}
