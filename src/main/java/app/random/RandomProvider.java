/*
 * Kotlin Random whose getImpl returns whatever randomHolder.get() supplies on each call.
 */
package app.random;

import java.util.Random;

import kotlin.random.AbstractPlatformRandom;

public final class RandomProvider extends AbstractPlatformRandom {
    public final RandomHolder randomHolder = new RandomHolder();

    @Override
    public Random getImpl() {
        return randomHolder.get();
    }
}
