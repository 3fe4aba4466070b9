/*
 * Stand-in for Minecraft's loot item functions, written for this project's build; not the game's code. The codec
 * dispatches on "function": set_count, exploration_map, filtered and set_name, each with optional
 * "conditions" that must all pass for the function to run.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.ArrayList;
import java.util.List;

public final class class_131 {
    public static final Codec<class_117> field_50023 = class_131::decode;

    private class_131() {
    }

    private static DataResult<class_117> decode(JsonElement json) {
        if (!json.isJsonObject() || !json.getAsJsonObject().has("function")) {
            return DataResult.error("A loot function must be an object with 'function': " + json);
        }
        JsonObject object = json.getAsJsonObject();
        String type = class_2960.method_60654(object.get("function").getAsString()).toString();
        DataResult<class_117> function = switch (type) {
            case "minecraft:set_count" -> setCount(object);
            case "minecraft:exploration_map" -> explorationMap(object);
            case "minecraft:filtered" -> filtered(object);
            case "minecraft:set_name" -> setName(object);
            // Only these four function types decode in this stub, so any other id, such as
            // minecraft:set_lore or minecraft:enchant_randomly, becomes an error here, while
            // Minecraft's loot function codec accepts them.
            default -> DataResult.error("Unknown loot function type: " + type);
        };
        if (function.isError() || !object.has("conditions")) {
            return function;
        }
        if (!object.get("conditions").isJsonArray()) {
            return DataResult.error("'conditions' must be a list");
        }
        List<class_5341> conditions = new ArrayList<>();
        for (JsonElement condition : object.getAsJsonArray("conditions")) {
            DataResult<class_5341> decoded = class_5341.field_51809.decodeJson(condition);
            if (decoded.isError()) {
                return DataResult.error(decoded.errorMessage().orElse(""));
            }
            conditions.add(decoded.getOrThrow());
        }
        class_117 inner = function.getOrThrow();
        return DataResult.success((stack, context) -> conditions.stream().allMatch(c -> c.test(context)) ? inner.apply(stack, context) : stack);
    }

    private static DataResult<class_117> setCount(JsonObject object) {
        if (!object.has("count")) {
            return DataResult.error("set_count needs 'count'");
        }
        boolean add = object.has("add") && object.get("add").getAsBoolean();
        return class_5659.field_45888.decodeJson(object.get("count")).map(count -> (stack, context) -> {
            int value = count.method_366(context) + (add ? stack.method_7947() : 0);
            stack.method_7939(Math.max(0, Math.min(value, stack.method_7909().method_7882())));
            return stack;
        });
    }

    /** Turns a plain map into a filled map of the nearest structure of the destination tag. */
    private static DataResult<class_117> explorationMap(JsonObject object) {
        class_6862<class_3195> destination = class_6862.method_40092(class_7924.field_41246, class_2960.method_60654(
                object.has("destination") ? object.get("destination").getAsString() : "minecraft:on_treasure_maps"));
        class_2960 decorationId = class_2960.method_60654(object.has("decoration") ? object.get("decoration").getAsString() : "minecraft:mansion");
        class_6880<class_9428> decoration = class_7923.field_50078.method_10223(decorationId).orElse(null);
        if (decoration == null) {
            return DataResult.error("Unknown map decoration type: " + decorationId);
        }
        int zoom = object.has("zoom") ? object.get("zoom").getAsInt() : 2;
        int searchRadius = object.has("search_radius") ? object.get("search_radius").getAsInt() : 50;
        boolean skipExisting = !object.has("skip_existing_chunks") || object.get("skip_existing_chunks").getAsBoolean();
        if (zoom < 0 || zoom > 4 || searchRadius < 0) {
            return DataResult.error("exploration_map needs a zoom from 0 to 4 and a search_radius of 0 or more");
        }
        return DataResult.success((stack, context) -> {
            class_243 origin = context.getOptionalParameter(class_181.field_24424);
            if (!stack.method_31574(class_1802.field_8895) || origin == null) {
                return stack;
            }
            class_3218 level = context.getLevel();
            class_2338 found = level.findNearestMapStructure(destination,
                    class_2338.containing(origin.field_1352, origin.field_1351, origin.field_1350), searchRadius, skipExisting);
            if (found == null) {
                return stack;
            }
            class_1799 map = stack.transmuteCopy(class_1802.field_8204, stack.method_7947());
            map.method_57379(class_9334.MAP_ID, level.createMap(found.method_10263(), found.method_10260(), zoom));
            map.method_57379(class_9334.MAP_DECORATIONS, class_9292.field_49347.withDecoration("+",
                    new class_9292.class_9293(decoration, found.method_10263(), found.method_10260(), 180.0F)));
            return map;
        });
    }

    /** Runs the nested modifier only on stacks that match the item filter. */
    private static DataResult<class_117> filtered(JsonObject object) {
        if (!object.has("item_filter") || !object.has("modifier")) {
            return DataResult.error("filtered needs 'item_filter' and 'modifier'");
        }
        DataResult<java.util.function.Predicate<class_1799>> filter = itemPredicate(object.get("item_filter"));
        if (filter.isError()) {
            return DataResult.error(filter.errorMessage().orElse(""));
        }
        return decode(object.get("modifier")).map(modifier -> (stack, context) ->
                filter.getOrThrow().test(stack) ? modifier.apply(stack, context) : stack);
    }

    /** An item predicate: "items" (an id, a list of ids or a #tag) and "components". */
    private static DataResult<java.util.function.Predicate<class_1799>> itemPredicate(JsonElement json) {
        if (!json.isJsonObject()) {
            return DataResult.error("An item predicate must be an object");
        }
        java.util.function.Predicate<class_1799> result = stack -> true;
        for (var entry : json.getAsJsonObject().entrySet()) {
            JsonElement value = entry.getValue();
            if (entry.getKey().equals("items")) {
                if (value.isJsonPrimitive() && value.getAsString().startsWith("#")) {
                    class_6862<class_1792> tag = class_6862.method_40092(class_7924.field_41197, class_2960.method_60654(value.getAsString().substring(1)));
                    result = result.and(stack -> stack.itemHolder().method_40220(tag));
                    continue;
                }
                List<class_1792> items = new ArrayList<>();
                for (JsonElement id : value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value)) {
                    class_1792 item = class_7923.field_41178.method_63535(class_2960.method_60654(id.getAsString()));
                    if (item == null) {
                        return DataResult.error("Unknown item: " + id);
                    }
                    items.add(item);
                }
                result = result.and(stack -> items.contains(stack.method_7909()));
            } else if (entry.getKey().equals("components")) {
                DataResult<class_9329> components = class_9329.field_49595.decodeJson(value);
                if (components.isError()) {
                    return DataResult.error(components.errorMessage().orElse(""));
                }
                result = result.and(components.getOrThrow()::test);
            } else {
                // Any field besides items and components is an error in this stub, whereas
                // Minecraft's item predicate also reads fields such as count.
                return DataResult.error("Unsupported item predicate field: " + entry.getKey());
            }
        }
        return DataResult.success(result);
    }

    private static DataResult<class_117> setName(JsonObject object) {
        if (!object.has("name")) {
            return DataResult.error("set_name needs 'name'");
        }
        String target = object.has("target") ? object.get("target").getAsString() : "custom_name";
        if (!target.equals("custom_name") && !target.equals("item_name")) {
            return DataResult.error("Unknown set_name target: " + target);
        }
        class_9331<class_2561> component = target.equals("custom_name") ? class_9334.CUSTOM_NAME : class_9334.ITEM_NAME;
        // This stub never reads an 'entity' field, while Minecraft's set_name uses it to resolve
        // the name's text against that entity.
        return class_9334.decodeText(object.get("name")).map(name -> (stack, context) -> {
            stack.method_57379(component, name);
            return stack;
        });
    }
}
