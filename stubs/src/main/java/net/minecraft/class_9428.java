/*
 * Stand-in for Minecraft's map decoration type, written for this project's build; not the game's code. Vanilla types are
 * registered in the map decoration type registry when the class loads.
 */
package net.minecraft;

/**
 * Only fourteen of the game's decoration types are registered here, and this record lacks the
 * game's item-frame and track-count flags.
 */
public record class_9428(class_2960 assetId, int mapColor, boolean explorationMapElement) {
    public static final class_6880<class_9428> PLAYER = register("player", -1, false);
    public static final class_6880<class_9428> FRAME = register("frame", -1, false);
    public static final class_6880<class_9428> RED_X = register("red_x", -1, false);
    public static final class_6880<class_9428> TARGET_X = register("target_x", -1, false);
    public static final class_6880<class_9428> MANSION = register("mansion", 5393476, true);
    public static final class_6880<class_9428> MONUMENT = register("monument", 3830373, true);
    public static final class_6880<class_9428> VILLAGE_DESERT = register("village_desert", -1, true);
    public static final class_6880<class_9428> VILLAGE_PLAINS = register("village_plains", -1, true);
    public static final class_6880<class_9428> VILLAGE_SAVANNA = register("village_savanna", -1, true);
    public static final class_6880<class_9428> VILLAGE_SNOWY = register("village_snowy", -1, true);
    public static final class_6880<class_9428> VILLAGE_TAIGA = register("village_taiga", -1, true);
    public static final class_6880<class_9428> JUNGLE_TEMPLE = register("jungle_temple", -1, true);
    public static final class_6880<class_9428> SWAMP_HUT = register("swamp_hut", -1, true);
    public static final class_6880<class_9428> TRIAL_CHAMBERS = register("trial_chambers", 12741452, true);

    private static class_6880<class_9428> register(String path, int mapColor, boolean explorationMapElement) {
        class_2960 id = class_2960.method_60656(path);
        return class_7923.field_50078.register(id, new class_9428(id, mapColor, explorationMapElement));
    }
}
