/*
 * Stand-in for Minecraft's item stack, written for this project's build; not the game's code. A stack is an
 * item holder, a count and the item's components with any patch applied.
 */
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    private final class_6880<class_1792> item;
    private int count;
    private final Map<class_9331<?>, Object> components;

    public class_1799(class_6880<class_1792> item, int count) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(item.comp_349().defaultComponents());
    }

    public class_1799(class_1792 item, int count) {
        this(class_7923.field_41178.method_47983(item), count);
    }

    public class_1799(class_1792 item) {
        this(item, 1);
    }

    /** isEmpty() */
    public boolean method_7960() {
        return count <= 0 || item.comp_349() == class_1802.field_8162;
    }

    /** is(item) */
    public boolean method_31574(class_1792 other) {
        return item.comp_349() == other;
    }

    /** getItem() */
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item.comp_349();
    }

    public class_6880<class_1792> itemHolder() {
        return item;
    }

    /** getCount() */
    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** setCount(count) */
    public void method_7939(int count) {
        this.count = count;
    }

    /** get(component) */
    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<T> type) {
        return (T) components.get(type);
    }

    /** set(component, value) */
    public <T> void method_57379(class_9331<T> type, T value) {
        components.put(type, value);
    }

    /** applyComponents(patch) */
    public void method_57366(class_9326 patch) {
        patch.changes().forEach((type, value) -> {
            if (value.isPresent()) {
                components.put(type, value.get());
            } else {
                components.remove(type);
            }
        });
    }

    /** copy() */
    public class_1799 method_7972() {
        // This copies even an empty stack, while Minecraft's copy gives back its shared empty
        // stack when this one is empty.
        class_1799 copy = new class_1799(item, count);
        copy.components.clear();
        copy.components.putAll(components);
        return copy;
    }

    /** Copies the stack with its components onto another item (a map becoming a filled map). */
    public class_1799 transmuteCopy(class_1792 other, int newCount) {
        class_1799 copy = new class_1799(other, newCount);
        // Only component types that the old item has no default for are carried over, so a changed
        // value of a default component is dropped. Minecraft carries the stack's whole patch onto
        // the new item, and gives the empty stack for an empty one.
        components.forEach((type, value) -> {
            if (!item.comp_349().defaultComponents().containsKey(type)) {
                copy.components.put(type, value);
            }
        });
        return copy;
    }

    @Override
    public String toString() {
        Map<class_9331<?>, Object> changed = new LinkedHashMap<>(components);
        changed.entrySet().removeIf(e -> e.getValue().equals(item.comp_349().defaultComponents().get(e.getKey())));
        return method_7947() + " " + item.comp_349() + (changed.isEmpty() ? "" : " " + changed);
    }
}
