/*
 * Rebuilds generated data packs from the village_types and village_structures folders of every
 * discovered villagerpack. rebuild reads all definitions first, then for each village type walks
 * the copied structure's template pools breadth-first through a Rewriter, which moves every
 * resource under the source start pool's folder to a new folder, and adds the declared houses to
 * the copied houses pools. Additions aimed at villages that aren't generated here become
 * RuntimeHouse records or rs_pool_additions files instead. All output is staged in memory in
 * GeneratedFiles and the RuntimeData snapshot is published. Only then is the output directory
 * wiped and rewritten, with one folder per villagerpack key.
 */
package com.ixrolio.villagerapi.villagerpack.village;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.ixrolio.villagerapi.villagerpack.VillagerPackLoader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.class_2487;
import net.minecraft.class_2960;

/**
 * Generates data packs with village structures, template pools, biome tags and house additions from the
 * {@code village_types} and {@code village_structures} folders of the discovered villagerpacks.
 *
 * <p>Each village type copies an existing jigsaw structure together with its template pools and
 * templates into a generated pack per villagerpack (named {@code villagerpack:<pack>/generated}).
 */
public final class VillageGenerator {

    /**
     * Root of all written packs, resolved against the game directory; rebuild deletes it
     * completely before writing, so nothing else should be kept there.
     */
    private static final String OUTPUT_DIRECTORY = ".villagerapi/generated";
    /**
     * Only ever deleted by rebuild, never written to.
     */
    private static final String LEGACY_OUTPUT_DIRECTORY = ".villagerapi/generated_villages";
    /**
     * Shared pretty-printing Gson used by json() for every written file, so generated files come
     * out indented.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Upper bound for a house's pool weight. */
    private static final int MAX_POOL_WEIGHT = 150;

    /** Namespace of village types whose houses are added through the Repurposed Structures compat. */
    private static final String REPURPOSED_STRUCTURES = "repurposed_structures";

    /**
     * Snapshot of the last rebuild, replaced as a whole at the end of rebuild. It is volatile, so
     * getRuntimeData callers on other threads see either the previous snapshot or the complete new
     * one, never a partly built one. It stays EMPTY until the first rebuild.
     */
    private static volatile RuntimeData runtimeData = RuntimeData.EMPTY;

    /**
     * Static utility, never instantiated.
     */
    private VillageGenerator() {
    }

    /**
     * What the last rebuild produced for use at runtime.
     *
     * @param villageSetEntries  generated village types with their weights
     * @param runtimeHouses      houses to inject into village pools that aren't generated here
     * @param generatedResources generated resources, mapped to their generated pack id
     * @param vanillaSources     resources read from vanilla, mapped to the village type they were copied for
     */
    public record RuntimeData(List<VillageSetEntry> villageSetEntries,
                              List<RuntimeHouse> runtimeHouses,
                              Map<class_2960, String> generatedResources,
                              Map<class_2960, class_2960> vanillaSources) {

        /**
         * Value of runtimeData before any rebuild has run; all four collections are empty and
         * immutable.
         */
        static final RuntimeData EMPTY = new RuntimeData(List.of(), List.of(), Map.of(), Map.of());

        /**
         * A generated village type and its weight, already clamped to at least 1; added only when
         * generateVillageType succeeded.
         */
        public record VillageSetEntry(class_2960 structure, int weight) {
        }

        /**
         * A house for a village that isn't generated here. zombie selects the zombie houses pool;
         * location is either the staged file's resource id or the location given in the add-on;
         * processors is null when the add-on sets none.
         */
        public record RuntimeHouse(class_2960 villageType,
                                   boolean zombie,
                                   class_2960 location,
                                   int weight,
                                   String processors,
                                   boolean legacy) {
        }

        /**
         * Mutable collector filled during one rebuild; helpers add to its fields directly, and
         * build() freezes them.
         */
        static final class Builder {
            final List<VillageSetEntry> villageSetEntries = new ArrayList<>();
            final List<RuntimeHouse> runtimeHouses = new ArrayList<>();
            /**
             * Insertion ordered; a later put for the same resource replaces the pack id, so the
             * last pack that wrote a resource wins.
             */
            final Map<class_2960, String> generatedResources = new LinkedHashMap<>();
            /**
             * Filled through putIfAbsent in trackSource, so each vanilla resource stays mapped to
             * the first village type that read it.
             */
            final Map<class_2960, class_2960> vanillaSources = new LinkedHashMap<>();

            RuntimeData build() {
                // Copies into immutable collections, so the published snapshot can't change if the
                // builder is modified afterwards.
                return new RuntimeData(List.copyOf(villageSetEntries), List.copyOf(runtimeHouses),
                        Map.copyOf(generatedResources), Map.copyOf(vanillaSources));
            }
        }
    }

    public static RuntimeData getRuntimeData() {
        return runtimeData;
    }

    public static String generatedPackId(String packKey) {
        // Example: pack key foo gives villagerpack:foo/generated; GeneratedFiles.put records this
        // id for every generated resource of that pack.
        return "villagerpack:" + packKey + "/generated";
    }

