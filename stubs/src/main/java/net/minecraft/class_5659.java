/*
 * Stand-in for Minecraft's number providers, written for this project's build; not the game's code. The codec
 * accepts a plain number, {"type":"minecraft:constant","value"} and
 * {"type":"minecraft:uniform","min","max"} (the type may be left out when min and max are given).
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/**
 * Decodes only plain numbers, constant and uniform providers; the game also has binomial, score,
 * storage and enchantment-level providers, which fail here as unknown types.
 */
public final class class_5659 {
    public static final Codec<class_5658> field_45888 = class_5659::decode;

    private class_5659() {
    }

    private static DataResult<class_5658> decode(JsonElement json) {
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
            return DataResult.success(class_44.method_32448(json.getAsFloat()));
        }
        if (!json.isJsonObject()) {
            return DataResult.error("Not a number provider: " + json);
        }
        JsonObject object = json.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : (object.has("min") ? "minecraft:uniform" : "");
        switch (class_2960.method_60654(type.isEmpty() ? "none" : type).toString()) {
            case "minecraft:constant" -> {
                if (!isNumber(object.get("value"))) {
                    return DataResult.error("A constant needs a numeric 'value': " + json);
                }
                return DataResult.success(class_44.method_32448(object.get("value").getAsFloat()));
            }
            case "minecraft:uniform" -> {
                if (object.get("min") == null || object.get("max") == null) {
                    return DataResult.error("A uniform provider needs 'min' and 'max': " + json);
                }
                DataResult<class_5658> min = decode(object.get("min"));
                DataResult<class_5658> max = decode(object.get("max"));
                if (min.isError() || max.isError()) {
                    return DataResult.error(min.errorMessage().orElse(max.errorMessage().orElse("")));
                }
                return DataResult.success(new class_5662(min.getOrThrow(), max.getOrThrow()));
            }
            default -> {
                return DataResult.error("Unknown number provider type: " + json);
            }
        }
    }

    private static boolean isNumber(JsonElement json) {
        return json != null && json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber();
    }
}
