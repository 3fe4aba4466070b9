/*
 * Stand-in for Minecraft's number provider, written for this project's build; not the game's code.
 */
package net.minecraft;

public interface class_5658 {
    float getFloat(class_47 context);

    /** getInt(context) */
    default int method_366(class_47 context) {
        return Math.round(getFloat(context));
    }
}
