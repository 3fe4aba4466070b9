/*
 * Stand-in for Minecraft's loot context parameter (a typed key), written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_169<T>(class_2960 name) {
}
