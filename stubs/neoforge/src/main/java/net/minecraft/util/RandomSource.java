// Stand-in for the game's RandomSource: a plain java.util.Random behind the game's interface.
package net.minecraft.util;

import java.util.Random;

/**
 * Only four draws; the game's RandomSource also has nextBoolean and nextGaussian.
 */
public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt(int bound) { return random.nextInt(bound); }
            public float nextFloat() { return random.nextFloat(); }
            public double nextDouble() { return random.nextDouble(); }
            public long nextLong() { return random.nextLong(); }
        };
    }

    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    long nextLong();
}
