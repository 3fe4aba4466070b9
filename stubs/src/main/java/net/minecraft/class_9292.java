/*
 * Stand-in for Minecraft's map decorations (the map_decorations component), written for this project's build; not the game's code.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;

public record class_9292(Map<String, class_9293> decorations) {
    public static final class_9292 field_49347 = new class_9292(Map.of());

    /** An object of decoration key to {"type", "x", "z", "rotation"}; the type must be registered. */
    public static final Codec<class_9292> CODEC = json -> {
        if (!json.isJsonObject()) {
            return DataResult.error("Map decorations must be an object: " + json);
        }
        Map<String, class_9293> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                return DataResult.error("Map decoration '" + entry.getKey() + "' must be an object");
            }
            JsonObject object = entry.getValue().getAsJsonObject();
            if (!object.has("type") || !object.has("x") || !object.has("z")) {
                return DataResult.error("Map decoration '" + entry.getKey() + "' needs type, x and z");
            }
            class_2960 typeId = class_2960.method_12829(object.get("type").getAsString());
            var type = typeId == null ? null : class_7923.field_50078.method_10223(typeId).orElse(null);
            if (type == null) {
                return DataResult.error("Unknown map decoration type: " + object.get("type"));
            }
            try {
                float rotation = object.has("rotation") ? object.get("rotation").getAsFloat() : 0.0F;
                result.put(entry.getKey(), new class_9293(type, object.get("x").getAsDouble(), object.get("z").getAsDouble(), rotation));
            } catch (RuntimeException e) {
                return DataResult.error("Map decoration '" + entry.getKey() + "' has a bad number: " + e.getMessage());
            }
        }
        // Map.copyOf keeps no order, so the decorations come back in an unspecified order here,
        // whereas the game's map codec builds an ImmutableMap in the order it reads them.
        return DataResult.success(new class_9292(Map.copyOf(result)));
    };

    public class_9292 withDecoration(String key, class_9293 entry) {
        Map<String, class_9293> copy = new LinkedHashMap<>(decorations);
        copy.put(key, entry);
        return new class_9292(Map.copyOf(copy));
    }

    /** One decoration: its type and where it stands. */
    public record class_9293(class_6880<class_9428> type, double x, double z, float rotation) {
    }
}
