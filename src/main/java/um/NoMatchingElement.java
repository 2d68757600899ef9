package um;

import java.util.NoSuchElementException;

/** Throw outline: an empty collection has no first element. */
public final class NoMatchingElement {
    public static void fail() {
        throw new NoSuchElementException("Collection contains no element matching the predicate.");
    }
}
