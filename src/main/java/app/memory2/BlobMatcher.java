package app.memory2;

/**
 * Contract only: a put of blob bytes and a getter of them.
 */
public interface BlobMatcher {
    boolean put(byte[] blob);

    byte[] get();
}
