/*
 * Stand-in for Minecraft's data component patch, written for this project's build; not the game's code. It holds
 * component values to set and component types to remove (written "!id" in JSON).
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_9326 {
    public static final class_9326 EMPTY = new class_9326(Map.of());

    /** An object of component id to value; "!id" removes a component. Unknown ids are errors. */
    public static final Codec<class_9326> field_49589 = json -> {
        if (!json.isJsonObject()) {
            return DataResult.error("A component patch must be an object: " + json);
        }
        Map<class_9331<?>, Optional<?>> changes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            boolean removal = entry.getKey().startsWith("!");
            String id = removal ? entry.getKey().substring(1) : entry.getKey();
            class_9331<?> type = class_9334.byId(id).orElse(null);
            if (type == null) {
                return DataResult.error("Unknown item component: " + id);
            }
            if (removal) {
                changes.put(type, Optional.empty());
                continue;
            }
            DataResult<?> value = type.codec().decodeJson(entry.getValue());
            if (value.isError()) {
                return DataResult.error("Component " + id + ": " + value.errorMessage().orElse(""));
            }
            changes.put(type, Optional.of(value.getOrThrow()));
        }
        return DataResult.success(new class_9326(changes));
    };

    private final Map<class_9331<?>, Optional<?>> changes;

    private class_9326(Map<class_9331<?>, Optional<?>> changes) {
        this.changes = Map.copyOf(changes);
    }

    /** Each component type with its new value, or an empty Optional for a removal. */
    public Map<class_9331<?>, Optional<?>> changes() {
        return changes;
    }

    @Override
    public String toString() {
        return changes.toString();
    }
}
