/*
 * Patches the server's loaded registries at startup using the data VillageGenerator prepared. New
 * village structures join the 'villages' structure set, extra houses are appended to existing
 * template pools, and packs overriding village files are logged. The three steps run in order,
 * each in its own try, so a failure in one is logged and the rest still run. Changes are written
 * in place into registry objects through the mixin accessors. Duplicate checks on both additions
 * mean a second run over the same registries adds nothing.
 */
package com.ixrolio.villagerapi.villagerpack.village;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.mixin.SinglePoolElementAccessor;
import com.ixrolio.villagerapi.mixin.StructureSetAccessor;
import com.ixrolio.villagerapi.mixin.StructureTemplatePoolAccessor;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_3781;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_5321;
import net.minecraft.class_5497;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Runtime patching of the villages as a server is starting:
 *
 * <ul>
 *   <li>new village types are added to the 'villages' structure set</li>
 *   <li>extra houses are appended to the existing pools of their village type</li>
 *   <li>packs overriding generated or copied village files are reported</li>
 * </ul>
 */
public final class VillageRuntime {

    private static final class_2960 VILLAGES_STRUCTURE_SET = class_2960.method_60656("villages");
    /**
     * Key of the processor list 'empty', the last fallback in resolveProcessors.
     */
    private static final class_5321<class_5497> EMPTY_PROCESSORS =
            class_5321.method_29179(class_7924.field_41247, class_2960.method_60656("empty"));

    private VillageRuntime() {
    }

    public static void onServerStarting(MinecraftServer server) {
        // One snapshot shared by all three steps.
        VillageGenerator.RuntimeData data = VillageGenerator.getRuntimeData();
        try {
            addToVillagesStructureSet(server, data);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to add villagerpack village types to {}", VILLAGES_STRUCTURE_SET, e);
        }
        try {
            addRuntimeHouses(server, data);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to add villagerpack houses to existing villages", e);
        }
        try {
            reportOverrides(server.method_34864(), data);
        } catch (Exception e) {
            // Only a report, so a failure is logged at debug level.
            VillagerAPI.LOGGER.debug("Could not check generated villages for overrides", e);
        }
    }

    /**
     * Adds the registered village types to the 'villages' structure set with
     * their weight, skipping those that are already part of it.
     */
    private static void addToVillagesStructureSet(MinecraftServer server, VillageGenerator.RuntimeData data) {
        // With nothing to add, the registries aren't touched at all.
        if (data.villageSetEntries().isEmpty()) {
            return;
        }
        class_2378<class_7059> structureSets = server.method_30611().method_30530(class_7924.field_41248);
        class_2378<class_3195> structures = server.method_30611().method_30530(class_7924.field_41246);
        // A null lookup means the set is missing, and all village types are skipped with a single
        // warning.
        class_7059 villages = structureSets.method_63535(VILLAGES_STRUCTURE_SET);
        if (villages == null) {
            VillagerAPI.LOGGER.warn("Structure set {} doesn't exist, villagerpack village types won't generate", VILLAGES_STRUCTURE_SET);
            return;
        }
        // Works on a copy of the set's entries. The set receives a new list only when at least one
        // type was added.
        List<class_7059.class_7060> entries = new ArrayList<>(villages.comp_510());
        int added = 0;
        for (VillageGenerator.RuntimeData.VillageSetEntry entry : data.villageSetEntries()) {
            Optional<class_6880.class_6883<class_3195>> structure = structures
                    .method_46746(class_5321.method_29179(class_7924.field_41246, entry.structure()));
            if (structure.isEmpty()) {
                VillagerAPI.LOGGER.warn("Village type {} isn't registered as a structure, it won't generate. "
                        + "Check the log for errors loading it", entry.structure());
                continue;
            }
            // Matches by structure id, so a type already present, whether listed by a datapack or
            // added earlier, isn't added a second time.
            boolean present = entries.stream().anyMatch(existing ->
                    existing.comp_512().method_40226(entry.structure()));
            if (present) {
                VillagerAPI.LOGGER.debug("Village type {} is already part of {}", entry.structure(), VILLAGES_STRUCTURE_SET);
                continue;
            }
            entries.add(class_7059.method_41146(structure.get(), entry.weight()));
            added++;
        }
        if (added > 0) {
            ((StructureSetAccessor) villages).villagerapi$setStructures(List.copyOf(entries));
            VillagerAPI.LOGGER.info("Added {} villagerpack village type(s) to {}", added, VILLAGES_STRUCTURE_SET);
        }
    }

