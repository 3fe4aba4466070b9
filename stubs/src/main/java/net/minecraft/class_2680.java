/*
 * Stand-in for Minecraft's block state, written for this project's build; not the game's code.
 */
package net.minecraft;

public final class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    /** getBlock() */
    public class_2248 method_26204() {
        return block;
    }
}
