/*
 * Stand-in for Minecraft's registry ops: a DynamicOps that also carries the registries that
 * decoding may look into. Written for this project's build; not the game's code.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final class_7225.class_7874 registries;

    class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public class_7225.class_7874 registries() {
        return registries;
    }

    @Override
    public JsonElement toJson(T value) {
        return delegate.toJson(value);
    }
}
