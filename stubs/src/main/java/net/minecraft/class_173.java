/*
 * Stand-in for Minecraft's loot context parameter sets, written for this project's build; not the game's code.
 */
package net.minecraft;

import java.util.Set;

public final class class_173 {
    /** The set used when a villager or wandering trader builds a trade: the trader and its position. */
    public static final class_176 field_1179 = new class_176(Set.of(class_181.field_1226, class_181.field_24424), Set.of());

    private class_173() {
    }
}
