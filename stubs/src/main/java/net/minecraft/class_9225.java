/*
 * Stand-in for Minecraft's pack selection config (required, default position, fixed position),
 * written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_9225(boolean required, class_3288.class_3289 defaultPosition, boolean fixedPosition) {
}
