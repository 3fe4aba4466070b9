/*
 * Stand-in for Minecraft's repository source: something that offers packs to a pack repository.
 * Written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.function.Consumer;

public interface class_3285 {
    void method_14453(Consumer<class_3288> consumer);
}
