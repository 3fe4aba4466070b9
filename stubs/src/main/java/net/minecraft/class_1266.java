/*
 * Stand-in for Minecraft's difficulty instance, written for this project's build; not the game's code.
 */
package net.minecraft;

public class class_1266 {
    private final float effectiveDifficulty;

    public class_1266(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    public float getEffectiveDifficulty() {
        return effectiveDifficulty;
    }
}
