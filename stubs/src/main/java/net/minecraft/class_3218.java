/*
 * Stand-in for Minecraft's server level, written for this project's build; not the game's code. A level holds
 * the server's registries, its enabled feature flags, a random source, one biome per block column
 * (a default one unless set), the structures placed in it (searched for exploration maps) and the
 * maps made in it.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_3218 implements class_5425 {
    private final class_5455 registryAccess;
    private final long seed;
    private final class_5819 random;
    private class_7699 enabledFeatures = class_7701.DEFAULT_FLAGS;
    private class_6880<class_1959> defaultBiome;
    private final Map<Long, class_6880<class_1959>> biomes = new HashMap<>();
    private final List<PlacedStructure> structures = new ArrayList<>();
    private final Set<class_2338> mappedStructures = new HashSet<>();
    private final List<MapData> maps = new ArrayList<>();

    public class_3218(class_5455 registryAccess, class_6880<class_1959> defaultBiome, long seed) {
        this.registryAccess = registryAccess;
        this.defaultBiome = defaultBiome;
        this.seed = seed;
        this.random = new class_5819(seed);
    }

    /** registryAccess() */
    @Override
    public class_5455 method_30349() {
        return registryAccess;
    }

    /** enabledFeatures() */
    public class_7699 method_45162() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(class_7699 features) {
        this.enabledFeatures = features;
    }

    public long getSeed() {
        return seed;
    }

    public class_5819 getRandom() {
        return random;
    }

    /** getBiome(pos) */
    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return biomes.getOrDefault(column(pos.method_10263(), pos.method_10260()), defaultBiome);
    }

    public void setDefaultBiome(class_6880<class_1959> biome) {
        this.defaultBiome = biome;
    }

    public void setBiome(int x, int z, class_6880<class_1959> biome) {
        biomes.put(column(x, z), biome);
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    /** Records a structure as placed at a position. */
    public void placeStructure(class_6880<class_3195> structure, class_2338 pos) {
        structures.add(new PlacedStructure(structure, pos));
    }

    public List<PlacedStructure> getStructures() {
        return List.copyOf(structures);
    }

    /**
     * The nearest placed structure of the tag within the radius (in chunks) of a position, or null.
     * With skipKnown, structures that an earlier map already points to are passed over.
     */
    public class_2338 findNearestMapStructure(class_6862<class_3195> tag, class_2338 from, int radius, boolean skipKnown) {
        PlacedStructure nearest = null;
        for (PlacedStructure placed : structures) {
            class_2338 pos = placed.pos();
            boolean inRange = Math.abs((pos.method_10263() >> 4) - (from.method_10263() >> 4)) <= radius
                    && Math.abs((pos.method_10260() >> 4) - (from.method_10260() >> 4)) <= radius;
            if (!placed.structure().method_40220(tag) || !inRange || (skipKnown && mappedStructures.contains(pos))) {
                continue;
            }
            if (nearest == null || pos.distSqr(from) < nearest.pos().distSqr(from)) {
                nearest = placed;
            }
        }
        if (nearest == null) {
            return null;
        }
        mappedStructures.add(nearest.pos());
        return nearest.pos();
    }

    /** Makes a new map centred near the position at the zoom and gives its id. */
    public synchronized int createMap(int x, int z, int zoom) {
        maps.add(new MapData(x, z, zoom));
        return maps.size() - 1;
    }

    public MapData getMap(int id) {
        return id >= 0 && id < maps.size() ? maps.get(id) : null;
    }

    public record PlacedStructure(class_6880<class_3195> structure, class_2338 pos) {
    }

    public record MapData(int centerX, int centerZ, int zoom) {
    }
}
