/*
 * Stand-in for Minecraft's item, written for this project's build; not the game's code. An item
 * knows its id, its maximum stack size and the components every stack of it starts with.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1792 {
    private final class_5321<class_1792> key;
    private final int maxStackSize;
    private final Map<class_9331<?>, Object> components;

    public class_1792(class_1793 properties) {
        if (properties.id == null) {
            throw new NullPointerException("Item id not set");
        }
        this.key = properties.id;
        this.maxStackSize = properties.maxStackSize;
        this.components = Map.copyOf(properties.components);
    }

    /** getDefaultMaxStackSize() */
    public int method_7882() {
        return maxStackSize;
    }

    public Map<class_9331<?>, Object> defaultComponents() {
        return components;
    }

    @Override
    public String toString() {
        return key.method_29177().toString();
    }

    /** Item properties. */
    public static class class_1793 {
        private class_5321<class_1792> id;
        private int maxStackSize = 64;
        private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

        /** setId(key) */
        public class_1793 method_63686(class_5321<class_1792> id) {
            this.id = id;
            return this;
        }

        /** component(type, value) */
        public <T> class_1793 method_57349(class_9331<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public class_1793 stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
