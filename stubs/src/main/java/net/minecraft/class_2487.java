/*
 * Stand-in for Minecraft's NBT compound tag, written for this project's build; not the game's
 * code. Named tags kept in insertion order.
 */
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2487 implements class_2520 {
    private final Map<String, class_2520> tags = new LinkedHashMap<>();

    public class_2520 put(String key, class_2520 tag) {
        return tags.put(key, tag);
    }

    public class_2520 get(String key) {
        return tags.get(key);
    }

    public Set<String> keySet() {
        return tags.keySet();
    }

    public void method_10582(String key, String value) {
        tags.put(key, new class_2519(value));
    }

    public Optional<String> method_10558(String key) {
        return tags.get(key) instanceof class_2519 string ? Optional.of(string.value()) : Optional.empty();
    }

    public Optional<class_2487> method_10562(String key) {
        return tags.get(key) instanceof class_2487 compound ? Optional.of(compound) : Optional.empty();
    }

    /** The list under a key, or a new empty list when there is none. */
    public class_2499 method_68569(String key) {
        return tags.get(key) instanceof class_2499 list ? list : new class_2499();
    }

    @Override
    public byte getId() {
        return COMPOUND;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(END);
    }

    @Override
    public class_2487 copy() {
        class_2487 copy = new class_2487();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && compound.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // This prints Java's map form, with '=' between key and value, not the SNBT text that
        // Minecraft's compound prints.
        return tags.toString();
    }
}
