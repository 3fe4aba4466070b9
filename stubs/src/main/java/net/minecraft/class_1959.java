/*
 * Stand-in for Minecraft's biome, written for this project's build; not the game's code. It keeps
 * the fields of its worldgen/biome JSON file plainly.
 */
package net.minecraft;

import com.google.gson.JsonObject;

public class class_1959 {
    private final JsonObject json;

    public class_1959() {
        this(new JsonObject());
    }

    public class_1959(JsonObject json) {
        this.json = json.deepCopy();
    }

    public JsonObject json() {
        return json.deepCopy();
    }

    @Override
    public String toString() {
        return "Biome" + json;
    }
}
