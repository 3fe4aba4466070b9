/*
 * Stand-in for Minecraft's villager type, written for this project's build; not the game's code. Vanilla types are
 * registered in class_7923.field_41194 when this class loads; BY_BIOME names the type each biome
 * gives, and byBiome falls back to plains.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_3854 {
    public static final class_5321<class_3854> DESERT = register("desert");
    public static final class_5321<class_3854> JUNGLE = register("jungle");
    public static final class_5321<class_3854> PLAINS = register("plains");
    public static final class_5321<class_3854> SAVANNA = register("savanna");
    public static final class_5321<class_3854> SNOW = register("snow");
    public static final class_5321<class_3854> SWAMP = register("swamp");
    public static final class_5321<class_3854> TAIGA = register("taiga");

    private static final Map<class_5321<class_1959>, class_5321<class_3854>> BY_BIOME = new HashMap<>();

    static {
        map(DESERT, "desert", "badlands", "eroded_badlands", "wooded_badlands");
        map(JUNGLE, "jungle", "sparse_jungle", "bamboo_jungle");
        map(SAVANNA, "savanna", "savanna_plateau", "windswept_savanna");
        map(SNOW, "snowy_plains", "ice_spikes", "frozen_river", "frozen_ocean", "snowy_taiga", "snowy_beach", "grove", "snowy_slopes", "frozen_peaks", "jagged_peaks");
        map(SWAMP, "swamp", "mangrove_swamp");
        map(TAIGA, "taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga", "windswept_hills", "windswept_gravelly_hills", "windswept_forest");
    }

    private static class_5321<class_3854> register(String path) {
        class_5321<class_3854> key = class_5321.method_29179(class_7924.field_41235, class_2960.method_60656(path));
        class_2378.method_39197(class_7923.field_41194, key, new class_3854());
        return key;
    }

    private static void map(class_5321<class_3854> type, String... biomes) {
        for (String biome : biomes) {
            BY_BIOME.put(class_5321.method_29179(class_7924.field_41236, class_2960.method_60656(biome)), type);
        }
    }

    /** The villager type a biome gives: its BY_BIOME entry, else plains. */
    public static class_5321<class_3854> byBiome(class_6880<class_1959> biome) {
        return biome.method_40230().map(BY_BIOME::get).orElse(PLAINS);
    }
}
