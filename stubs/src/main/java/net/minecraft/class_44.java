/*
 * Stand-in for Minecraft's constant number provider, written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_44(float comp_1895) implements class_5658 {
    /** exactly(value) */
    public static class_44 method_32448(float value) {
        return new class_44(value);
    }

    @Override
    public float getFloat(class_47 context) {
        return comp_1895;
    }
}
