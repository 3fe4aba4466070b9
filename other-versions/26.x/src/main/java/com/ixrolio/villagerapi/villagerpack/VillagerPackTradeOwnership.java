package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Determines which villagerpack is authoritative for each villager profession's trades when several villagerpacks
 * ship data for the same profession. The first discovered pack that provides a profession wins.
 */
public final class VillagerPackTradeOwnership {
    private static Map<String, String> owners;

    private VillagerPackTradeOwnership() {}

    /**
     * Rebuilds ownership from the currently discovered villagerpacks. Winners are recorded by pack name rather than
     * pack instance.
     */
    public static synchronized void rebuild() {
        Map<String, String> result = new HashMap<>();

        VillagerPackLoader loader = new VillagerPackLoader(CommonPlatformHelper.getGameDirectory());
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();

        try {
            // Packs come in priority order, so the winning pack for each profession is recorded first and never overridden.
            for (VillagerPackLoader.VillagerPack pack : packs) {
                if (!canProvideServerData(pack)) {
                    continue;
                }

                // A pack whose trade files can't be read is skipped alone, so later packs still
                // claim their professions.
                Set<String> professions;
                try {
                    professions = collectProfessions(pack);
                } catch (Exception e) {
                    VillagerAPI.LOGGER.error("Failed to read the trade professions of villagerpack '{}'", pack.getName(), e);
                    continue;
                }
                for (String professionId : professions) {
                    // putIfAbsent keeps the first pack's name, so a later pack never replaces an
                    // earlier owner; the log only fires when a different pack also provides the
                    // profession, not when one pack lists it twice.
                    String existing = result.putIfAbsent(professionId, pack.getName());
                    if (existing != null && !existing.equals(pack.getName())) {
                        VillagerAPI.LOGGER.info("Trades for '{}' from villagerpack '{}' are overridden by higher priority villagerpack '{}'",
                            professionId, pack.getName(), existing);
                    }
                }
            }
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to resolve villagerpack trade ownership", e);
        } finally {
            // Every discovered pack is closed, including ones skipped by canProvideServerData or
            // never reached because of an exception.
            for (VillagerPackLoader.VillagerPack pack : packs) {
                pack.close();
            }
        }

        // Assigned even after a failure, so the map is not rebuilt on the next query.
        owners = result;
        VillagerAPI.LOGGER.info("Resolved trade ownership for {} profession(s) across villagerpacks", result.size());
    }

    /**
     * Returns whether the villagerpack named {@code packKey} is the winner for {@code professionId}'s trades. A
     * profession owned by no pack yields true because there is no conflict.
     */
    public static synchronized boolean isOwner(String packKey, String professionId) {
        // Ownership is built lazily on the first query; the method is synchronized so two callers
        // cannot both rebuild at once.
        if (owners == null) {
            rebuild();
        }

        String owner = owners.get(professionId);
        // A profession missing from the map means no pack claims it, so any pack key is accepted.
        return owner == null || owner.equals(packKey);
    }

    /** Returns a copy of the current profession owner map, for diagnostics. */
    public static synchronized Map<String, String> getOwners() {
        if (owners == null) {
            rebuild();
        }
        // A copy is returned so diagnostics cannot alter the ownership map.
        return new HashMap<>(owners);
    }

    /** Whether this pack can actually provide trade data on a server: needs configuration, metadata and resources. */
    private static boolean canProvideServerData(VillagerPackLoader.VillagerPack pack) {
        return pack.hasConfig() && pack.getPackMeta() != null && pack.hasServerContent();
    }

    /**
     * Collects every profession this pack provides trades for: regular trade files that define levels, and biome
     * trade files with at least one biome override that defines levels.
     */
    private static Set<String> collectProfessions(VillagerPackLoader.VillagerPack pack) {
        // Insertion order keeps professions in file order; duplicates across files collapse to one
        // entry.
        Set<String> professions = new LinkedHashSet<>();
        String packNamespace = pack.getNamespace();
        Path root = pack.getRootPath();

        VillagerPackCodecs.forEachJson(root.resolve("villagers/trades"), "trade", json -> {
            // A trade file whose levels is missing or not an object does not claim the profession.
            if (json.has("profession") && json.has("levels") && json.get("levels").isJsonObject()) {
                professions.add(VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(), packNamespace));
            }
        });

        VillagerPackCodecs.forEachJson(root.resolve("villagers/biome_trades"), "biome trade", json -> {
            if (json.has("profession") && json.has("biome_overrides") && json.get("biome_overrides").isJsonObject()) {
                JsonObject overrides = json.getAsJsonObject("biome_overrides");
                for (String key : overrides.keySet()) {
                    JsonElement biomeData = overrides.get(key);
                    // One override with levels is enough to claim the profession, so the loop
                    // stops at the first match.
                    if (biomeData.isJsonObject() && biomeData.getAsJsonObject().has("levels")) {
                        professions.add(VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(), packNamespace));
                        break;
                    }
                }
            }
        });

        return professions;
    }

    static boolean hasVillagersDirectory(Path root) {
        return Files.exists(root.resolve("villagers"));
    }
}
