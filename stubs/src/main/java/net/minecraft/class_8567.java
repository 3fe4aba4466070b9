/*
 * Stand-in for Minecraft's loot params, written for this project's build; not the game's code. The level plus the
 * parameters of a context, checked against a parameter set when built.
 */
package net.minecraft;

import java.util.IdentityHashMap;
import java.util.Map;

public final class class_8567 {
    private final class_3218 level;
    private final Map<class_169<?>, Object> params;

    private class_8567(class_3218 level, Map<class_169<?>, Object> params) {
        this.level = level;
        this.params = params;
    }

    public class_3218 getLevel() {
        return level;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(class_169<T> param) {
        return (T) params.get(param);
    }

    public <T> T getParameter(class_169<T> param) {
        T value = getOptionalParameter(param);
        if (value == null) {
            throw new IllegalStateException("Missing loot parameter " + param.name());
        }
        return value;
    }

    /** Builder. */
    public static final class class_8568 {
        private final class_3218 level;
        private final Map<class_169<?>, Object> params = new IdentityHashMap<>();

        public class_8568(class_3218 level) {
            this.level = level;
        }

        /** withParameter(param, value) */
        public <T> class_8568 method_51874(class_169<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** create(paramSet): every required parameter must be there and none outside the set. */
        public class_8567 method_51875(class_176 set) {
            for (class_169<?> param : params.keySet()) {
                if (!set.allows(param)) {
                    throw new IllegalArgumentException("Parameters not allowed in this parameter set: " + param.name());
                }
            }
            for (class_169<?> param : set.required()) {
                if (!params.containsKey(param)) {
                    throw new IllegalArgumentException("Missing required parameter: " + param.name());
                }
            }
            return new class_8567(level, Map.copyOf(params));
        }
    }
}
