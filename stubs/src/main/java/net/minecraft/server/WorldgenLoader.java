/*
 * Stand-in for the part of Minecraft's registry loading that reads the worldgen registries from the
 * enabled data packs, written for this project's build; not the game's code. It builds the
 * server's registry access: the built-in registries of class_7923 plus processor lists, structures,
 * template pools, structure sets and biomes read from a resource manager, with the biome and
 * structure tags bound on their registries. A file that does not decode is logged and left out.
 */
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Either;
import com.mojang.datafixers.util.Pair;

import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3195;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3781;
import net.minecraft.class_3784;
import net.minecraft.class_3785;
import net.minecraft.class_5321;
import net.minecraft.class_5455;
import net.minecraft.class_5497;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7059;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stub only; the comments below mark where it does less than the game. A file that fails here is
 * logged and loading goes on, while the game gathers registry load errors and then stops the whole
 * load.
 */
public final class WorldgenLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("RegistryLoader");

    private WorldgenLoader() {
    }

    /** The built-in registries plus the worldgen registries read from the resource manager. */
    public static class_5455.class_6890 load(class_3300 resources) {
        class_5455.class_6890 access = new class_5455.class_6890();
        addBuiltIns(access);
        class_2378<class_5497> processorLists = access.add(new class_2378<>(class_7924.field_41247));
        // The processor entries are handed on as the raw JSON array; the game decodes each
        // processor with its codec.
        readAll(resources, "worldgen/processor_list", processorLists, json -> new class_5497(array(json.get("processors"), "processors")));
        class_2378<class_3195> structures = access.add(new class_2378<>(class_7924.field_41246));
        readAll(resources, "worldgen/structure", structures, WorldgenLoader::structure);
        class_2378<class_3785> pools = access.add(new class_2378<>(class_7924.field_41249));
        readAll(resources, "worldgen/template_pool", pools, json -> pool(json, processorLists));
        class_2378<class_7059> structureSets = access.add(new class_2378<>(class_7924.field_41248));
        readAll(resources, "worldgen/structure_set", structureSets, json -> structureSet(json, structures));
        class_2378<class_1959> biomes = access.add(new class_2378<>(class_7924.field_41236));
        readAll(resources, "worldgen/biome", biomes, class_1959::new);
        bindTags(resources, "tags/worldgen/biome", biomes);
        bindTags(resources, "tags/worldgen/structure", structures);
        LOGGER.info("Loaded {} biome(s) ({} tag(s)), {} structure(s) ({} tag(s)), {} structure set(s), {} template pool(s), {} processor list(s)",
                biomes.size(), biomes.tagKeys().size(), structures.size(), structures.tagKeys().size(),
                structureSets.size(), pools.size(), processorLists.size());
        return access;
    }

    /** Every static registry field of class_7923. */
    private static void addBuiltIns(class_5455 access) {
        for (Field field : class_7923.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && class_2378.class.isAssignableFrom(field.getType())) {
                try {
                    access.add((class_2378<?>) field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read built-in registry " + field.getName(), e);
                }
            }
        }
    }

    /** Reads <namespace>/<folder>/<path>.json of every namespace into the registry as <namespace>:<path>. */
    private static <T> void readAll(class_3300 resources, String folder, class_2378<T> registry, Function<JsonObject, T> decoder) {
        resources.listResources(folder, id -> id.method_12832().endsWith(".json")).forEach((file, resource) -> {
            class_2960 id = entryId(file, folder);
            try (Reader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                registry.register(id, decoder.apply(JsonParser.parseReader(reader).getAsJsonObject()));
            } catch (Exception e) {
                LOGGER.error("Failed to load {} {} from pack '{}': {}", registry.method_46765().method_29177(), id,
                        resource.method_14480(), e.getMessage());
            }
        });
    }

    private static class_2960 entryId(class_2960 file, String folder) {
        String path = file.method_12832();
        return class_2960.method_60655(file.method_12836(), path.substring(folder.length() + 1, path.length() - ".json".length()));
    }

    /**
     * Only the type and biomes keys are checked, and the raw JSON is kept. The game decodes the
     * whole structure with its codec, so a file with bad values in other fields passes here but
     * would fail in the game.
     */
    private static class_3195 structure(JsonObject json) {
        string(json, "type");
        if (!json.has("biomes")) {
            throw new IllegalArgumentException("No key biomes");
        }
        return new class_3195(json);
    }

    private static class_3785 pool(JsonObject json, class_2378<class_5497> processorLists) {
        class_2960 fallback = id(string(json, "fallback"));
        List<Pair<class_3784, Integer>> elements = new ArrayList<>();
        for (JsonElement entry : array(json.get("elements"), "elements")) {
            JsonObject weighted = object(entry, "pool entry");
            int weight = weighted.has("weight") ? weighted.get("weight").getAsInt() : 1;
            if (weight < 1 || weight > 150) {
                throw new IllegalArgumentException("Pool element weight outside of range [1;150]: " + weight);
            }
            elements.add(Pair.of(element(object(weighted.get("element"), "element"), processorLists), weight));
        }
        return new class_3785(fallback, elements);
    }

    private static class_3784 element(JsonObject json, class_2378<class_5497> processorLists) {
        String type = string(json, "element_type");
        type = type.contains(":") ? type : "minecraft:" + type;
        if (type.equals("minecraft:empty_pool_element")) {
            return class_3784.Empty.INSTANCE;
        }
        boolean legacy = type.equals("minecraft:legacy_single_pool_element");
        // Only single, legacy single and empty elements are decoded. The game also accepts list
        // and feature pool elements; here either one throws, so the whole pool file is logged and
        // left out.
        if (!legacy && !type.equals("minecraft:single_pool_element")) {
            throw new IllegalArgumentException("Unknown element type " + type);
        }
        class_2960 location = id(string(json, "location"));
        class_6880<class_5497> processors = processors(json.get("processors"), processorLists);
        String projectionName = string(json, "projection");
        class_3785.class_3786 projection = null;
        for (class_3785.class_3786 candidate : class_3785.class_3786.values()) {
            if (candidate.getName().equals(projectionName)) {
                projection = candidate;
            }
        }
        if (projection == null) {
            throw new IllegalArgumentException("Unknown projection " + projectionName);
        }
        return new class_3781(Either.left(location), processors, projection, legacy);
    }

    /** An id of a processor list, or an inline list ({"processors": [...]} or [...]) as a direct holder. */
    private static class_6880<class_5497> processors(JsonElement json, class_2378<class_5497> processorLists) {
        if (json == null) {
            throw new IllegalArgumentException("No key processors");
        }
        if (json.isJsonPrimitive()) {
            class_2960 id = id(json.getAsString());
            return processorLists.method_46746(class_5321.method_29179(class_7924.field_41247, id))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown processor list " + id));
        }
        return class_6880.method_40223(new class_5497(json.isJsonArray() ? json.getAsJsonArray()
                : array(object(json, "processors").get("processors"), "processors")));
    }

    /**
     * The placement is only checked for presence; it is neither decoded, as the game does, nor
     * kept. Each entry must name a structure already in the registry, which works here only
     * because load reads structures before structure sets.
     */
    private static class_7059 structureSet(JsonObject json, class_2378<class_3195> structures) {
        List<class_7059.class_7060> entries = new ArrayList<>();
        for (JsonElement entry : array(json.get("structures"), "structures")) {
            JsonObject object = object(entry, "structure entry");
            class_2960 id = id(string(object, "structure"));
            class_6880<class_3195> structure = structures.method_46746(class_5321.method_29179(class_7924.field_41246, id))
                    .orElseThrow(() -> new IllegalArgumentException("Unknown structure " + id));
            entries.add(class_7059.method_41146(structure, object.has("weight") ? object.get("weight").getAsInt() : 1));
        }
        if (!json.has("placement")) {
            throw new IllegalArgumentException("No key placement");
        }
        return new class_7059(entries);
    }

    /**
     * Binds every tag under the folder on the registry. The files of all packs are merged in pack
     * order ("replace": true drops what earlier packs gave); entries are ids, #tags, or {"id",
     * "required"}. A tag naming a missing required entry is not bound.
     */
    private static <T> void bindTags(class_3300 resources, String folder, class_2378<T> registry) {
        Map<class_2960, List<JsonElement>> raw = new LinkedHashMap<>();
        for (class_3262 pack : resources.packs()) {
            for (String namespace : pack.getNamespaces(class_3264.field_14190)) {
                pack.listResources(class_3264.field_14190, namespace, folder, (file, supplier) -> {
                    if (!file.method_12832().endsWith(".json")) {
                        return;
                    }
                    class_2960 tag = entryId(file, folder);
                    try (Reader reader = new InputStreamReader(supplier.get(), StandardCharsets.UTF_8)) {
                        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                        List<JsonElement> values = raw.computeIfAbsent(tag, k -> new ArrayList<>());
                        if (json.has("replace") && json.get("replace").getAsBoolean()) {
                            values.clear();
                        }
                        array(json.get("values"), "values").forEach(values::add);
                    } catch (Exception e) {
                        LOGGER.error("Failed to read tag {} of {} from pack '{}': {}", tag, registry.method_46765().method_29177(),
                                pack.packId(), e.getMessage());
                    }
                });
            }
        }
        Map<class_2960, List<class_2960>> resolved = new LinkedHashMap<>();
        for (class_2960 tag : raw.keySet()) {
            try {
                resolve(tag, raw, registry, resolved, new LinkedHashSet<>());
            } catch (IllegalArgumentException e) {
                LOGGER.error("Couldn't load tag {} of {}: {}", tag, registry.method_46765().method_29177(), e.getMessage());
            }
        }
        resolved.forEach((tag, ids) -> registry.bindTag(class_6862.method_40092(registry.method_46765(), tag), ids));
    }

    private static <T> List<class_2960> resolve(class_2960 tag, Map<class_2960, List<JsonElement>> raw, class_2378<T> registry,
                                               Map<class_2960, List<class_2960>> resolved, Set<class_2960> visiting) {
        if (resolved.containsKey(tag)) {
            return resolved.get(tag);
        }
        if (!visiting.add(tag)) {
            throw new IllegalArgumentException("Tag cycle through " + tag);
        }
        Set<class_2960> ids = new LinkedHashSet<>();
        for (JsonElement value : raw.get(tag)) {
            String name = value.isJsonObject() ? string(value.getAsJsonObject(), "id") : value.getAsString();
            boolean required = !value.isJsonObject() || !value.getAsJsonObject().has("required")
                    || value.getAsJsonObject().get("required").getAsBoolean();
            if (name.startsWith("#")) {
                class_2960 nested = id(name.substring(1));
                if (raw.containsKey(nested)) {
                    ids.addAll(resolve(nested, raw, registry, resolved, visiting));
                } else if (required) {
                    throw new IllegalArgumentException("Missing referenced tag #" + nested);
                }
            } else {
                class_2960 id = id(name);
                if (registry.method_10250(id)) {
                    ids.add(id);
                } else if (required) {
                    throw new IllegalArgumentException("Missing required entry " + id);
                }
            }
        }
        visiting.remove(tag);
        List<class_2960> result = List.copyOf(ids);
        resolved.put(tag, result);
        return result;
    }

    private static class_2960 id(String value) {
        class_2960 id = class_2960.method_12829(value);
        if (id == null) {
            throw new IllegalArgumentException("Not a valid resource location: " + value);
        }
        return id;
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) {
            throw new IllegalArgumentException("No key " + key);
        }
        return value.getAsString();
    }

    private static JsonObject object(JsonElement json, String what) {
        if (json == null || !json.isJsonObject()) {
            throw new IllegalArgumentException("Not an object: " + what);
        }
        return json.getAsJsonObject();
    }

    private static JsonArray array(JsonElement json, String key) {
        if (json == null || !json.isJsonArray()) {
            throw new IllegalArgumentException("No list " + key);
        }
        return json.getAsJsonArray();
    }
}
