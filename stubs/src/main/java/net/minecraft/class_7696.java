/*
 * Stand-in for Minecraft's feature flag, written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_7696(class_2960 id) {
}
