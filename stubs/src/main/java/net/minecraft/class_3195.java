/*
 * Stand-in for Minecraft's structure, written for this project's build; not the game's code. It
 * keeps the fields of its worldgen/structure JSON file plainly (type, biomes, start_pool, size...).
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class class_3195 {
    private final JsonObject json;

    public class_3195() {
        this(new JsonObject());
    }

    public class_3195(JsonObject json) {
        this.json = json.deepCopy();
    }

    /** The structure type, e.g. minecraft:jigsaw. */
    public String type() {
        return string("type");
    }

    /** The start pool of a jigsaw structure, or null. */
    public String startPool() {
        return string("start_pool");
    }

    /** The biomes it may generate in: a biome id, a #tag, or a list, as written. */
    public JsonElement biomes() {
        return json.get("biomes");
    }

    public JsonObject json() {
        return json.deepCopy();
    }

    private String string(String key) {
        return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
    }

    @Override
    public String toString() {
        return "Structure" + json;
    }
}
