/*
 * Stand-in for Minecraft's structure processor list, written for this project's build; not the
 * game's code. It keeps the processors of its JSON ("processors": [...]) plainly.
 */
package net.minecraft;

import com.google.gson.JsonArray;

public class class_5497 {
    private final JsonArray processors;

    public class_5497() {
        this(new JsonArray());
    }

    public class_5497(JsonArray processors) {
        this.processors = processors.deepCopy();
    }

    public JsonArray processors() {
        return processors.deepCopy();
    }

    @Override
    public String toString() {
        return "ProcessorList" + processors;
    }
}
