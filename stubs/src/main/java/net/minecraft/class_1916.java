/*
 * Stand-in for Minecraft's merchant offers, written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.ArrayList;

public class class_1916 extends ArrayList<class_1914> {
}
