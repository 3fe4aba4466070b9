/*
 * Stand-in for Minecraft's spawn group data, written for this project's build; not the game's code. A marker handed through finalizeSpawn.
 */
package net.minecraft;

public interface class_1315 {
}
