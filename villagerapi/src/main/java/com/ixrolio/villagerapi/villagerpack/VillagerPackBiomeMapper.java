/*
 * Builds the table that BiomeMappingCache serves from the biome mapping JSON files of every
 * discovered villagerpack. Each file is read into a per-pack PackMappings, with villager types and
 * biomes or biome tags checked against the server's registries, and bad entries are skipped with a
 * warning. Packs are then combined biome by biome in discovery order, and entries for the same
 * type add their weights. The first pack that marks a biome as replacing ends the merge for that
 * biome and keeps the original type out of the draw. The merged result replaces the cache in one
 * call.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public class VillagerPackBiomeMapper {

    public static void registerBiomeMappings(MinecraftServer server) {
        class_2378<class_1959> biomes = server.method_30611().method_30530(class_7924.field_41236);
        class_2378<class_3854> villagerTypes = server.method_30611().method_30530(class_7924.field_41235);

        VillagerPackLoader loader = new VillagerPackLoader(CommonPlatformHelper.getGameDirectory());
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();
        List<PackMappings> packMappings = new ArrayList<>();

        // Every discovered pack is closed once reading ends, even when a file read throws part
        // way.
        try {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                PackMappings mappings = new PackMappings(pack.getName());
                VillagerPackCodecs.forEachJson(
                    pack.getRootPath().resolve("villagers/biome_mappings"),
                    "biome mapping",
                    json -> readMappings(json, pack, mappings, biomes, villagerTypes));

                // Packs whose files gave no usable entry are left out of the merge.
                if (!mappings.entries.isEmpty()) {
                    packMappings.add(mappings);
                }
            }
        } finally {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                pack.close();
            }
        }

        // Insertion order keeps biomes in first-seen pack order and drops duplicates across packs.
        Set<class_5321<class_1959>> allBiomes = new LinkedHashSet<>();
        for (PackMappings mappings : packMappings) {
            allBiomes.addAll(mappings.entries.keySet());
        }

        Map<class_5321<class_1959>, BiomeMappingCache.Candidates> result = new HashMap<>();
        for (class_5321<class_1959> biome : allBiomes) {
            List<BiomeMappingCache.WeightedType> types = new ArrayList<>();
            boolean replaced = false;
            // Example: pack A maps a biome to type x with weight 2, and pack B maps it to x with
            // weight 1 and y with weight 3, with replace set; a later pack C also maps it. The
            // merge gives x 3 and y 3 with includeOriginal false, and C is never read for that
            // biome.
            for (PackMappings mappings : packMappings) {
                List<BiomeMappingCache.WeightedType> entries = mappings.entries.get(biome);
                if (entries == null) {
                    continue;
                }
                for (BiomeMappingCache.WeightedType entry : entries) {
                    mergeInto(types, entry);
                }
                // The replace check runs after this pack's own entries are merged, so the
                // replacing pack still contributes.
                if (mappings.replacing.contains(biome)) {
                    replaced = true;
                    break;
                }
            }
            if (!types.isEmpty()) {
                result.put(biome, new BiomeMappingCache.Candidates(List.copyOf(types), !replaced));
            }
        }

        BiomeMappingCache.set(result);
        VillagerAPI.LOGGER.info("Registered villager type mappings for {} biome(s) from villagerpacks", result.size());
    }

    /**
     * Adds the weight into an existing entry for the same type, keeping its first position; a new
     * type is appended at the end.
     */
    private static void mergeInto(List<BiomeMappingCache.WeightedType> types, BiomeMappingCache.WeightedType entry) {
        for (int i = 0; i < types.size(); i++) {
            if (types.get(i).type().equals(entry.type())) {
                types.set(i, new BiomeMappingCache.WeightedType(entry.type(), types.get(i).weight() + entry.weight()));
                return;
            }
        }
        types.add(entry);
    }

    private static void readMappings(
        JsonObject json,
        VillagerPackLoader.VillagerPack pack,
        PackMappings mappings,
        class_2378<class_1959> biomes,
        class_2378<class_3854> villagerTypes
    ) {
        if (!json.has("biomes")) {
            VillagerAPI.LOGGER.warn("Biome mapping file in villagerpack '{}' has no 'biomes' field", pack.getName());
            return;
        }

        JsonElement biomesElement = json.get("biomes");
        if (biomesElement.isJsonObject()) {
            // Legacy format: "biomes": { "<biome or #tag>": "<villager type>" }, one type each.
            JsonObject legacy = biomesElement.getAsJsonObject();
            for (String biome : legacy.keySet()) {
                if (legacy.get(biome).isJsonPrimitive()) {
                    // Legacy entries always use weight 1 and are always replacing, unlike list
                    // entries, whose replace defaults to false; values that are not JSON
                    // primitives are skipped without a warning.
                    addEntry(mappings, pack, biome, legacy.get(biome).getAsString(), 1, true, biomes, villagerTypes);
                }
            }
            return;
        }

        if (!biomesElement.isJsonArray()) {
            VillagerAPI.LOGGER.warn("'biomes' in a biome mapping file of villagerpack '{}' must be a list", pack.getName());
            return;
        }

        // List elements that are not objects are skipped without a warning.
        for (JsonElement element : biomesElement.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            String biome = entry.has("biome") ? entry.get("biome").getAsString() : null;
            // "villager_type" wins over "type" when both are present.
            String type = entry.has("villager_type") ? entry.get("villager_type").getAsString()
                : entry.has("type") ? entry.get("type").getAsString() : null;
            if (biome == null || type == null) {
                VillagerAPI.LOGGER.warn("A biome mapping in villagerpack '{}' needs 'biome' and 'villager_type', skipping it",
                    pack.getName());
                continue;
            }

            // A missing or non-primitive weight counts as 1, and a missing or non-primitive
            // replace counts as false.
            int weight = entry.has("weight") && entry.get("weight").isJsonPrimitive() ? entry.get("weight").getAsInt() : 1;
            boolean replace = entry.has("replace") && entry.get("replace").isJsonPrimitive() && entry.get("replace").getAsBoolean();
            if (weight < 1) {
                VillagerAPI.LOGGER.warn("Biome mapping '{}' -> '{}' in villagerpack '{}' has a weight below 1, skipping it",
                    biome, type, pack.getName());
                continue;
            }

            addEntry(mappings, pack, biome, type, weight, replace, biomes, villagerTypes);
        }
    }

    private static void addEntry(
        PackMappings mappings,
        VillagerPackLoader.VillagerPack pack,
        String biome,
        String type,
        int weight,
        boolean replace,
        class_2378<class_1959> biomes,
        class_2378<class_3854> villagerTypes
    ) {
        String typeValue = type.trim();
        // A type without a colon gets the pack's namespace, so "fisher" in a pack whose
        // getNamespace gives "mypack" becomes "mypack:fisher"; biome strings get no such prefix.
        class_2960 typeId = class_2960.method_60654(typeValue.contains(":") ? typeValue : pack.getNamespace() + ":" + typeValue);
        class_5321<class_3854> typeKey = class_5321.method_29179(class_7924.field_41235, typeId);

        // The type must already exist in the villager type registry; otherwise the whole entry is
        // dropped before any biome is resolved.
        if (villagerTypes.method_46746(typeKey).isEmpty()) {
            VillagerAPI.LOGGER.warn("Villager type {} used in a biome mapping of villagerpack '{}' doesn't exist, skipping it",
                typeId, pack.getName());
            return;
        }

        List<class_5321<class_1959>> resolved = resolveBiomes(biome.trim(), biomes);
        if (resolved.isEmpty()) {
            VillagerAPI.LOGGER.warn("Biome or biome tag '{}' in villagerpack '{}' doesn't match any biome", biome, pack.getName());
            return;
        }

        // One entry can fan out to every biome of a tag, each with the same type and weight;
        // repeats within one pack stay as separate list items until mergeInto sums them.
        for (class_5321<class_1959> biomeKey : resolved) {
            mappings.entries.computeIfAbsent(biomeKey, k -> new ArrayList<>())
                .add(new BiomeMappingCache.WeightedType(typeKey, weight));
            if (replace) {
                mappings.replacing.add(biomeKey);
            }
        }
    }

    private static List<class_5321<class_1959>> resolveBiomes(String value, class_2378<class_1959> biomes) {
        List<class_5321<class_1959>> result = new ArrayList<>();
        if (value.startsWith("#")) {
            // A leading "#" names a biome tag; its members are collected in the tag's order,
            // holders without a key are skipped, and an unknown tag gives an empty list.
            class_6862<class_1959> tag = class_6862.method_40092(class_7924.field_41236, class_2960.method_60654(value.substring(1)));
            biomes.method_46733(tag).ifPresent(set -> {
                for (class_6880<class_1959> holder : set) {
                    holder.method_40230().ifPresent(result::add);
                }
            });
        } else {
            class_5321<class_1959> key = class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(value));
            // A plain id counts only when the biome registry holds it.
            if (biomes.method_46746(key).isPresent()) {
                result.add(key);
            }
        }
        return result;
    }

    private static final class PackMappings {
        private final String packKey;
        /**
         * Per biome, this pack's entries in the order they were read; replacing holds the biomes
         * this pack marked with replace.
         */
        private final Map<class_5321<class_1959>, List<BiomeMappingCache.WeightedType>> entries = new LinkedHashMap<>();
        private final Set<class_5321<class_1959>> replacing = new HashSet<>();

        private PackMappings(String packKey) {
            this.packKey = packKey;
        }
    }
}
