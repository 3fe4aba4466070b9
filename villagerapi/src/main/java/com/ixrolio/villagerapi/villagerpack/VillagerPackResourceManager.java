/*
 * Hands the discovered villagerpacks that carry game content to a pack repository source: those
 * whose root holds a data folder for data packs, and those holding an assets folder for resource
 * packs, in the loader's order. The packs are closed once the consumer has seen them all, so the
 * consumer must read them through their own path, not keep their root.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.platform.CommonPlatformHelper;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Consumer;

public final class VillagerPackResourceManager {

    private VillagerPackResourceManager() {
    }

    public static void discoverDataPacks(Consumer<VillagerPackLoader.VillagerPack> consumer) {
        discover("data", consumer);
    }

    public static void discoverResourcePacks(Consumer<VillagerPackLoader.VillagerPack> consumer) {
        discover("assets", consumer);
    }

    private static void discover(String folder, Consumer<VillagerPackLoader.VillagerPack> consumer) {
        List<VillagerPackLoader.VillagerPack> packs =
                new VillagerPackLoader(CommonPlatformHelper.getGameDirectory()).getDiscoveredPacks();
        try {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                if (Files.isDirectory(pack.getRootPath().resolve(folder))) {
                    consumer.accept(pack);
                }
            }
        } finally {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                pack.close();
            }
        }
    }
}
