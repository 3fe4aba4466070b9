/*
 * Stand-in for Minecraft's uniform number provider, written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_5662(class_5658 comp_1900, class_5658 max) implements class_5658 {
    @Override
    public float getFloat(class_47 context) {
        float min = comp_1900.getFloat(context);
        return min + context.getRandom().nextFloat() * (max.getFloat(context) - min);
    }

    /** A whole number from min to max, both included. */
    @Override
    public int method_366(class_47 context) {
        int min = comp_1900.method_366(context);
        int high = max.method_366(context);
        return min >= high ? min : min + context.getRandom().method_43048(high - min + 1);
    }
}
