/*
 * Stand-in for Minecraft's pack source (where a pack comes from), written for this project's
 * build; not the game's code.
 */
package net.minecraft;

public record class_5352(String name, boolean shouldAddAutomatically) {
    public static final class_5352 field_25347 = new class_5352("built_in", true);
    public static final class_5352 field_25348 = new class_5352("default", true);
    public static final class_5352 field_25349 = new class_5352("world", true);
    public static final class_5352 field_25350 = new class_5352("server", true);
}
