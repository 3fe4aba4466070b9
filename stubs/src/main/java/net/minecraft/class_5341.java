/*
 * Stand-in for Minecraft's loot item condition, written for this project's build; not the game's code. The codec
 * dispatches on "condition": random_chance, entity_properties (entity "this", with an optional
 * entity "type" and a villager "type_specific" variant), inverted, all_of and any_of.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Decodes only five condition types, while the game's loot condition registry has many more, such
 * as match_tool and killed_by_player; any other type fails here as unknown.
 */
public interface class_5341 extends Predicate<class_47> {
    Codec<class_5341> field_51809 = class_5341::decode;

    private static DataResult<class_5341> decode(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("condition")) {
            return DataResult.error("A loot condition must be an object with 'condition': " + json);
        }
        JsonObject object = json.getAsJsonObject();
        String type = class_2960.method_60654(object.get("condition").getAsString()).toString();
        switch (type) {
            case "minecraft:random_chance" -> {
                if (!object.has("chance")) {
                    return DataResult.error("random_chance needs 'chance'");
                }
                return class_5659.field_45888.decodeJson(object.get("chance"))
                        .map(chance -> context -> context.getRandom().nextFloat() < chance.getFloat(context));
            }
            case "minecraft:entity_properties" -> {
                return entityProperties(object);
            }
            case "minecraft:inverted" -> {
                if (!object.has("term")) {
                    return DataResult.error("inverted needs 'term'");
                }
                return decode(object.get("term")).map(term -> context -> !term.test(context));
            }
            case "minecraft:all_of", "minecraft:any_of" -> {
                if (!object.has("terms") || !object.get("terms").isJsonArray()) {
                    return DataResult.error(type + " needs a 'terms' list");
                }
                List<class_5341> terms = new ArrayList<>();
                for (JsonElement term : object.getAsJsonArray("terms")) {
                    DataResult<class_5341> decoded = decode(term);
                    if (decoded.isError()) {
                        return decoded;
                    }
                    terms.add(decoded.getOrThrow());
                }
                boolean all = type.equals("minecraft:all_of");
                return DataResult.success(context -> all ? terms.stream().allMatch(t -> t.test(context))
                        : terms.stream().anyMatch(t -> t.test(context)));
            }
            default -> {
                return DataResult.error("Unknown loot condition type: " + type);
            }
        }
    }

    /** Checks the "this" entity of the context against an entity predicate. */
    private static DataResult<class_5341> entityProperties(JsonObject object) {
        // Only the "this" target is accepted here, while the game also lets entity_properties
        // check other targets, such as the attacker or the killing player.
        String entity = object.has("entity") ? object.get("entity").getAsString() : "this";
        if (!entity.equals("this")) {
            return DataResult.error("entity_properties supports only the entity 'this', not '" + entity + "'");
        }
        JsonElement predicateJson = object.has("predicate") ? object.get("predicate") : new JsonObject();
        if (!predicateJson.isJsonObject()) {
            return DataResult.error("entity_properties needs an object 'predicate'");
        }
        JsonObject predicate = predicateJson.getAsJsonObject();
        class_2960 entityType = null;
        Set<class_2960> variants = null;
        // Only "type" and "type_specific" are accepted, while the game's entity predicate also has
        // fields such as location, effects, equipment and flags.
        for (String key : predicate.keySet()) {
            switch (key) {
                // A single entity id only, while the game's entity type field also takes a list of
                // ids or a "#" tag.
                case "type" -> entityType = class_2960.method_60654(predicate.get(key).getAsString());
                case "type_specific" -> {
                    JsonElement specific = predicate.get(key);
                    if (!specific.isJsonObject() || !specific.getAsJsonObject().has("type")
                            || !class_2960.method_60654(specific.getAsJsonObject().get("type").getAsString())
                                    .equals(class_2960.method_60656("villager"))
                            || !specific.getAsJsonObject().has("variant")) {
                        return DataResult.error("type_specific supports only {\"type\":\"minecraft:villager\",\"variant\":...}");
                    }
                    DataResult<Set<class_2960>> parsed = villagerTypes(specific.getAsJsonObject().get("variant"));
                    if (parsed.isError()) {
                        return DataResult.error(parsed.errorMessage().orElse(""));
                    }
                    variants = parsed.getOrThrow();
                }
                default -> {
                    return DataResult.error("Unsupported entity predicate field: " + key);
                }
            }
        }
        class_2960 requiredType = entityType;
        Set<class_2960> requiredVariants = variants;
        return DataResult.success(context -> {
            class_1297 self = context.getOptionalParameter(class_181.field_1226);
            if (self == null || (requiredType != null && !requiredType.equals(self.getTypeId()))) {
                return false;
            }
            if (requiredVariants == null) {
                return true;
            }
            return self instanceof class_1646 villager && villager.method_7231().comp_3520().method_40230()
                    .map(key -> requiredVariants.contains(key.method_29177())).orElse(false);
        });
    }

    /** One villager type id or a list of them; each must be registered. */
    private static DataResult<Set<class_2960>> villagerTypes(JsonElement json) {
        List<JsonElement> entries = new ArrayList<>();
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(entries::add);
        } else {
            entries.add(json);
        }
        Set<class_2960> ids = new java.util.LinkedHashSet<>();
        for (JsonElement entry : entries) {
            class_2960 id = entry.isJsonPrimitive() ? class_2960.method_12829(entry.getAsString()) : null;
            if (id == null || !class_7923.field_41194.method_10250(id)) {
                return DataResult.error("Unknown villager type: " + entry);
            }
            ids.add(id);
        }
        return DataResult.success(Set.copyOf(ids));
    }
}
