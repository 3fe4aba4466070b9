/*
 * Stand-in for Minecraft's data component type, written for this project's build; not the game's code. A component
 * type has an id and the codec that decodes its value from JSON.
 */
package net.minecraft;

import com.mojang.serialization.Codec;

public final class class_9331<T> {
    private final class_2960 id;
    private final Codec<T> codec;

    class_9331(class_2960 id, Codec<T> codec) {
        this.id = id;
        this.codec = codec;
    }

    public class_2960 id() {
        return id;
    }

    public Codec<T> codec() {
        return codec;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