    /**
     * Appends each extra house to the houses (or zombie houses) pool of its
     * village type, once per weight in the template list.
     */
    private static void addRuntimeHouses(MinecraftServer server, VillageGenerator.RuntimeData data) {
        if (data.runtimeHouses().isEmpty()) {
            return;
        }
        class_2378<class_3785> pools = server.method_30611().method_30530(class_7924.field_41249);
        class_2378<class_5497> processorLists = server.method_30611().method_30530(class_7924.field_41247);
        // Caches the prefix per village type, so each structure file is read once. computeIfAbsent
        // stores no null, so a failing lookup repeats for every house of that type.
        Map<class_2960, String> poolPrefixes = new HashMap<>();
        int added = 0;
        for (VillageGenerator.RuntimeData.RuntimeHouse house : data.runtimeHouses()) {
            String prefix = poolPrefixes.computeIfAbsent(house.villageType(),
                    id -> findPoolPrefix(server.method_34864(), id));
            if (prefix == null) {
                VillagerAPI.LOGGER.warn("Couldn't find the pools of village type {}, house {} was not added",
                        house.villageType(), house.location());
                continue;
            }
            // For example, the prefix 'minecraft:village/plains/' gives
            // 'minecraft:village/plains/houses', or 'minecraft:village/plains/zombie/houses' for a
            // zombie house.
            class_2960 poolId = class_2960.method_60654(prefix + (house.zombie() ? "zombie/houses" : "houses"));
            class_3785 pool = pools.method_63535(poolId);
            if (pool == null) {
                VillagerAPI.LOGGER.warn("Village type {} has no pool {}, house {} was not added",
                        house.villageType(), poolId, house.location());
                continue;
            }
            StructureTemplatePoolAccessor accessor = (StructureTemplatePoolAccessor) pool;
            // Skips the house when a single element in the pool already uses the same template
            // location, so repeated runs don't add copies.
            boolean present = accessor.villagerapi$getRawTemplates().stream().anyMatch(
                    pair -> pair.getFirst() instanceof class_3781 single
                            && house.location().equals(templateLocation(single)));
            if (present) {
                continue;
            }
            class_6880<class_5497> processors = resolveProcessors(house, accessor, processorLists);
            // legacy chooses between the two element factories. Either one gives a function that
            // is applied to the projection to produce the element.
            class_3784 element = (house.legacy()
                    ? class_3784.method_30426(house.location().toString(), processors)
                    : class_3784.method_30435(house.location().toString(), processors))
                    .apply(class_3785.class_3786.field_16687); // rigid
            // Both lists are updated. The raw list gets one (element, weight) pair, and the
            // expanded list gets the element once per weight, so weight 3 gives one pair and three
            // copies, and weight 0 gives a pair but no copies.
            List<Pair<class_3784, Integer>> raw = new ArrayList<>(accessor.villagerapi$getRawTemplates());
            raw.add(Pair.of(element, house.weight()));
            accessor.villagerapi$setRawTemplates(raw);
            for (int i = 0; i < house.weight(); i++) {
                accessor.villagerapi$getTemplates().add(element);
            }
            added++;
        }
        if (added > 0) {
            VillagerAPI.LOGGER.info("Added {} villagerpack house(s) to existing village pools", added);
        }
    }

    /**
     * The processor list the house named, else the one of the pool's first
     * single element, else the empty list.
     */
    private static class_6880<class_5497> resolveProcessors(VillageGenerator.RuntimeData.RuntimeHouse house,
                                                            StructureTemplatePoolAccessor pool,
                                                            class_2378<class_5497> processorLists) {
        // A named processor list is tried first. If that name isn't registered, the code warns and
        // falls back to the pool's default.
        if (house.processors() != null) {
            class_5321<class_5497> key = class_5321.method_29179(class_7924.field_41247,
                    class_2960.method_60654(house.processors()));
            Optional<class_6880.class_6883<class_5497>> holder = processorLists.method_46746(key);
            if (holder.isPresent()) {
                return holder.get();
            }
            VillagerAPI.LOGGER.warn("Processor list {} for house {} doesn't exist, using the pool's default",
                    house.processors(), house.location());
        }
        // Uses the processors of the first single element in the pool. Other element kinds are
        // passed over.
        for (Pair<class_3784, Integer> pair : pool.villagerapi$getRawTemplates()) {
            if (pair.getFirst() instanceof class_3781 single) {
                return ((SinglePoolElementAccessor) single).villagerapi$getProcessors();
            }
        }
        return processorLists.method_46747(EMPTY_PROCESSORS);
    }

