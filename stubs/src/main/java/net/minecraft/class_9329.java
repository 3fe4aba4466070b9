/*
 * Stand-in for Minecraft's data component predicate, written for this project's build; not the game's code. It matches
 * stacks whose components hold exactly the listed values.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class class_9329 {
    public static final class_9329 field_49597 = new class_9329(Map.of());

    /** An object of component id to expected value. Unknown ids are errors. */
    public static final Codec<class_9329> field_49595 = json -> {
        if (!json.isJsonObject()) {
            return DataResult.error("A component predicate must be an object: " + json);
        }
        Map<class_9331<?>, Object> expected = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            class_9331<?> type = class_9334.byId(entry.getKey()).orElse(null);
            if (type == null) {
                return DataResult.error("Unknown item component: " + entry.getKey());
            }
            DataResult<?> value = type.codec().decodeJson(entry.getValue());
            if (value.isError()) {
                return DataResult.error("Component " + entry.getKey() + ": " + value.errorMessage().orElse(""));
            }
            expected.put(type, value.getOrThrow());
        }
        return DataResult.success(new class_9329(expected));
    };

    private final Map<class_9331<?>, Object> expected;

    private class_9329(Map<class_9331<?>, Object> expected) {
        this.expected = Map.copyOf(expected);
    }

    public boolean test(class_1799 stack) {
        for (Map.Entry<class_9331<?>, Object> entry : expected.entrySet()) {
            if (!Objects.equals(stack.method_57824(entry.getKey()), entry.getValue())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return expected.toString();
    }
}
