/*
 * Stand-in for Minecraft's map item, written for this project's build; not the game's code.
 */
package net.minecraft;

public class class_1806 extends class_1792 {
    public class_1806(class_1792.class_1793 properties) {
        super(properties);
    }
}
