package app.memory2;

/**
 * Contract only: a test on candidate bytes and a byte-array getter.
 */
public interface BlobMatcher {
    boolean matches(byte[] candidate);

    byte[] get();
}