    /**
     * Runs the whole generation under the class lock, so two rebuilds can't interleave their
     * staging or directory deletion. Returns the written pack folders keyed by villagerpack key; a
     * pack is missing from the map if it staged nothing or wasn't reached before a write failure.
     */
    public static synchronized Map<String, Path> rebuild() {
        Path gameDirectory = CommonPlatformHelper.getGameDirectory();
        Path output = gameDirectory.resolve(OUTPUT_DIRECTORY);

        // Everything is staged in memory first; nothing touches the disk until all packs have been
        // read and closed.
        GeneratedFiles files = new GeneratedFiles();
        RuntimeData.Builder runtime = new RuntimeData.Builder();

        // Packs are discovered afresh on every rebuild and closed in the finally block below.
        VillagerPackLoader loader = new VillagerPackLoader(gameDirectory);
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();

        // The reader is a try-with-resources resource, so it is closed before the finally block
        // closes the packs it reads from.
        try (VillageSourceReader reader = new VillageSourceReader(packs)) {
            // Types are collected first so that additions can be split into those merged into a
            // generated type and those handled at runtime or through the repurposed_structures
            // output.
            Map<class_2960, VillageTypeDef> types = collectVillageTypes(packs);
            List<StructureAdditionDef> additions = collectStructureAdditions(packs);
            // Several additions may target the same type; they are grouped in file order and all
            // handed to that type's generation.
            Map<class_2960, List<StructureAdditionDef>> additionsByTarget = new HashMap<>();
            for (StructureAdditionDef addition : additions) {
                additionsByTarget.computeIfAbsent(addition.target(), key -> new ArrayList<>()).add(addition);
            }

            Map<String, List<class_2960>> villagesByPack = new LinkedHashMap<>();
            // Each type is generated in isolation: an exception is logged and only ends that type,
            // files it had already staged stay staged, and the type never enters the village tag
            // below.
            for (VillageTypeDef def : types.values()) {
                try {
                    if (generateVillageType(def, additionsByTarget.getOrDefault(def.id(), List.of()),
                            reader, files, runtime)) {
                        // Only types whose generation returned true are listed in their pack's
                        // village tag.
                        villagesByPack.computeIfAbsent(def.packKey(), key -> new ArrayList<>()).add(def.id());
                    }
                } catch (Exception exception) {
                    VillagerAPI.LOGGER.error("Failed to generate village type {} from villagerpack '{}'",
                            def.id(), def.packKey(), exception);
                }
            }

            // One collector for all additions, so houses from several add-ons for the same pool
            // end up in a single rs_pool_additions file per pack and namespace.
            RepurposedStructuresCompat repurposedStructures = new RepurposedStructuresCompat();
            for (StructureAdditionDef addition : additions) {
                // Additions for types generated above were already merged into the copied pools
                // and must not be added a second time.
                if (types.containsKey(addition.target())) {
                    continue;
                }
                try {
                    // Chosen by the target's namespace: REPURPOSED_STRUCTURES targets
                    // become rs_pool_additions entries, every other target becomes RuntimeHouse
                    // records.
                    if (REPURPOSED_STRUCTURES.equals(addition.target().method_12836())) {
                        addRepurposedStructuresHouses(addition, reader, files, runtime, repurposedStructures);
                    } else {
                        addRuntimeHouses(addition, files, runtime);
                    }
                } catch (Exception exception) {
                    VillagerAPI.LOGGER.error("Failed to prepare village houses from '{}' in villagerpack '{}'",
                            addition.folderName(), addition.packKey(), exception);
                }
            }
            // Written only after every addition has been seen, because each PoolAddition keeps
            // growing as houses are appended to it.
            repurposedStructures.write(files, runtime);

            // One tag per pack listing its successfully generated types; replace false merges it
            // with the same tag from other packs instead of replacing it.
            villagesByPack.forEach((packKey, villages) -> {
                JsonObject tag = new JsonObject();
                tag.addProperty("replace", false);
                JsonArray values = new JsonArray();
                villages.forEach(village -> values.add(village.toString()));
                tag.add("values", values);
                files.put(packKey, "data/minecraft/tags/worldgen/structure/village.json", json(tag), runtime);
            });
        } catch (Exception exception) {
            // A failure outside a single type or addition stops collection, but whatever was
            // staged so far is still published and written below.
            VillagerAPI.LOGGER.error("Failed to generate villagerpack villages", exception);
        } finally {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                pack.close();
            }
        }
        // Published before the disk write, so runtimeData reflects this rebuild even when the
        // write below fails.
        runtimeData = runtime.build();

        Map<String, Path> generatedPacks = new LinkedHashMap<>();
        try {
            // The old output is removed first, so a villagerpack that now produces no files loses
            // its previously generated pack.
            deleteDirectory(output);
            // Also clear the legacy output directory.
            deleteDirectory(gameDirectory.resolve(LEGACY_OUTPUT_DIRECTORY));
            // Each pack key becomes its own folder under the output directory, with the staged
            // relative paths below it.
            for (var pack : files.byPack().entrySet()) {
                Path packDirectory = output.resolve(pack.getKey());
                // Copied so that adding pack.mcmeta leaves the staged map untouched; the count
                // logged below therefore excludes pack.mcmeta.
                Map<String, byte[]> packFiles = new LinkedHashMap<>(pack.getValue());
                packFiles.put("pack.mcmeta", json(packMeta(pack.getKey())));

                for (var file : packFiles.entrySet()) {
                    Path target = packDirectory.resolve(file.getKey());
                    // Staged paths contain nested folders such as
                    // data/<namespace>/worldgen/template_pool/..., which must exist before the
                    // write.
                    Files.createDirectories(target.getParent());
                    Files.write(target, file.getValue());
                }
                // Recorded only after all of the pack's files are written; an IOException stops
                // the loop and leaves later packs out of the returned map.
                generatedPacks.put(pack.getKey(), packDirectory);
                VillagerAPI.LOGGER.info("Generated {} village file(s) for villagerpack '{}'",
                        pack.getValue().size(), pack.getKey());
            }
        } catch (IOException exception) {
            VillagerAPI.LOGGER.error("Failed to write generated villages to {}", output, exception);
        }

