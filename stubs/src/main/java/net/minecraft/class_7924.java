/*
 * Stand-in for Minecraft's registry keys, written for this project's build; not the game's code.
 */
package net.minecraft;

/**
 * Declares only these twelve registry keys, while the game's class holds a key for each of its
 * registries.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
    public static final class_5321<class_2378<class_1792>> field_41197 = key("item");
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");
    public static final class_5321<class_2378<class_3854>> field_41235 = key("villager_type");
    public static final class_5321<class_2378<class_3852>> field_41234 = key("villager_profession");
    public static final class_5321<class_2378<class_4158>> field_41212 = key("point_of_interest_type");
    public static final class_5321<class_2378<class_9428>> field_50080 = key("map_decoration_type");
    public static final class_5321<class_2378<class_52>> LOOT_TABLE = key("loot_table");
    public static final class_5321<class_2378<class_3195>> field_41246 = key("worldgen/structure");
    public static final class_5321<class_2378<class_5497>> field_41247 = key("worldgen/processor_list");
    public static final class_5321<class_2378<class_7059>> field_41248 = key("worldgen/structure_set");
    public static final class_5321<class_2378<class_3785>> field_41249 = key("worldgen/template_pool");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.method_29180(class_2960.method_60656(path));
    }
}
