/*
 * Stand-in for Minecraft's known pack (a pack the game itself knows by namespace, id and version),
 * written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_9226(String namespace, String id, String version) {
}
