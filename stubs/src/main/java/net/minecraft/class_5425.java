/*
 * Stand-in for Minecraft's server level accessor, written for this project's build; not the game's code.
 */
package net.minecraft;

public interface class_5425 {
    /** The biome at a position. */
    class_6880<class_1959> method_23753(class_2338 pos);

    class_5455 method_30349();
}
