/*
 * Stand-in for Minecraft's block, written for this project's build; not the game's code. A block has one
 * default block state here.
 */
package net.minecraft;

public class class_2248 {
    private final class_2680 defaultState = new class_2680(this);

    /** defaultBlockState() */
    public class_2680 method_9564() {
        return defaultState;
    }
}
