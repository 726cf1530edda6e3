/*
 * Stand-in for Minecraft's RandomSource: a seeded random number source.
 */
package net.minecraft.util;

import java.util.Random;

/**
 * Three methods only; the game's interface has many more, like nextFloat.
 */
public interface RandomSource {
    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }
        };
    }

    void setSeed(long seed);

    int nextInt(int bound);

    long nextLong();
}
