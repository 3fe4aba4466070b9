/*
 * Stand-in for Minecraft's holder lookup; only its provider form (a set of registries) is used
 * here. Written for this project's build; not the game's code.
 */
package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.Optional;

public interface class_7225<T> {
    interface class_7874 {
        <T> Optional<class_2378<T>> lookup(class_5321<? extends class_2378<? extends T>> registryKey);

        default <V> class_6903<V> method_57093(DynamicOps<V> ops) {
            return new class_6903<>(ops, this);
        }
    }
}
