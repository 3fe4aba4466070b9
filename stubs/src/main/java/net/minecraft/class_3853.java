/*
 * Stand-in for Minecraft's villager trade table, written for this project's build; not the game's code. A small
 * vanilla table: a few professions and levels of plain listings, the trade rebalance table, and
 * the wandering trader pools (buying, uncommon, common) with the number of offers each gives.
 */
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A small sample of the game's villager trades: the game's table fills levels one to five for each
 * trading profession with many more listings, while here most professions stop at one or two
 * levels, so its counts, prices and levels prove nothing about the real table.
 */
public final class class_3853 {
    /** Profession to level to listings. */
    public static final Map<class_5321<class_3852>, Int2ObjectMap<class_1652[]>> field_17067 = new HashMap<>();
    /** The same for the trade rebalance experiment. */
    public static final Map<class_5321<class_3852>, Int2ObjectMap<class_1652[]>> field_45128 = new HashMap<>();
    /** Wandering trader pools and how many offers each gives. */
    public static final List<Pair<class_1652[], Integer>> field_17724;

    static {
        field_17067.put(class_3852.FARMER, levels(
                new class_1652[]{new EmeraldForItems(class_1802.WHEAT, 20, 16, 2), new EmeraldForItems(class_1802.CARROT, 22, 16, 2),
                        new ItemsForEmeralds(class_1802.BREAD, 1, 6, 16, 1)},
                new class_1652[]{new ItemsForEmeralds(class_1802.BREAD, 1, 4, 12, 5)}));
        field_17067.put(class_3852.FISHERMAN, levels(
                new class_1652[]{new EmeraldForItems(class_1802.STRING, 20, 16, 2), new ItemsForEmeralds(class_1802.COOKED_COD, 1, 6, 16, 1)}));
        field_17067.put(class_3852.LIBRARIAN, levels(
                new class_1652[]{new EmeraldForItems(class_1802.PAPER, 24, 16, 2), new ItemsForEmeralds(class_1802.BOOKSHELF, 9, 1, 12, 1)},
                new class_1652[]{new EmeraldForItems(class_1802.BOOK, 4, 12, 10)}));
        class_6862<class_3195> onOceanMaps = structureTag("on_ocean_explorer_maps");
        class_6862<class_3195> onWoodlandMaps = structureTag("on_woodland_explorer_maps");
        field_17067.put(class_3852.CARTOGRAPHER, levels(
                new class_1652[]{new EmeraldForItems(class_1802.PAPER, 24, 16, 2), new ItemsForEmeralds(class_1802.field_8895, 7, 1, 12, 1)},
                new class_1652[]{new class_1654(13, onOceanMaps, "filled_map.monument", class_9428.MONUMENT, 12, 5)},
                new class_1652[]{new class_1654(14, onWoodlandMaps, "filled_map.mansion", class_9428.MANSION, 12, 10)}));
        // The rebalance table here holds only the cartographer, while the game's experimental
        // trade table also covers other professions.
        field_45128.put(class_3852.CARTOGRAPHER, levels(
                new class_1652[]{new EmeraldForItems(class_1802.PAPER, 24, 16, 2), new ItemsForEmeralds(class_1802.field_8895, 7, 1, 12, 1)},
                new class_1652[]{new class_1654(13, structureTag("on_village_maps"), "filled_map.village_plains", class_9428.VILLAGE_PLAINS, 12, 5)}));
        // Each wandering trader pool here holds only a few listings, far fewer than the game's
        // pools.
        field_17724 = List.of(
                Pair.of(new class_1652[]{new EmeraldForItems(class_1802.WHEAT, 10, 2, 1), new EmeraldForItems(class_1802.COD, 6, 2, 1)}, 2),
                Pair.of(new class_1652[]{new ItemsForEmeralds(class_1802.NAME_TAG, 5, 1, 4, 1), new ItemsForEmeralds(class_1802.COMPASS, 4, 1, 4, 1)}, 2),
                Pair.of(new class_1652[]{new ItemsForEmeralds(class_1802.SUGAR_CANE, 1, 1, 8, 1), new ItemsForEmeralds(class_1802.BREAD, 1, 3, 8, 1),
                        new ItemsForEmeralds(class_1802.STRING, 1, 3, 8, 1), new ItemsForEmeralds(class_1802.PAPER, 1, 3, 8, 1),
                        new ItemsForEmeralds(class_1802.CARROT, 1, 2, 8, 1), new ItemsForEmeralds(class_1802.COD, 1, 2, 8, 1)}, 5));
    }

    private class_3853() {
    }

    private static Int2ObjectMap<class_1652[]> levels(class_1652[]... byLevel) {
        Int2ObjectMap<class_1652[]> map = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < byLevel.length; i++) {
            map.put(i + 1, byLevel[i]);
        }
        return map;
    }

    private static class_6862<class_3195> structureTag(String path) {
        return class_6862.method_40092(class_7924.field_41246, class_2960.method_60656(path));
    }

    /** A listing: makes an offer for a trader, or null when it has none to give. */
    public interface class_1652 {
        class_1914 method_7246(class_3218 level, class_1297 trader, class_5819 random);
    }

    /** Buys items for one emerald. */
    public record EmeraldForItems(class_1792 item, int cost, int maxUses, int xp) implements class_1652 {
        @Override
        public class_1914 method_7246(class_3218 level, class_1297 trader, class_5819 random) {
            return new class_1914(new class_9306(item, cost), new class_1799(class_1802.EMERALD), maxUses, xp, 0.05F);
        }
    }

    /** Sells items for emeralds. */
    public record ItemsForEmeralds(class_1792 item, int emeraldCost, int count, int maxUses, int xp) implements class_1652 {
        @Override
        public class_1914 method_7246(class_3218 level, class_1297 trader, class_5819 random) {
            return new class_1914(new class_9306(class_1802.EMERALD, emeraldCost), new class_1799(item, count), maxUses, xp, 0.05F);
        }
    }

    /**
     * Sells an explorer map of the nearest structure of a tag for emeralds and a compass. It makes
     * no offer without a level or when no such structure is found.
     */
    public static final class class_1654 implements class_1652 {
        private final int emeraldCost;
        private final class_6862<class_3195> destination;
        private final String displayName;
        private final class_6880<class_9428> destinationType;
        private final int maxUses;
        private final int xp;

        public class_1654(int emeraldCost, class_6862<class_3195> destination, String displayName,
                          class_6880<class_9428> destinationType, int maxUses, int xp) {
            this.emeraldCost = emeraldCost;
            this.destination = destination;
            this.displayName = displayName;
            this.destinationType = destinationType;
            this.maxUses = maxUses;
            this.xp = xp;
        }

        @Override
        public class_1914 method_7246(class_3218 level, class_1297 trader, class_5819 random) {
            if (level == null) {
                return null;
            }
            class_2338 found = level.findNearestMapStructure(destination, trader.method_24515(), 100, true);
            if (found == null) {
                return null;
            }
            class_1799 map = new class_1799(class_1802.field_8204);
            map.method_57379(class_9334.MAP_ID, level.createMap(found.method_10263(), found.method_10260(), 2));
            map.method_57379(class_9334.MAP_DECORATIONS, class_9292.field_49347.withDecoration("+",
                    new class_9292.class_9293(destinationType, found.method_10263(), found.method_10260(), 180.0F)));
            map.method_57379(class_9334.ITEM_NAME, class_2561.method_43470(displayName));
            return new class_1914(new class_9306(class_1802.EMERALD, emeraldCost), Optional.of(new class_9306(class_1802.COMPASS, 1)),
                    map, maxUses, xp, 0.2F);
        }
    }
}
