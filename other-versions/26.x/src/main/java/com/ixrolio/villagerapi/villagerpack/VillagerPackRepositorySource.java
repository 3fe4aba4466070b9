/*
 * Supplies the game's pack repository with packs built from discovered villagerpacks, either
 * server data or client resources depending on the type fixed at construction. For data it first
 * rebuilds trade ownership, then has the resource manager discover packs, converts each through
 * the helper, and passes the collected ones to the consumer.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.RepositorySource;

import org.jspecify.annotations.NonNull;

/**
 * A {@link RepositorySource} that discovers villagerpacks and converts them into
 * vanilla resource or data packs on the fly.
 */
public class VillagerPackRepositorySource implements RepositorySource {

    private final PackType packType;

    public VillagerPackRepositorySource(PackType packType) {
        this.packType = packType;
    }

    @Override
    public void loadPacks(@NonNull Consumer<Pack> consumer) {
        // Any other pack type yields no packs at all.
        if (packType != PackType.SERVER_DATA && packType != PackType.CLIENT_RESOURCES) {
            return;
        }

        if (packType == PackType.SERVER_DATA) {
            // Ownership is rebuilt on every data-pack scan, before any pack is discovered.
            VillagerPackTradeOwnership.rebuild();
        }

        List<Pack> created = new ArrayList<>();
        // A failure or null result for one villagerpack is logged and skipped, so the remaining
        // packs still load.
        Consumer<VillagerPackLoader.VillagerPack> collector = pack -> {
            try {
                Pack createdPack = VillagerPackHelper.createPack(
                        pack.getPath(), pack.getName(), pack.getDisplayName(), packType);
                if (createdPack != null) {
                    created.add(createdPack);
                } else {
                    VillagerAPI.LOGGER.warn(
                            "Villagerpack '{}' could not be registered as a {} pack, check that it has a valid pack.mcmeta",
                            pack.getName(),
                            packType == PackType.SERVER_DATA ? "data" : "resource");
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("Failed to load {} pack from villagerpack: {}",
                        packType == PackType.SERVER_DATA ? "data" : "resource",
                        pack.getName(), e);
            }
        };

        if (packType == PackType.SERVER_DATA) {
            VillagerPackResourceManager.discoverDataPacks(collector);
        } else {
            VillagerPackResourceManager.discoverResourcePacks(collector);
        }

        // Hand the created packs to the consumer in reverse discovery order.
        for (int i = created.size() - 1; i >= 0; i--) {
            // With discovery order A, B, C the consumer receives C, B, A.
            consumer.accept(created.get(i));
        }
    }
}
