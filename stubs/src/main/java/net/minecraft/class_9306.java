/*
 * Stand-in for Minecraft's item cost, written for this project's build; not the game's code. An item, a count and a
 * component predicate the offered stack must match.
 */
package net.minecraft;

public final class class_9306 {
    private final class_6880<class_1792> item;
    private final int count;
    private final class_9329 components;

    public class_9306(class_6880<class_1792> item, int count, class_9329 components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public class_9306(class_1792 item, int count) {
        this(class_7923.field_41178.method_47983(item), count, class_9329.field_49597);
    }

    /** The item holder. */
    public class_6880<class_1792> comp_2424() {
        return item;
    }

    public int count() {
        return count;
    }

    public class_9329 components() {
        return components;
    }

    /** Whether a stack pays this cost. */
    public boolean test(class_1799 stack) {
        return stack.method_31574(item.comp_349()) && stack.method_7947() >= count && components.test(stack);
    }

    @Override
    public String toString() {
        return count + " " + item.comp_349() + (components == class_9329.field_49597 ? "" : " " + components);
    }
}
