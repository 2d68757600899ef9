package um;

import java.util.NoSuchElementException;

/** Throw outline: an empty collection has no first element. */
public final class d0_2 {
    public static void a() {
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }
}
