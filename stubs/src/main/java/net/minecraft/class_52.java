/*
 * Stand-in for Minecraft's loot table, written for this project's build; not the game's code. Only its registry key is used here (hero gifts name loot tables by key).
 */
package net.minecraft;

public class class_52 {
}
