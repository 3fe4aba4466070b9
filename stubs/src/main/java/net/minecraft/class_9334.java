/*
 * Stand-in for Minecraft's data components, written for this project's build; not the game's code. A small real
 * set of component types, looked up by id when patches and predicates are decoded; an unknown
 * id is an error.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class class_9334 {
    private static final Map<class_2960, class_9331<?>> BY_ID = new LinkedHashMap<>();

    public static final class_9331<class_2561> CUSTOM_NAME = register("custom_name", class_9334::decodeText);
    public static final class_9331<class_2561> ITEM_NAME = register("item_name", class_9334::decodeText);
    public static final class_9331<Map<class_2960, Integer>> ENCHANTMENTS = register("enchantments", class_9334::decodeEnchantments);
    public static final class_9331<Map<class_2960, Integer>> STORED_ENCHANTMENTS = register("stored_enchantments", class_9334::decodeEnchantments);
    public static final class_9331<Integer> MAP_ID = register("map_id", class_9334::decodeInt);
    public static final class_9331<class_9292> MAP_DECORATIONS = register("map_decorations", class_9292.CODEC);

    private class_9334() {
    }

    private static <T> class_9331<T> register(String path, Codec<T> codec) {
        class_9331<T> type = new class_9331<>(class_2960.method_60656(path), codec);
        BY_ID.put(type.id(), type);
        return type;
    }

    public static Optional<class_9331<?>> byId(String id) {
        class_2960 parsed = class_2960.method_12829(id);
        return parsed == null ? Optional.empty() : Optional.ofNullable(BY_ID.get(parsed));
    }

    /** Plain text: a string, or an object with a "text" string. */
    static DataResult<class_2561> decodeText(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            return DataResult.success(class_2561.method_43470(json.getAsString()));
        }
        // Only the "text" string of an object is read, so styles are dropped and an object with
        // only a translate key fails, though the game's text codec accepts both.
        if (json.isJsonObject() && json.getAsJsonObject().has("text") && json.getAsJsonObject().get("text").isJsonPrimitive()) {
            return DataResult.success(class_2561.method_43470(json.getAsJsonObject().get("text").getAsString()));
        }
        return DataResult.error("Not a text component: " + json);
    }

    static DataResult<Integer> decodeInt(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            double value = json.getAsDouble();
            // Only whole numbers pass here, while the game's int codec truncates any JSON number,
            // so 2.5 gives 2 there but an error here.
            if (value == Math.rint(value)) {
                return DataResult.success((int) value);
            }
        }
        return DataResult.error("Not an integer: " + json);
    }

    /** Enchantment id to level, written flat or under "levels"; levels run from 1 to 255. */
    private static DataResult<Map<class_2960, Integer>> decodeEnchantments(JsonElement json) {
        if (!json.isJsonObject()) {
            return DataResult.error("Enchantments must be an object: " + json);
        }
        JsonObject levels = json.getAsJsonObject();
        if (levels.has("levels") && levels.get("levels").isJsonObject()) {
            levels = levels.getAsJsonObject("levels");
        }
        Map<class_2960, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : levels.entrySet()) {
            // Any well-formed id is kept, whereas the game rejects an id that is not in its
            // enchantment registry.
            class_2960 id = class_2960.method_12829(entry.getKey());
            DataResult<Integer> level = decodeInt(entry.getValue());
            if (id == null) {
                return DataResult.error("Invalid enchantment id: " + entry.getKey());
            }
            if (level.isError() || level.getOrThrow() < 1 || level.getOrThrow() > 255) {
                return DataResult.error("Invalid level for enchantment " + id + ": " + entry.getValue());
            }
            result.put(id, level.getOrThrow());
        }
        return DataResult.success(Map.copyOf(result));
    }
}
