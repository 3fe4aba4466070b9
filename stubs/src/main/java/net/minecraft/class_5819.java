/*
 * Stand-in for Minecraft's random source, written for this project's build; not the game's code. A plain
 * wrapper around java.util.Random.
 */
package net.minecraft;

import java.util.Random;

public class class_5819 {
    private final Random random;

    public class_5819(long seed) {
        this.random = new Random(seed);
    }

    /** nextInt(bound) */
    public int method_43048(int bound) {
        return random.nextInt(bound);
    }

    /** nextDouble() */
    public double method_43058() {
        return random.nextDouble();
    }

    public float nextFloat() {
        return random.nextFloat();
    }

    public long nextLong() {
        return random.nextLong();
    }
}
