/*
 * Stand-in for Minecraft's loot item function, written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.function.BiFunction;

public interface class_117 extends BiFunction<class_1799, class_47, class_1799> {
}
