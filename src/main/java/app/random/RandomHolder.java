package app.random;

import java.util.Random;

/** One Random per thread for RandomProvider. */
public final class RandomHolder extends ThreadLocal<Random> {
    @Override
    protected Random initialValue() {
        return new Random();
    }
}