    private static class_2960 templateLocation(class_3781 element) {
        // The template is held in an Either, and only the left side holds a location. Otherwise
        // the result is null, which never equals a house location.
        return ((SinglePoolElementAccessor) element).villagerapi$getTemplate().left().orElse(null);
    }

    /** E.g. 'minecraft:village/plains/' from the village's start pool. */
    private static String findPoolPrefix(class_3300 resourceManager, class_2960 structureId) {
        // For example, the structure 'minecraft:village_plains' is read from
        // 'minecraft:worldgen/structure/village_plains.json'.
        class_2960 file = class_2960.method_60655(structureId.method_12836(),
                "worldgen/structure/" + structureId.method_12832() + ".json");
        Optional<class_3298> resource = resourceManager.method_14486(file);
        if (resource.isEmpty()) {
            return null;
        }
        try (InputStreamReader reader = new InputStreamReader(resource.get().method_14482(), StandardCharsets.UTF_8)) {
            JsonElement json = JsonParser.parseReader(reader);
            if (!json.isJsonObject() || !json.getAsJsonObject().has("start_pool")) {
                return null;
            }
            class_2960 startPool = class_2960.method_60654(json.getAsJsonObject().get("start_pool").getAsString());
            // For example, the start pool 'minecraft:village/plains/town_centers' gives
            // 'minecraft:village/plains/'. A path with no slash, or only a leading one, gives
            // null.
            int lastSlash = startPool.method_12832().lastIndexOf('/');
            return lastSlash <= 0 ? null
                    : startPool.method_12836() + ":" + startPool.method_12832().substring(0, lastSlash + 1);
        } catch (Exception e) {
            VillagerAPI.LOGGER.warn("Failed to read structure {}", file, e);
            return null;
        }
    }

    /**
     * Warns when another pack overrides generated village files, or changes the
     * vanilla files a village type was copied from: those changes are not part
     * of the village type.
     */
    private static void reportOverrides(class_3300 resourceManager, VillageGenerator.RuntimeData data) {
        // Case 1: another pack overrides a file of the generated resources
        Map<String, Map<String, List<class_2960>>> overriddenGenerated = new TreeMap<>();
        // For every generated file, the pack now serving it is compared with the pack it was
        // generated into. A mismatch is recorded under the generated pack and then the overriding
        // pack, and the TreeMaps keep the log order sorted.
        data.generatedResources().forEach((file, generatedPack) -> resourceManager.method_14486(file)
                .ifPresent(resource -> {
                    String packId = resource.method_14480();
                    if (!generatedPack.equals(packId)) {
                        overriddenGenerated.computeIfAbsent(generatedPack, k -> new TreeMap<>())
                                .computeIfAbsent(packId, k -> new ArrayList<>())
                                .add(file);
                    }
                }));
        // Logs one warning per pair of generated and overriding pack, with the count and the first
        // recorded file as an example. A list always holds at least one id, because it is only
        // created when a file is added.
        overriddenGenerated.forEach((generatedPack, overriders) -> overriders.forEach((packId, ids) -> {
            VillagerAPI.LOGGER.warn("Pack '{}' overrides {} village file(s) generated in '{}', "
                            + "its versions are used instead (for example {})",
                    packId, ids.size(), generatedPack, ids.get(0));
        }));

        // Case 2: a pack other than vanilla changes a vanilla file a village type was copied from
        Map<class_2960, Map<String, Integer>> overriddenSources = new TreeMap<>();
        data.vanillaSources().forEach((file, villageType) -> resourceManager.method_14486(file)
                .ifPresent(resource -> {
                    String packId = resource.method_14480();
                    // Any serving pack other than 'vanilla' counts. The counts are summed per
                    // village type and per pack.
                    if (!"vanilla".equals(packId)) {
                        overriddenSources.computeIfAbsent(villageType, k -> new TreeMap<>())
                                .merge(packId, 1, Integer::sum);
                    }
                }));
        // Logs one warning per village type and per pack that changes its source files.
        overriddenSources.forEach((villageType, packs) -> packs.forEach((packId, count) -> {
            VillagerAPI.LOGGER.warn("Village type {} was copied from vanilla files, but pack '{}' changes {} of "
                            + "those files. Those changes are not part of {}",
                    villageType, packId, count, villageType);
        }));
    }
}