        return generatedPacks;
    }

    /**
     * Copies the source village's structure, template pools and templates into the generated pack under
     * the new village type, adds the type's houses and writes its biome tag. Returns false if the source
     * can't be copied.
     */
    private static boolean generateVillageType(VillageTypeDef def,
                                               List<StructureAdditionDef> additions,
                                               VillageSourceReader reader,
                                               GeneratedFiles files,
                                               RuntimeData.Builder runtime) throws IOException {
        // Example: a copy_from whose path is village_plains becomes
        // worldgen/structure/village_plains.json with the same namespace, the form the
        // reader is queried with.
        class_2960 sourceStructureFile = resourceId(def.copyFrom(), "worldgen/structure/", ".json");
        // Null means no discovered pack or vanilla provided the structure, so nothing is staged
        // for this type.
        VillageSourceReader.Source structureSource = reader.read(sourceStructureFile);
        if (structureSource == null) {
            VillagerAPI.LOGGER.error("Village type {} copies from {}, but that structure couldn't be found",
                    def.id(), def.copyFrom());
            return false;
        }
        // Every read from vanilla is recorded for this type, here and again for each pool and
        // template below.
        trackSource(runtime, structureSource, sourceStructureFile, def.id());

        JsonObject sourceStructure = JsonParser
                .parseString(new String(structureSource.bytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        // Only structures with a string start_pool can be copied, because the start pool's folder
        // defines what the Rewriter moves.
        if (!sourceStructure.has("start_pool") || !sourceStructure.get("start_pool").isJsonPrimitive()) {
            VillagerAPI.LOGGER.error("Village type {} copies from {}, which is not a jigsaw structure with a start_pool",
                    def.id(), def.copyFrom());
            return false;
        }
        class_2960 sourceStartPool = class_2960.method_60654(sourceStructure.get("start_pool").getAsString());
        // The folder is everything up to the last slash of the start pool's path; a
        // slash at index 0, or no slash at all, leaves no folder to copy.
        int lastSlash = sourceStartPool.method_12832().lastIndexOf('/');
        if (lastSlash <= 0) {
            VillagerAPI.LOGGER.error("Village type {} can't be copied: the start pool {} of {} is not inside a folder",
                    def.id(), sourceStartPool, def.copyFrom());
            return false;
        }
        String sourceNamespace = sourceStartPool.method_12836();
        // Example: a start pool in minecraft:village/plains/... gives
        // sourceDir village/plains/ with the trailing slash, which owns() relies on for its prefix
        // test.
        String sourceDir = sourceStartPool.method_12832().substring(0, lastSlash + 1);
        // A name like village_foo lands in village/foo/ under the type's namespace; a
        // name without that prefix is used unchanged.
        String subFolder = def.name().startsWith("village_") ? def.name().substring("village_".length()) : def.name();
        Rewriter rewriter = new Rewriter(sourceNamespace, sourceDir, def.id().method_12836(), "village/" + subFolder + "/");

        // Starts with every override found on disk; entries are removed as templates use them, and
        // the rest are warned about at the end.
        Set<String> unusedOverrides = listOverrides(def.overridesDir());
        Set<class_2960> copiedTemplates = new HashSet<>();
        // Keyed by the source pool id, not the rewritten one; insertion order is the breadth-first
        // visiting order, which is also the write order.
        Map<class_2960, JsonObject> pools = new LinkedHashMap<>();
        Deque<class_2960> poolQueue = new ArrayDeque<>();
        // queuedPools lets each owned pool enter the queue at most once, even when many templates
        // or fallbacks point to it, which also ends cycles between pools.
        Set<class_2960> queuedPools = new HashSet<>();
        // The start pool is always owned, since sourceDir was taken from it.
        enqueue(poolQueue, queuedPools, sourceStartPool, rewriter);

        List<PreparedHouse> preparedHouses = new ArrayList<>();
        for (StructureAdditionDef addition : additions) {
            // Houses from every addition for this type are prepared before the pool walk, because
            // the pools their jigsaws reference must be queued with the rest.
            for (HouseDef house : addition.allHouses()) {
                if (house.file() == null) { // location-mode houses refer to an existing structure
                    preparedHouses.add(new PreparedHouse(house, addition.location(house)));
                    continue;
                }
                // File-mode houses are read straight from the add-on folder; a missing or
                // unreadable file throws and ends this whole type.
                class_2487 houseTag = VillageNbt.read(Files.readAllBytes(house.file()));
                // Apply the add-on's jigsaw_pool_replacements first, then move the resulting pools
                // into the generated village and queue them for copying.
                Map<String, String> replacements = addition.poolReplacements();
                for (String pool : VillageNbt.rewriteJigsawPools(houseTag,
                        pool -> rewriter.rewrite(replacements.getOrDefault(pool, pool)))) {
                    // The queue holds source ids, so the replaced but not yet rewritten pool is
                    // queued; enqueue drops it if it lies outside the source folder.
                    enqueue(poolQueue, queuedPools, parse(replacements.getOrDefault(pool, pool)), rewriter);
                }
                // The house keeps its add-on location rather than being moved by the Rewriter, and
                // it is staged in the add-on's pack.
                class_2960 houseStructure = addition.location(house);
                files.put(addition.packKey(), dataPath(houseStructure, "structure/", ".nbt"),
                        VillageNbt.write(houseTag), runtime);
                preparedHouses.add(new PreparedHouse(house, houseStructure));
            }
        }

        // Breadth-first walk over owned pools; templates copied here can queue further pools, so
        // the loop runs until no new owned pool turns up.
        while (!poolQueue.isEmpty()) {
            class_2960 poolId = poolQueue.poll();
            class_2960 poolFile = resourceId(poolId, "worldgen/template_pool/", ".json");
            VillageSourceReader.Source poolSource = reader.read(poolFile);
            // A missing pool is skipped with a warning; references to it stay in the copied files,
            // rewritten to the target folder.
            if (poolSource == null) {
                VillagerAPI.LOGGER.warn("Village type {}: pool {} referenced by {} couldn't be found, it will be left out",
                        def.id(), poolId, def.copyFrom());
                continue;
            }
            trackSource(runtime, poolSource, poolFile, def.id());
            JsonObject pool = JsonParser
                    .parseString(new String(poolSource.bytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // Stored before its elements are handled, so addHousesToPools and the write loop see
            // every pool that was found.
            pools.put(poolId, pool);

            // Only fallbacks inside the source folder are followed; others stay references to the
            // original pool.
            if (pool.has("fallback") && pool.get("fallback").isJsonPrimitive()) {
                enqueue(poolQueue, queuedPools, parse(pool.get("fallback").getAsString()), rewriter);
            }
            for (class_2960 template : elementLocations(pool)) {
                // Templates outside the source folder stay references; add() returning false skips
                // a template shared by several pools after its first copy.
                if (!rewriter.owns(template) || !copiedTemplates.add(template)) {
                    continue;
                }
                // Example: template path village/plains/houses/small_house with sourceDir
                // village/plains/ gives relative houses/small_house, looked up as
                // houses/small_house.nbt in the overrides folder.
                String relative = template.method_12832().substring(rewriter.sourceDir().length());
                byte[] override = readOverride(def.overridesDir(), relative);
                byte[] bytes;
                // An override replaces the source bytes entirely, but its jigsaw pools are still
                // rewritten and queued like those of a copied template.
                if (override != null) {
                    unusedOverrides.remove(relative);
                    bytes = override;
                } else {
                    class_2960 structureFile = resourceId(template, "structure/", ".nbt");
                    VillageSourceReader.Source templateSource = reader.read(structureFile);
                    // The template is dropped, but the pools that list it keep it under its
                    // rewritten location.
                    if (templateSource == null) {
                        VillagerAPI.LOGGER.warn("Village type {}: structure {} couldn't be found, it will be missing from the village",
                                def.id(), template);
                        continue;
                    }
                    trackSource(runtime, templateSource, structureFile, def.id());
                    bytes = templateSource.bytes();
                }
                class_2487 templateTag = VillageNbt.read(bytes);
                // Jigsaw pool references in the template are rewritten to the target folder, and
                // each pool name returned is handed to enqueue, which keeps only those under the
                // source folder.
                for (String nested : VillageNbt.rewriteJigsawPools(templateTag, rewriter::rewrite)) {
                    enqueue(poolQueue, queuedPools, parse(nested), rewriter);
                }
                // Stored under the rewritten location, so the copy sits next to the copied pools
                // in the target folder.
                files.put(def.packKey(), dataPath(rewriter.rewrite(template), "structure/", ".nbt"),
                        VillageNbt.write(templateTag), runtime);
            }
        }

        // Houses are added after the walk, so the houses and zombie/houses pools have been found
        // if they exist.
        addHousesToPools(def, preparedHouses, rewriter, pools);

        for (var poolEntry : pools.entrySet()) {
            // The stored pool is copied before its references are rewritten.
            JsonObject pool = poolEntry.getValue().deepCopy();
            if (pool.has("fallback") && pool.get("fallback").isJsonPrimitive()) {
                // A fallback outside the source folder passes through rewrite unchanged.
                pool.addProperty("fallback", rewriter.rewrite(pool.get("fallback").getAsString()));
            }
            if (pool.has("elements") && pool.get("elements").isJsonArray()) {
                for (JsonElement weighted : pool.getAsJsonArray("elements")) {
                    if (weighted.isJsonObject() && weighted.getAsJsonObject().has("element")) {
                        // Rewrites location values recursively, including those nested in list
                        // elements, matching what elementLocations collected.
                        rewriteElement(weighted.getAsJsonObject().get("element"), rewriter);
                    }
                }
            }
            // The file path comes from the rewritten pool id, e.g. data/<target
            // namespace>/worldgen/template_pool/village/foo/... in the example above.
            files.put(def.packKey(), dataPath(rewriter.rewrite(poolEntry.getKey()), "worldgen/template_pool/", ".json"),
                    json(pool), runtime);
        }

        // Every other field of the source structure is kept as is; only start_pool and biomes
        // change.
        JsonObject structure = sourceStructure.deepCopy();
        structure.addProperty("start_pool", rewriter.rewrite(sourceStartPool).toString());
        // Restrict the generated structure to the biomes listed in the village type.
        structure.addProperty("biomes", "#" + def.id().method_12836() + ":has_structure/" + def.name());
        // Written under the type's own id, so the structure file and its entry in the village tag
        // match.
        files.put(def.packKey(), dataPath(def.id(), "worldgen/structure/", ".json"), json(structure), runtime);

        JsonObject biomeTag = new JsonObject();
        biomeTag.addProperty("replace", false);
        JsonArray biomeValues = new JsonArray();
        // Each biome entry has required false, so a biome or tag that doesn't exist is skipped
        // instead of failing the whole tag.
        for (String biome : def.biomes()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("id", biome);
            entry.addProperty("required", false);
            biomeValues.add(entry);
        }
        biomeTag.add("values", biomeValues);
        // The path matches the #<namespace>:has_structure/<name> reference written into the
        // structure's biomes field.
        files.put(def.packKey(), "data/" + def.id().method_12836() + "/tags/worldgen/biome/has_structure/"
                + def.name() + ".json", json(biomeTag), runtime);

        // Overrides that no owned template matched, such as a misspelled path, are only reported.
        for (String override : unusedOverrides) {
            VillagerAPI.LOGGER.warn("Village type {}: override '{}' doesn't match any structure in {}, it is not used",
                    def.id(), override, def.copyFrom());
        }

        int pieceCount = copiedTemplates.size();
        int houseCount = preparedHouses.size();
        // Added last, so a type that stopped earlier never gets a village set entry, even if it
        // had staged files.
        runtime.villageSetEntries.add(new RuntimeData.VillageSetEntry(def.id(), def.weight()));
        VillagerAPI.LOGGER.info("Generated village type {} from {} ({} pools, {} structures, {} added houses)",
                def.id(), def.copyFrom(), pools.size(), pieceCount, houseCount);
        return true;
    }

    /**
     * Adds the prepared houses to the copied village's houses or zombie houses pool.
     */
    private static void addHousesToPools(VillageTypeDef def, List<PreparedHouse> preparedHouses,
                                         Rewriter rewriter, Map<class_2960, JsonObject> pools) {
        // Both pools are looked up by source id in the pools map, e.g. village/plains/houses and
        // village/plains/zombie/houses for sourceDir village/plains/.
        class_2960 housesPool = class_2960.method_60655(
                rewriter.sourceNamespace(), rewriter.sourceDir() + "houses");
        class_2960 zombieHousesPool = class_2960.method_60655(
                rewriter.sourceNamespace(), rewriter.sourceDir() + "zombie/houses");

        for (PreparedHouse prepared : preparedHouses) {
            class_2960 poolId = prepared.house().zombie() ? zombieHousesPool : housesPool;
            JsonObject pool = pools.get(poolId);
            // If the copied village has no such pool, for example no zombie houses, it can't take
            // the house, so the house is skipped.
            if (pool == null) {
                VillagerAPI.LOGGER.warn("Village type {} has no {} pool, house '{}' was not added",
                        def.id(), prepared.house().zombie() ? "zombie houses" : "houses",
                        prepared.house().name());
                continue;
            }

            // A pool without an elements array gets a new one, which is stored back at the end of
            // the loop body.
            JsonArray elements = pool.has("elements") && pool.get("elements").isJsonArray()
                    ? pool.getAsJsonArray("elements") : new JsonArray();
            // Without its own processors, a house takes those of the first pool element that has some.
            var processors = prepared.house().processors() != null
                    ? new JsonPrimitive(prepared.house().processors())
                    : firstProcessors(elements);

            // Legacy houses use legacy_single_pool_element; readHouses makes legacy the default.
            JsonObject element = new JsonObject();
            element.addProperty("element_type", prepared.house().legacy()
                    ? "minecraft:legacy_single_pool_element" : "minecraft:single_pool_element");
            element.addProperty("location", prepared.location().toString());
            element.add("processors", processors);
            element.addProperty("projection", "rigid");

            JsonObject weighted = new JsonObject();
            weighted.add("element", element);
            // The weight was already clamped to 1..MAX_POOL_WEIGHT by readHouses.
            weighted.addProperty("weight", prepared.house().weight());
            elements.add(weighted);
            // Needed only when the array was newly created; for an existing array it stores the
            // same object again.
            pool.add("elements", elements);
        }
    }

    /** Processor settings borrowed from the pool's existing template entries, or empty ones. */
    private static JsonElement firstProcessors(JsonArray elements) {
        // Returns a deep copy, so the new element doesn't share a JSON node with the element it
        // borrowed from.
        for (JsonElement entry : elements) {
            if (!entry.isJsonObject()) {
                continue;
            }
            JsonElement element = entry.getAsJsonObject().get("element");
            if (element != null && element.isJsonObject() && element.getAsJsonObject().has("processors")) {
                return element.getAsJsonObject().get("processors").deepCopy();
            }
        }
        // When no element carries processors, the result is an inline object holding an empty
        // processors list.
        JsonObject empty = new JsonObject();
        empty.add("processors", new JsonArray());
        return empty;
    }

    /**
     * Copies the add-on's house files into the generated pack and records its houses for injection
     * into the target village's pools at runtime.
     */
    private static void addRuntimeHouses(StructureAdditionDef addition,
                                         GeneratedFiles files,
                                         RuntimeData.Builder runtime) throws IOException {
        for (HouseDef house : addition.allHouses()) {
            class_2960 location = addition.location(house);
            // Location-mode houses write no file; only their location is recorded.
            if (house.file() != null) {
                files.put(addition.packKey(), dataPath(location, "structure/", ".nbt"),
                        houseBytes(addition, house), runtime);
            }
            // One record per house, zombie ones included; weights and processors are passed on as
            // read, with processors possibly null.
            runtime.runtimeHouses.add(new RuntimeData.RuntimeHouse(
                    addition.target(), house.zombie(), location, house.weight(),
                    house.processors(), house.legacy()));
        }
    }

    /**
     * Stages an add-on for villages from the Repurposed Structures mod: the houses are written as
     * {@code rs_pool_additions} entries and, with a max count, as {@code rs_pieces_spawn_counts} entries.
     */
    private static void addRepurposedStructuresHouses(StructureAdditionDef addition,
                                                      VillageSourceReader reader,
                                                      GeneratedFiles files,
                                                      RuntimeData.Builder runtime,
                                                      RepurposedStructuresCompat compat) throws IOException {
        // Computed once per addition and shared by all of its houses.
        String prefix = repurposedStructuresPoolPrefix(addition.target(), reader);
        for (HouseDef house : addition.allHouses()) {
            class_2960 location = addition.location(house);
            if (house.file() != null) {
                files.put(addition.packKey(), dataPath(location, "structure/", ".nbt"),
                        houseBytes(addition, house), runtime);
            }

            // Example: with the prefix minecraft:village/plains/ from the helper's doc, a zombie
            // house targets minecraft:village/plains/zombie/houses.
            class_2960 poolId = class_2960.method_60654(
                    prefix + (house.zombie() ? "zombie/houses" : "houses"));
            // The factory runs only the first time this pack, namespace and pool are seen; later
            // houses from any addition reuse that PoolAddition and append to its elements.
            RepurposedStructuresCompat.PoolAddition pool = compat.pool(addition.packKey(),
                    addition.namespace(), poolId, () -> {
                        JsonObject target = reader.readJson(resourceId(poolId, "worldgen/template_pool/", ".json"));
                        // If the target pool can't be read or has no string fallback, the prefix's
                        // terminators pool is assumed.
                        String fallback = target != null && target.has("fallback")
                                && target.get("fallback").isJsonPrimitive()
                                ? target.get("fallback").getAsString()
                                : prefix + "terminators";
                        // Default to the target pool's processors, or minecraft:empty if it can't be read.
                        var processors = target != null && target.has("elements") && target.get("elements").isJsonArray()
                                ? firstProcessors(target.getAsJsonArray("elements"))
                                : new JsonPrimitive("minecraft:empty");
                        return new RepurposedStructuresCompat.PoolAddition(fallback, processors,
                                new JsonArray());
                    });

            JsonObject element = new JsonObject();
            element.addProperty("location", location.toString());
            // A house's own processors win; otherwise a copy of the pool's default is used, so
            // elements don't share one node.
            element.add("processors", house.processors() != null
                    ? new JsonPrimitive(house.processors()) : pool.defaultProcessors().deepCopy());
            element.addProperty("projection", "rigid");
            element.addProperty("element_type", house.legacy()
                    ? "minecraft:legacy_single_pool_element" : "minecraft:single_pool_element");

            JsonObject weighted = new JsonObject();
            weighted.addProperty("weight", house.weight());
            weighted.add("element", element);
            pool.elements().add(weighted);

            // Limit how many of this piece spawn, through Repurposed Structures' spawn counts.
            if (house.maxCount() != null) {
                JsonObject spawnCount = new JsonObject();
                spawnCount.addProperty("nbt_piece_name", location.toString());
                spawnCount.addProperty("never_spawn_more_than_this_many", house.maxCount());
                // All spawn limits for one target structure in one pack and namespace go into the
                // same array.
                compat.spawnCounts(addition.packKey(), addition.namespace(), addition.target()).add(spawnCount);
            }
        }
        VillagerAPI.LOGGER.info("Prepared Repurposed Structures compat for {} house(s) from '{}' in villagerpack '{}' targeting {}",
                addition.allHouses().size(), addition.folderName(), addition.packKey(), addition.target());
    }

    private static byte[] houseBytes(StructureAdditionDef addition, HouseDef house) throws IOException {
        byte[] bytes = Files.readAllBytes(house.file());
        // Without replacements the file is copied byte for byte and never parsed.
        if (addition.poolReplacements().isEmpty()) {
            return bytes;
        }
        class_2487 houseTag = VillageNbt.read(bytes);
        // Only the add-on's replacements are applied; no Rewriter is involved, since the target
        // village isn't copied.
        VillageNbt.rewriteJigsawPools(houseTag,
                pool -> addition.poolReplacements().getOrDefault(pool, pool));
        return VillageNbt.write(houseTag);
    }

    /** The folder of the target structure's start pool, e.g. minecraft:village/plains/. */
    private static String repurposedStructuresPoolPrefix(class_2960 target, VillageSourceReader reader) {
        // Null means the target structure wasn't found or couldn't be read, which leads to the
        // fallback prefix below.
        JsonObject structure = reader.readJson(resourceId(target, "worldgen/structure/", ".json"));
        if (structure != null && structure.has("start_pool") && structure.get("start_pool").isJsonPrimitive()) {
            class_2960 startPool = parse(structure.get("start_pool").getAsString());
            if (startPool != null) {
                int lastSlash = startPool.method_12832().lastIndexOf('/');
                // Same rule as in generateVillageType: the start pool must be inside a folder, and
                // the prefix keeps the trailing slash.
                if (lastSlash > 0) {
                    return startPool.method_12836() + ":" + startPool.method_12832().substring(0, lastSlash + 1);
                }
            }
        }
        // Otherwise assume villages/<name>/ in the structure's namespace.
        String subFolder = target.method_12832().startsWith("village_")
                ? target.method_12832().substring("village_".length()) : target.method_12832();
        // Example: a target whose path is village_foo gives
        // <namespace>:villages/foo/.
        return target.method_12836() + ":villages/" + subFolder + "/";
    }

    private static Map<class_2960, VillageTypeDef> collectVillageTypes(List<VillagerPackLoader.VillagerPack> packs) {
        Map<class_2960, VillageTypeDef> types = new LinkedHashMap<>();
        for (VillagerPackLoader.VillagerPack pack : packs) {
            // Only the villagers/village_types folder of each pack root is read, recursively and
            // in sorted path order.
            Path typesDirectory = pack.getRootPath().resolve("villagers/village_types");
            for (Path file : jsonFiles(typesDirectory)) {
                JsonObject json = readJson(file);
                if (json == null) {
                    continue;
                }
                String context = "village type " + file.getFileName() + " in villagerpack '" + pack.getName() + "'";
                // The namespace falls back to the pack's own, while copy_from without a colon
                // falls back to minecraft.
                String namespace = string(json, "namespace", pack.getNamespace());
                String name = string(json, "name", null);
                String copyFrom = string(json, "copy_from", null);
                if (name == null || copyFrom == null) {
                    VillagerAPI.LOGGER.error("{} needs 'name' and 'copy_from', skipping it", context);
                    continue;
                }
                List<String> biomes = new ArrayList<>();
                if (json.has("biomes") && json.get("biomes").isJsonArray()) {
                    for (JsonElement biome : json.getAsJsonArray("biomes")) {
                        if (biome.isJsonPrimitive()) {
                            biomes.add(biome.getAsString().trim());
                        }
                    }
                }
                // A type without biomes is dropped rather than generated, since its biome tag
                // would be empty.
                if (biomes.isEmpty()) {
                    VillagerAPI.LOGGER.error("{} has no 'biomes', so it could never generate. Skipping it", context);
                    continue;
                }
                class_2960 id;
                class_2960 source;
                try {
                    id = class_2960.method_60655(namespace, name);
                    source = withDefaultNamespace(copyFrom, "minecraft");
                } catch (Exception exception) {
                    VillagerAPI.LOGGER.error("{} has an invalid 'namespace', 'name' or 'copy_from', skipping it", context);
                    continue;
                }
                // The weight is rounded and clamped to at least 1 with no upper bound, e.g. 0
                // becomes 1 and 2.6 becomes 3. The overrides folder is a sibling of the JSON file,
                // named after the type.
                VillageTypeDef def = new VillageTypeDef(pack.getName(), id, name,
                        source, biomes,
                        clamp(intValue(json, "weight", 1), 1, Integer.MAX_VALUE),
                        file.getParent().resolve(name));
                // Packs are processed in discovery order, so the first pack defining an id keeps
                // it and later ones are only warned about.
                VillageTypeDef existing = types.putIfAbsent(id, def);
                if (existing != null) {
                    VillagerAPI.LOGGER.warn("Village type {} from villagerpack '{}' is ignored, villagerpack '{}' already defines it",
                            id, pack.getName(), existing.packKey());
                }
            }
        }
        return types;
    }

    private static List<StructureAdditionDef> collectStructureAdditions(List<VillagerPackLoader.VillagerPack> packs) {
        List<StructureAdditionDef> additions = new ArrayList<>();
        for (VillagerPackLoader.VillagerPack pack : packs) {
            Path structuresDirectory = pack.getRootPath().resolve("villagers/village_structures");
            for (Path file : jsonFiles(structuresDirectory)) {
                JsonObject json = readJson(file);
                if (json == null) {
                    continue;
                }
                String context = "village structures " + file.getFileName() + " in villagerpack '" + pack.getName() + "'";
                // Unlike copy_from, a village_type without a colon takes the pack's namespace, not
                // minecraft.
                String target = string(json, "village_type", null);
                if (target == null) {
                    VillagerAPI.LOGGER.error("{} needs 'village_type', skipping it", context);
                    continue;
                }
                class_2960 targetId;
                try {
                    targetId = withDefaultNamespace(target, pack.getNamespace());
                } catch (Exception exception) {
                    VillagerAPI.LOGGER.error("{} has an invalid 'village_type' '{}', skipping it", context, target);
                    continue;
                }
                // The houses and zombie_houses folders are looked up next to the JSON file, and
                // that folder's name becomes the folderName used in generated locations.
                Path folder = file.getParent();
                String namespace = string(json, "namespace", pack.getNamespace());
                List<HouseDef> houses = readHouses(json, "houses", folder.resolve("houses"), false, context);
                List<HouseDef> zombieHouses = readHouses(json, "zombie_houses", folder.resolve("zombie_houses"), true, context);
                // An addition with no valid house is dropped entirely, including its pool
                // replacements.
                if (houses.isEmpty() && zombieHouses.isEmpty()) {
                    VillagerAPI.LOGGER.warn("{} doesn't add any houses", context);
                    continue;
                }
                Map<String, String> poolReplacements = new LinkedHashMap<>();
                if (json.has("jigsaw_pool_replacements") && json.get("jigsaw_pool_replacements").isJsonObject()) {
                    JsonObject replacements = json.getAsJsonObject("jigsaw_pool_replacements");
                    for (String from : replacements.keySet()) {
                        // Only primitive values count as replacements; other values are ignored
                        // without a warning.
                        if (replacements.get(from).isJsonPrimitive()) {
                            poolReplacements.put(from, replacements.get(from).getAsString());
                        }
                    }
                }
                // The replacements are copied into an immutable map before being stored in the
                // record.
                additions.add(new StructureAdditionDef(pack.getName(), namespace, folder.getFileName().toString(),
                        targetId, houses, zombieHouses,
                        Map.copyOf(poolReplacements)));
            }
        }
        return additions;
    }

    /**
     * Reads the houses listed under {@code key}; {@code .nbt} files in the folder that aren't listed are only
     * warned about.
     */
    private static List<HouseDef> readHouses(JsonObject json, String key, Path directory, boolean zombie, String context) {
        List<HouseDef> houses = new ArrayList<>();
        Set<String> listed = new HashSet<>();
        // Houses are JSON object keys, so names are unique within one key; the name is also the
        // file stem.
        if (json.has(key) && json.get(key).isJsonObject()) {
            JsonObject entries = json.getAsJsonObject(key);
            for (String name : entries.keySet()) {
                listed.add(name);
                // A value that isn't an object still lists the house, with every setting at its
                // default.
                JsonObject settings = entries.get(name).isJsonObject() ? entries.getAsJsonObject(name) : new JsonObject();
                String locationValue = string(settings, "location", null);
                class_2960 location = null;
                Path file = null;
                // A location takes precedence over a file: with a location, the folder is never
                // checked.
                if (locationValue != null) {
                    // Location mode: the house refers to an existing structure instead of a file.
                    location = parse(locationValue);
                    if (location == null) {
                        VillagerAPI.LOGGER.error("{}: '{}' has an invalid location '{}'", context, name, locationValue);
                        continue;
                    }
                } else {
                    file = directory.resolve(name + ".nbt");
                    // A missing file skips only this house.
                    if (!Files.exists(file)) {
                        VillagerAPI.LOGGER.error("{}: '{}' is listed in '{}' but {} doesn't exist", context, name, key, file);
                        continue;
                    }
                }
                int weight = intValue(settings, "weight", 1);
                // Example: weight 0 becomes 1 and weight 200 becomes 150, with a warning either
                // way.
                if (weight < 1 || weight > MAX_POOL_WEIGHT) {
                    VillagerAPI.LOGGER.warn("{}: weight {} for '{}' must be between 1 and {}, clamping it",
                            context, weight, name, MAX_POOL_WEIGHT);
                    weight = clamp(weight, 1, MAX_POOL_WEIGHT);
                }
                String elementType = string(settings, "element_type", "legacy");
                // Any element_type other than single or minecraft:single_pool_element, including
                // the default legacy, gives a legacy house.
                boolean legacy = !elementType.equals("single") && !elementType.equals("minecraft:single_pool_element");
                // max_count is kept only when present as a primitive; negatives become 0, and a
                // non-numeric primitive gives 0 through intValue's fallback.
                Integer maxCount = settings.has("max_count") && settings.get("max_count").isJsonPrimitive()
                        ? Math.max(0, intValue(settings, "max_count", 0)) : null;
                houses.add(new HouseDef(name, file, location, weight,
                        string(settings, "processors", null), zombie, legacy, maxCount));
            }
        }
        // The scan only informs: unlisted .nbt files never become houses, and errors while listing
        // are ignored.
        if (Files.isDirectory(directory)) {
            try (Stream<Path> files = Files.list(directory)) {
                files.filter(path -> path.toString().endsWith(".nbt")).forEach(path -> {
                    String fileName = path.getFileName().toString();
                    // Drops the four-character .nbt suffix so the stem can be compared with the
                    // listed names.
                    fileName = fileName.substring(0, fileName.length() - 4);
                    if (!listed.contains(fileName)) {
                        VillagerAPI.LOGGER.warn("{}: {} is not listed in '{}', so it isn't added", context, path.getFileName(), key);
                    }
                });
            } catch (IOException ignored) {
            }
        }
        return houses;
    }

    /** Every structure location referenced by a pool's elements, including those nested in list elements. */
    private static List<class_2960> elementLocations(JsonObject pool) {
        // Only locations that parse are returned; duplicates are kept and filtered by the caller.
        List<class_2960> locations = new ArrayList<>();
        if (pool.has("elements") && pool.get("elements").isJsonArray()) {
            for (JsonElement weighted : pool.getAsJsonArray("elements")) {
                if (weighted.isJsonObject() && weighted.getAsJsonObject().has("element")) {
                    collectLocations(weighted.getAsJsonObject().get("element"), locations);
                }
            }
        }
        return locations;
    }

    /**
     * Depth-first: an element's own location comes before those in its nested elements list, where
     * list elements keep their children.
     */
    private static void collectLocations(JsonElement element, List<class_2960> output) {
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("location") && object.get("location").isJsonPrimitive()) {
            class_2960 location = parse(object.get("location").getAsString());
            if (location != null) {
                output.add(location);
            }
        }
        if (object.has("elements") && object.get("elements").isJsonArray()) {
            for (JsonElement child : object.getAsJsonArray("elements")) {
                collectLocations(child, output);
            }
        }
    }

    /**
     * Mirrors collectLocations, so every location collected for copying is also rewritten; values
     * that don't parse are written back unchanged.
     */
    private static void rewriteElement(JsonElement element, Rewriter rewriter) {
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("location") && object.get("location").isJsonPrimitive()) {
            object.addProperty("location", rewriter.rewrite(object.get("location").getAsString()));
        }
        if (object.has("elements") && object.get("elements").isJsonArray()) {
            for (JsonElement child : object.getAsJsonArray("elements")) {
                rewriteElement(child, rewriter);
            }
        }
    }

    /**
     * Nulls from a failed parse, pools outside the source folder and pools already queued are all
     * ignored.
     */
    private static void enqueue(Deque<class_2960> queue, Set<class_2960> queued,
                                class_2960 pool, Rewriter rewriter) {
        if (pool != null && rewriter.owns(pool) && queued.add(pool)) {
            queue.add(pool);
        }
    }

    /** Records resources read from vanilla, mapped to the village type they were copied for. */
    private static void trackSource(RuntimeData.Builder runtime, VillageSourceReader.Source source,
                                    class_2960 resource, class_2960 villageType) {
        // Only sources whose origin is vanilla are tracked; resources from villagerpacks are never
        // recorded here.
        if (VillageSourceReader.VANILLA_ORIGIN.equals(source.origin())) {
            runtime.vanillaSources.putIfAbsent(resource, villageType);
        }
    }

    /** Paths (relative, without extension) of every {@code .nbt} override file in a village folder. */
    private static Set<String> listOverrides(Path directory) {
        // A TreeSet keeps the paths sorted, so the unused-override warnings come out in a stable
        // order.
        Set<String> overrides = new TreeSet<>();
        if (!Files.isDirectory(directory)) {
            return overrides;
        }
        try (Stream<Path> files = Files.walk(directory)) {
            files.filter(path -> path.toString().endsWith(".nbt")).forEach(path -> {
                // Backslashes become slashes, so the stored paths match the slash-separated
                // relative paths computed from template ids.
                String relative = directory.relativize(path).toString().replace("\\", "/");
                overrides.add(relative.substring(0, relative.length() - ".nbt".length()));
            });
        } catch (IOException exception) {
            VillagerAPI.LOGGER.warn("Failed to list village overrides in {}", directory, exception);
        }
        return overrides;
    }

    private static byte[] readOverride(Path directory, String relative) throws IOException {
        Path file = directory.resolve(relative + ".nbt");
        // Null means no override, and the caller then reads the source template instead.
        return Files.exists(file) ? Files.readAllBytes(file) : null;
    }

    private static List<Path> jsonFiles(Path directory) {
        if (!Files.isDirectory(directory)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(directory)) {
            // Sorted so types and additions are read in a stable order, which decides which pack
            // wins a duplicate id.
            return files.filter(path -> path.toString().endsWith(".json")).sorted().toList();
        } catch (IOException exception) {
            VillagerAPI.LOGGER.warn("Failed to list {}", directory, exception);
            return List.of();
        }
    }

    /**
     * Returns null after logging for anything that isn't a JSON object or can't be read, so
     * callers just skip the file.
     */
    private static JsonObject readJson(Path file) {
        try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            JsonElement element = JsonParser.parseReader(reader);
            if (!element.isJsonObject()) {
                VillagerAPI.LOGGER.warn("Skipping {}, it is not a JSON object", file);
                return null;
            }
            return element.getAsJsonObject();
        } catch (Exception exception) {
            VillagerAPI.LOGGER.error("Failed to parse {}", file, exception);
            return null;
        }
    }

    /**
     * Example: an id whose path is village/plains/houses, with prefix
     * worldgen/template_pool/ and suffix .json, keeps its namespace and gets
     * worldgen/template_pool/village/plains/houses.json.
     */
    private static class_2960 resourceId(class_2960 id, String prefix, String suffix) {
        return class_2960.method_60655(id.method_12836(), prefix + id.method_12832() + suffix);
    }

    /**
     * Builds the relative path inside a pack: data/<namespace>/<prefix><path><suffix>.
     */
    private static String dataPath(class_2960 id, String prefix, String suffix) {
        return "data/" + id.method_12836() + "/" + prefix + id.method_12832() + suffix;
    }

    /** Maps a generated data path back to the resource it defines, or null for tags and non-data paths. */
    private static class_2960 generatedResource(String path) {
        // Inverse of dataPath: data/a/worldgen/structure/b.json gives a and
        // worldgen/structure/b.json, the same shape resourceId produces, so these keys line up
        // with the vanillaSources keys.
        if (!path.startsWith("data/") || path.contains("/tags/")) {
            return null;
        }
        String rest = path.substring("data/".length());
        int slash = rest.indexOf('/');
        // Null when the first segment after data/ is empty or has no slash after it.
        return slash <= 0 ? null
                : class_2960.method_60655(rest.substring(0, slash), rest.substring(slash + 1));
    }

    private static class_2960 parse(String raw) {
        try {
            // A leading # is dropped, so tag references parse like plain ids; any parse failure
            // gives null instead of an exception.
            return class_2960.method_60654(raw.startsWith("#") ? raw.substring(1) : raw);
        } catch (Exception exception) {
            return null;
        }
    }

    private static class_2960 withDefaultNamespace(String raw, String namespace) {
        // Trimmed first; a value containing a colon is parsed as is and, unlike parse, may throw.
        String value = raw.trim();
        return value.contains(":")
                ? class_2960.method_60654(value)
                : class_2960.method_60655(namespace, value);
    }

    private static String string(JsonObject json, String key, String fallback) {
        // Any primitive counts and is trimmed; arrays, objects and missing keys give the fallback.
        return json.has(key) && json.get(key).isJsonPrimitive()
                ? json.get(key).getAsString().trim()
                : fallback;
    }

    private static int intValue(JsonObject json, String key, int fallback) {
        // Numbers are read as double and rounded, e.g. 2.5 becomes 3; non-numeric values give the
        // fallback.
        return json.has(key) && json.get(key).isJsonPrimitive() && json.get(key).getAsJsonPrimitive().isNumber()
                ? (int) Math.round(json.get(key).getAsDouble())
                : fallback;
    }

    private static int clamp(int value, int min, int max) {
        // Example: clamp(200, 1, 150) gives 150 and clamp(0, 1, 150) gives 1.
        return Math.max(min, Math.min(max, value));
    }

    private static byte[] json(JsonObject object) {
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    private static JsonObject packMeta(String sourceId) {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", "Villages generated by VillagerAPI for villagerpack " + sourceId);
        // The pack format and supported range are the same for every generated pack; only the
        // description names the pack key.
        pack.addProperty("pack_format", 48);
        JsonObject supported = new JsonObject();
        supported.addProperty("min_inclusive", 34);
        supported.addProperty("max_inclusive", 48);
        pack.add("supported_formats", supported);
        JsonObject root = new JsonObject();
        root.add("pack", pack);
        return root;
    }

    private static void deleteDirectory(Path directory) throws IOException {
        // A missing directory is not an error, so the first rebuild and the legacy cleanup both
        // pass.
        if (!Files.exists(directory)) {
            return;
        }
        try (Stream<Path> files = Files.walk(directory)) {
            // Reverse order lists every entry before the folder containing it, so each folder is
            // already empty when it is deleted.
            for (Path path : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    /** Output files grouped by villagerpack key. */
    static final class GeneratedFiles {

        /**
         * Pack key to relative path to bytes; insertion ordered, so files are written in staging
         * order, and a repeated path replaces the earlier bytes.
         */
        private final Map<String, Map<String, byte[]>> byPack = new LinkedHashMap<>();

        void put(String packKey, String path, byte[] bytes, RuntimeData.Builder runtime) {
            byPack.computeIfAbsent(packKey, key -> new LinkedHashMap<>()).put(path, bytes);
            // Tags and other paths yield no resource, so only non-tag data files are recorded
            // against the pack that generated them.
            class_2960 resource = generatedResource(path);
            if (resource != null) {
                runtime.generatedResources.put(resource, generatedPackId(packKey));
            }
        }

        Map<String, Map<String, byte[]>> byPack() {
            return byPack;
        }
    }

    /** Moves resources from the source village's folder into the generated village's. */
    record Rewriter(String sourceNamespace, String sourceDir, String targetNamespace, String targetDir) {

        /**
         * The trailing slash in sourceDir keeps sibling folders out, e.g. village/plains/ doesn't
         * own village/plains_extra/...
         */
        boolean owns(class_2960 id) {
            return id.method_12836().equals(sourceNamespace) && id.method_12832().startsWith(sourceDir);
        }

        class_2960 rewrite(class_2960 id) {
            // Example: with sourceDir village/plains/ and targetDir village/foo/,
            // village/plains/houses/a becomes village/foo/houses/a under targetNamespace; ids it
            // doesn't own are returned as they are.
            return owns(id)
                    ? class_2960.method_60655(targetNamespace,
                    targetDir + id.method_12832().substring(sourceDir.length()))
                    : id;
        }

        String rewrite(String raw) {
            // Text that doesn't parse is returned unchanged.
            class_2960 id = VillageGenerator.parse(raw);
            return id == null ? raw : rewrite(id).toString();
        }
    }

    /** A houses entry of an add-on, with its file already located (null for location-mode houses). */
    record HouseDef(String name, Path file, class_2960 location, int weight,
                    String processors, boolean zombie, boolean legacy, Integer maxCount) {
    }

    /**
     * Accumulates {@code rs_pool_additions}/{@code rs_pieces_spawn_counts} entries for the
     * Repurposed Structures compat, grouped by villagerpack and namespace.
     */
    static final class RepurposedStructuresCompat {

        private final Map<String, Map<String, Map<class_2960, PoolAddition>>> pools = new LinkedHashMap<>();
        private final Map<String, Map<String, Map<class_2960, JsonArray>>> spawnCounts = new LinkedHashMap<>();

        PoolAddition pool(String packKey, String namespace, class_2960 poolId,
                          Supplier<PoolAddition> factory) {
            // Three nested maps keyed by pack, namespace and pool id; the factory is called only
            // when the innermost key is new.
            return pools.computeIfAbsent(packKey, key -> new LinkedHashMap<>())
                    .computeIfAbsent(namespace, key -> new LinkedHashMap<>())
                    .computeIfAbsent(poolId, key -> factory.get());
        }

        JsonArray spawnCounts(String packKey, String namespace, class_2960 structure) {
            // Keyed by the addition's target structure, so counts from several additions for one
            // structure share one array.
            return spawnCounts.computeIfAbsent(packKey, key -> new LinkedHashMap<>())
                    .computeIfAbsent(namespace, key -> new LinkedHashMap<>())
                    .computeIfAbsent(structure, key -> new JsonArray());
        }

        void write(GeneratedFiles files, RuntimeData.Builder runtime) {
            // One file per pack, namespace and pool, named after the pool's path
            // under the addition's namespace rather than the pool's own.
            pools.forEach((packKey, byNamespace) -> byNamespace.forEach((namespace, byPool) ->
                    byPool.forEach((poolId, pool) -> {
                        JsonObject json = new JsonObject();
                        json.addProperty("target_pool", poolId.toString());
                        json.addProperty("fallback", pool.fallback());
                        json.add("elements", pool.elements());
                        files.put(packKey, "data/" + namespace + "/rs_pool_additions/"
                                + poolId.method_12832() + ".json", VillageGenerator.json(json), runtime);
                    })));
            // Same layout for spawn counts, with each file named after the target structure's path.
            spawnCounts.forEach((packKey, byNamespace) -> byNamespace.forEach((namespace, byStructure) ->
                    byStructure.forEach((structure, counts) -> {
                        JsonObject json = new JsonObject();
                        json.addProperty("target_structure", structure.toString());
                        json.add("pieces_spawn_counts", counts);
                        files.put(packKey, "data/" + namespace + "/rs_pieces_spawn_counts/"
                                + structure.method_12832() + ".json", VillageGenerator.json(json), runtime);
                    })));
        }

        /** The pool addition grows while its add-on is read; the fallback is taken from the target pool. */
        record PoolAddition(String fallback, JsonElement defaultProcessors, JsonArray elements) {
        }
    }

    /** A house after its structure has been copied (file-mode) or chosen (location-mode). */
    record PreparedHouse(HouseDef house, class_2960 location) {
    }

    /**
     * One {@code village_structures} file: a village type and the houses to add to it. Houses and zombie
     * houses may live in sibling {@code houses}/{@code zombie_houses} folders, or point at structures
     * that belong to another pack via {@code location}.
     */
    record StructureAdditionDef(String packKey, String namespace, String folderName, class_2960 target,
                                List<HouseDef> houses, List<HouseDef> zombieHouses,
                                Map<String, String> poolReplacements) {

        List<HouseDef> allHouses() {
            // A fresh list on each call, houses first and then zombie houses, so changing it
            // doesn't affect the record.
            List<HouseDef> all = new ArrayList<>(houses);
            all.addAll(zombieHouses);
            return all;
        }

        class_2960 location(HouseDef house) {
            // Location-mode houses keep their given location; file-mode ones get
            // village_structures/<folder>/houses/<name> or .../zombie_houses/<name> in the
            // addition's namespace, which is also where their .nbt is staged.
            return house.location() != null
                    ? house.location()
                    : class_2960.method_60655(namespace,
                    "village_structures/" + folderName + "/" + (house.zombie() ? "zombie_houses/" : "houses/") + house.name());
        }
    }

    /** A {@code villagers/village_types/*.json} file: a generated village copied from an existing one. */
    record VillageTypeDef(String packKey, class_2960 id, String name, class_2960 copyFrom,
                          List<String> biomes, int weight, Path overridesDir) {
    }
}
