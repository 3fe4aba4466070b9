/*
 * Stand-in for Minecraft's registry access: the registries a server or world holds, looked up by
 * registry key. Written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class class_5455 implements class_7225.class_7874 {
    private final Map<class_5321<?>, class_2378<?>> registries = new LinkedHashMap<>();

    public <T> class_2378<T> add(class_2378<T> registry) {
        registries.put(registry.method_46765(), registry);
        return registry;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Optional<class_2378<T>> lookup(class_5321<? extends class_2378<? extends T>> registryKey) {
        return Optional.ofNullable((class_2378<T>) registries.get(registryKey));
    }

    public <T> class_2378<T> method_30530(class_5321<? extends class_2378<? extends T>> registryKey) {
        return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    /** The frozen registry access a running server holds. */
    public static class class_6890 extends class_5455 {
    }
}
