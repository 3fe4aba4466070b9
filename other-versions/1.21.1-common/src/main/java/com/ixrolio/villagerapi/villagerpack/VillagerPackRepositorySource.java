/*
 * Turns the villager packs found by VillagerPackResourceManager into vanilla Pack objects for a
 * single pack type and hands them to the vanilla pack repository. loadPacks collects the converted
 * packs in a local list while discovery calls back. It then passes them to the consumer from last
 * to first. The pack type, fixed at construction, picks the discovery method and is the type given
 * to VillagerPackHelper.createPack.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

import org.jetbrains.annotations.NotNull;

/**
 * A RepositorySource that registers villager packs' data/resources as Pack objects.
 * This allows the vanilla pack system to handle them.
 */
public class VillagerPackRepositorySource implements RepositorySource {

    /**
     * Set once in the constructor; it decides which discovery runs and which type each Pack is
     * built as.
     */
    private final PackType packType;

    public VillagerPackRepositorySource(PackType packType) {
        this.packType = packType;
    }

    /**
     * Gets the pack type (DATA or RESOURCE) this repository source is for.
     *
     * @return The pack type
     */
    public PackType getPackType() {
        return this.packType;
    }

    @Override
    public void loadPacks(@NotNull Consumer<Pack> consumer) {
        // Only handle DATA and RESOURCE pack types
        if (this.packType != PackType.SERVER_DATA && this.packType != PackType.CLIENT_RESOURCES) {
            // Any other pack type yields no packs, so the consumer is never called.
            return;
        }

        // Packs are buffered here so they can be emitted in reverse once discovery has finished.
        List<Pack> packs = new ArrayList<>();

        // A failure on one villager pack is logged and skipped, so the remaining packs still load.
        Consumer<VillagerPackLoader.VillagerPack> packConsumer = pack -> {
            try {
                Pack vanillaPack = VillagerPackHelper.createPack(
                        pack.getPath(),
                        pack.getName(),
                        pack.getDisplayName(),
                        this.packType
                );
                // A null from createPack means the pack is left out and only a warning is logged.
                if (vanillaPack != null) {
                    packs.add(vanillaPack);
                } else {
                    VillagerAPI.LOGGER.warn(
                            "Villagerpack '{}' could not be registered as a {} pack, check that it has a valid pack.mcmeta",
                            pack.getName(),
                            this.packType == PackType.SERVER_DATA ? "data" : "resource"
                    );
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.error(
                        "Failed to load {} pack from villagerpack: {}",
                        this.packType == PackType.SERVER_DATA ? "data" : "resource",
                        pack.getName(),
                        e
                );
            }
        };

        // Discover villagerpacks for this pack type
        if (this.packType == PackType.SERVER_DATA) {
            VillagerPackResourceManager.discoverDataPacks(packConsumer);
        } else {
            VillagerPackResourceManager.discoverResourcePacks(packConsumer);
        }

        // Register packs in reverse discovery order
        for (int i = packs.size() - 1; i >= 0; i--) {
            consumer.accept(packs.get(i));
        }
    }
}
