package com.ixrolio.villagerapi.platform;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_4158;
import net.minecraft.class_7923;
import net.minecraft.class_9428;

/**
 * Abstract helper for platform-specific registry operations.
 */
public abstract class PlatformRegistryHelper
{
    /**
     * Register a workstation block for the given mod.
     */
    public abstract Supplier<class_2248> registerWorkstationBlock(String modId, String registryName, Supplier<class_2248> block);

    /**
     * Register a workstation item for the given mod.
     */
    public abstract Supplier<class_1792> registerWorkstationItem(String modId, String registryName, Supplier<class_1792> item);

    /**
     * Register a villager type for the given mod.
     */
    public abstract Supplier<class_3854> registerVillagerType(String modId, String registryName, Supplier<class_3854> type);

    /**
     * Register a map decoration type for the given mod.
     */
    public abstract Supplier<class_9428> registerMapDecorationType(String modId, String registryName, Supplier<class_9428> type);

    /**
     * Register a villager profession for the given mod.
     */
    public abstract Supplier<class_3852> registerProfession(String modId, String registryName, Supplier<class_3852> profession);

    /**
     * Register a POI type for the given mod.
     */
    public abstract Supplier<class_4158> registerPoiType(String modId, String registryName, Supplier<Set<class_2680>> matchingStates);

    /**
     * Returns {@literal true} if the specified mod is loaded.
     */
    public abstract boolean isModLoaded(String modId);

    /**
     * Gets the game directory.
     */
    public abstract Path getGameDirectory();

    // Helper methods that might be useful across implementations

    /**
     * Creates a resource location from a namespace and a path.
     *
     * @param namespace The namespace to use
     * @param name      The name/path to use
     * @return A resource location with the given namespace and name
     */
    protected class_2960 createResourceLocation(String namespace, String name) {
        return class_2960.method_60655(namespace, name);
    }

    /**
     * Checks if a block exists and is valid.
     *
     * @param blockId The block resource location
     * @return True if the block exists and is not air
     */
    protected boolean isValidBlock(class_2960 blockId) {
        class_2248 block = class_7923.field_41175.method_10223(blockId);
        return block != null && !block.equals(class_7923.field_41175.method_10223(class_2960.method_60656("air")));
    }

    /**
     * Checks if an item exists and is valid.
     *
     * @param itemId The item resource location
     * @return True if the item exists and is not air
     */
    protected boolean isValidItem(class_2960 itemId) {
        class_1792 item = class_7923.field_41178.method_10223(itemId);
        return item != null && !item.equals(class_7923.field_41178.method_10223(class_2960.method_60656("air")));
    }

    /**
     * Creates a standard POI type with common settings.
     *
     * @param matchingStates The block states that match this POI
     * @return A configured POI type
     */
    protected class_4158 createPoiType(Set<class_2680> matchingStates) {
        return new class_4158(matchingStates, 1, 1);
    }
}
