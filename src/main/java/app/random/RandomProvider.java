package app.random;

import java.util.Random;

import kotlin.random.AbstractPlatformRandom;

public final class RandomProvider extends AbstractPlatformRandom {
    public final RandomHolder randomHolder = new RandomHolder();

    @Override
    public Random getImpl() {
        // The cast fails unless the holder currently holds a Random.
        return (Random) randomHolder.get();
    }
}
