package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Tracks the order in which villager packs are processed, and optionally lets
 * the user reorder them.
 *
 * <p>By default packs are sorted by name; when {@code manualOrderingEnabled} is
 * turned on in {@code villagerpacks_order.json} (file lives in the
 * {@code villagerpacks} folder alongside all the packs), the position of each
 * pack in {@code packOrder} determines its priority instead - packs not listed
 * yet fall back to alphabetical order after all manually ordered ones.
 */
public final class VillagerPackOrderConfig {

    public static final String FILE_NAME = "villagerpacks_order.json";

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static boolean loaded;
    private static boolean readFailed;
    private static boolean manualOrderingEnabled;
    private static List<String> packOrder = new ArrayList<>();

    private VillagerPackOrderConfig() {
    }

    private static Path getFile() {
        return CommonPlatformHelper.getGameDirectory()
                .resolve("villagerpacks")
                .resolve(FILE_NAME);
    }

    private static void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;

        Path file = getFile();
        if (!Files.exists(file)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            if (!root.isJsonObject()) {
                VillagerAPI.LOGGER.error("{} is not a JSON object, manual ordering disabled for this session and the file will not be modified", FILE_NAME);
                readFailed = true;
                return;
            }
            JsonObject json = root.getAsJsonObject();
            if (json.has("manualOrderingEnabled") && json.get("manualOrderingEnabled").isJsonPrimitive()) {
                manualOrderingEnabled = json.get("manualOrderingEnabled").getAsBoolean();
            }
            if (json.has("packOrder") && json.get("packOrder").isJsonArray()) {
                for (JsonElement element : json.getAsJsonArray("packOrder")) {
                    if (element.isJsonPrimitive()) {
                        String name = element.getAsString();
                        if (!packOrder.contains(name)) {
                            packOrder.add(name);
                        }
                    }
                }
            }
            VillagerAPI.LOGGER.info("Loaded {} (manual ordering: {})", FILE_NAME, manualOrderingEnabled);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to read {}, manual ordering disabled for this session and the file will not be modified", FILE_NAME, e);
            manualOrderingEnabled = false;
            packOrder = new ArrayList<>();
            readFailed = true;
        }
    }

    /**
     * Merges the given detected pack names into {@code packOrder} and writes
     * the result to disk when it changed. Only detected packs are kept; with
     * manual ordering, already listed packs keep their relative order and newly
     * detected ones are appended alphabetically.
     */
    public static synchronized void sync(Collection<String> detectedNames) {
        ensureLoaded();

        List<String> automatic = automaticOrder(detectedNames);
        List<String> updated = new ArrayList<>();

        if (manualOrderingEnabled) {
            // Preserve the user's existing relative order for anything already present.
            for (String name : packOrder) {
                if (automatic.contains(name) && !updated.contains(name)) {
                    updated.add(name);
                }
            }
            // Append newly detected packs after the user's curated ones, in
            // alphabetical order. Reordering a new pack to whatever position
            // the user wants still works - they just edit packOrder on disk.
            for (String name : automatic) {
                if (!updated.contains(name)) {
                    updated.add(name);
                }
            }
        } else {
            // manualOrderingEnabled is false: load order ignores packOrder
            // entirely, so include only what's actually on disk.
            updated.addAll(automatic);
        }

        boolean changed = !updated.equals(packOrder) || !Files.exists(getFile());
        packOrder = updated;
        if (changed && !readFailed) {
            write();
        }
    }

    /**
     * Returns a new list of the items sorted by load priority: their position in
     * {@code packOrder} when manual ordering is enabled, otherwise alphabetical
     * by name. Items whose name isn't found in packOrder fall back to
     * alphabetical order after all named ones.
     */
    public static synchronized <T> List<T> sort(Collection<T> items, Function<T, String> nameExtractor) {
        ensureLoaded();

        List<T> sorted = new ArrayList<>(items);
        Comparator<T> byName = Comparator.comparing(nameExtractor);
        if (manualOrderingEnabled) {
            Map<String, Integer> positions = new HashMap<>();
            for (int i = 0; i < packOrder.size(); i++) {
                positions.putIfAbsent(packOrder.get(i), i);
            }
            sorted.sort(Comparator
                    .comparingInt((T item) -> positions.getOrDefault(nameExtractor.apply(item), Integer.MAX_VALUE))
                    .thenComparing(byName));
        } else {
            sorted.sort(byName);
        }
        return sorted;
    }

    public static synchronized boolean isManualOrderingEnabled() {
        ensureLoaded();
        return manualOrderingEnabled;
    }

    /**
     * Returns a copy of the current pack order.
     */
    public static synchronized List<String> getPackOrder() {
        ensureLoaded();
        return new ArrayList<>(packOrder);
    }

    private static List<String> automaticOrder(Collection<String> names) {
        List<String> result = new ArrayList<>();
        for (String name : names) {
            if (!result.contains(name)) {
                result.add(name);
            }
        }
        Collections.sort(result);
        return result;
    }

    private static void write() {
        Path file = getFile();
        JsonObject json = new JsonObject();
        json.addProperty("manualOrderingEnabled", manualOrderingEnabled);
        JsonArray order = new JsonArray();
        packOrder.forEach(order::add);
        json.add("packOrder", order);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(json), StandardCharsets.UTF_8);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to write {}", FILE_NAME, e);
        }
    }
}
