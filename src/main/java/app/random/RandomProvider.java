package app.random;

import java.util.Random;

public final class RandomProvider extends RandomSource {
    public final RandomHolder randomHolder = new RandomHolder();

    @Override
    public Random random() {
        // The cast fails unless the holder currently holds a Random.
        return (Random) randomHolder.get();
    }
}
