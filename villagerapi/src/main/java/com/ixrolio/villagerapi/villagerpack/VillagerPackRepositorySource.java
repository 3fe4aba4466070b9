/*
 * Supplies villagerpack packs to the pack repository for the one pack type given at construction,
 * and handles only the data and resource types. For data packs it first rebuilds the generated
 * villages. It then discovers villagerpacks and turns each into a class_3288 through
 * VillagerPackHelper. The consumer receives the generated village packs before the discovered
 * ones. Failures in generation, in one pack or in one generated pack are logged and skipped, so
 * the rest still load.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.villagerpack.village.VillageGenerator;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.class_2561;
import net.minecraft.class_3259;
import net.minecraft.class_3264;
import net.minecraft.class_3285;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

import org.jetbrains.annotations.NotNull;

/**
 * Pack repository source that discovers villagerpacks
 * and wraps them as data/resource packs.
 */
public class VillagerPackRepositorySource implements class_3285 {

    private final class_3264 packType;

    public VillagerPackRepositorySource(class_3264 packType) {
        this.packType = packType;
    }

    public class_3264 getPackType() {
        return packType;
    }

    @Override
    public void method_14453(@NotNull Consumer<class_3288> consumer) {
        if (packType != class_3264.field_14190 && packType != class_3264.field_14188) {
            return; // Only handle data and resource packs
        }

        // This stays empty for resource packs or when the rebuild throws, so then only discovered
        // packs are offered.
        Map<String, Path> generatedVillages = Map.of();
        if (packType == class_3264.field_14190) {
            try {
                // Village generation runs on every data pack scan, before discovery.
                generatedVillages = VillageGenerator.rebuild();
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("Failed to generate villagerpack villages", e);
            }
        }

        // Packs are buffered here instead of being passed straight on, so their order can be
        // reversed below.
        List<class_3288> created = new ArrayList<>();
        Consumer<VillagerPackLoader.VillagerPack> collector = (VillagerPackLoader.VillagerPack pack) -> {
            // Each pack gets its own try, so one failing pack is logged and the others still
            // register.
            try {
                class_3288 repositoryPack = VillagerPackHelper.createPack(
                    pack.getPath(),
                    pack.getName(),
                    pack.getDisplayName(),
                    packType
                );

                // A null from createPack means the pack was not registered; the warning points at
                // its pack.mcmeta.
                if (repositoryPack != null) {
                    created.add(repositoryPack);
                } else {
                    VillagerAPI.LOGGER.warn(
                        "Villagerpack '{}' could not be registered as a {} pack, check that it has a valid pack.mcmeta",
                        pack.getName(),
                        packType == class_3264.field_14190 ? "data" : "resource");
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("Failed to load {} pack from villagerpack: {}",
                    packType == class_3264.field_14190 ? "data" : "resource", pack.getName(), e);
            }
        };

        if (packType == class_3264.field_14190) {
            VillagerPackResourceManager.discoverDataPacks(collector);
        } else {
            VillagerPackResourceManager.discoverResourcePacks(collector);
        }

        // Generated packs reach the consumer before any discovered pack, in the map's iteration
        // order.
        generatedVillages.forEach((packKey, directory) -> {
            class_3288 generatedPack = createGeneratedVillagesPack(packKey, directory);
            if (generatedPack != null) {
                consumer.accept(generatedPack);
            }
        });

        // Register the discovered packs in reverse order.
        for (int i = created.size() - 1; i >= 0; i--) {
            consumer.accept(created.get(i));
        }
    }

    /**
     * Builds a data pack over the generated directory, with its id from
     * VillageGenerator.generatedPackId and a title naming the villagerpack; any failure, thrown or
     * a null result, gives null so the caller skips it.
     */
    private static class_3288 createGeneratedVillagesPack(String packKey, Path directory) {
        try {
            class_9224 location = new class_9224(
                VillageGenerator.generatedPackId(packKey),
                class_2561.method_43470("Villager Pack: " + packKey + " (generated villages)"),
                class_5352.field_25347,
                Optional.empty()
            );
            class_3288 pack = class_3288.method_45275(
                location,
                new class_3259.class_8619(directory),
                class_3264.field_14190,
                new class_9225(true, class_3288.class_3289.field_14281, false)
            );
            if (pack == null) {
                VillagerAPI.LOGGER.error("Generated villages pack for villagerpack '{}' at {} could not be created", packKey, directory);
            }
            return pack;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to register generated villages pack for villagerpack '{}'", packKey, e);
            return null;
        }
    }
}
