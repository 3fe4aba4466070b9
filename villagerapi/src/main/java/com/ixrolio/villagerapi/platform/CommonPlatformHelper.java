/*
 * Answers the loader questions that common code asks: the game directory, the root of every loaded
 * mod, and registration of map items. Registration goes through the PlatformRegistryHelper that the
 * platform entrypoint hands over with setPlatform; the game directory comes from that helper once it
 * is set and from Fabric Loader before, and the mod roots come from Fabric Loader.
 */
package com.ixrolio.villagerapi.platform;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1792;

public final class CommonPlatformHelper {

    private static volatile PlatformRegistryHelper platform;

    private CommonPlatformHelper() {
    }

    /** Called once by the platform entrypoint, before VillagerAPI.init. */
    public static void setPlatform(PlatformRegistryHelper helper) {
        platform = helper;
    }

    public static Path getGameDirectory() {
        PlatformRegistryHelper helper = platform;
        return helper != null ? helper.getGameDirectory() : FabricLoader.getInstance().getGameDir();
    }

    /** mod id → the mod's first root path (a folder or an archive), in the loader's order. */
    public static Map<String, Path> getAllModRootPaths() {
        Map<String, Path> roots = new LinkedHashMap<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            List<Path> paths = mod.getRootPaths();
            if (!paths.isEmpty()) {
                roots.putIfAbsent(mod.getMetadata().getId(), paths.get(0));
            }
        }
        return roots;
    }

    /** Registers a map item in the game's item registry under namespace:name. */
    public static Supplier<class_1792> registerMapItem(String namespace, String name, Supplier<class_1792> item) {
        PlatformRegistryHelper helper = platform;
        if (helper == null) {
            throw new IllegalStateException("No platform set, cannot register map item " + namespace + ":" + name);
        }
        return helper.registerWorkstationItem(namespace, name, item);
    }
}
