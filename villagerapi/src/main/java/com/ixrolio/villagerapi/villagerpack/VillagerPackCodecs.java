/*
 * Shared JSON helpers of the villagerpack trade and biome readers. forEachJson hands every JSON
 * object under a pack folder to a callback in a stable order, logging and skipping files that
 * don't parse. setRegistryLookup keeps the registries of the current build, which
 * parseLegacyTrade uses to look up items. loadTagNamespaceMap tells, for each structure tag path a
 * pack defines, the namespace it lives in, so bare exploration map destinations can be completed.
 * resolveProfessionId gives a profession a namespace, and parseLegacyTrade turns a plain
 * buy_a/buy_b/sell trade into a listing.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_1297;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3853;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_6880;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9306;
import net.minecraft.class_9329;
import net.minecraft.class_9428;

public final class VillagerPackCodecs {
    private static final int DEFAULT_MAX_USES = 12;
    private static final int DEFAULT_XP = 1;
    private static final float DEFAULT_PRICE_MULTIPLIER = 0.05F;

    /** The registries of the current trade build; null until the first build. */
    private static volatile class_7225.class_7874 registryLookup;

    private VillagerPackCodecs() {
    }

    public static void setRegistryLookup(class_7225.class_7874 registries) {
        registryLookup = registries;
    }

    /**
     * Hands every JSON object found under the folder, in sub-folders too, to the consumer, sorted
     * by relative path. A missing folder gives nothing; a file that can't be read or isn't a JSON
     * object is logged with the label and skipped.
     */
    public static void forEachJson(Path folder, String label, Consumer<JsonObject> consumer) {
        for (Path file : listJson(folder, label)) {
            JsonElement json;
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                json = JsonParser.parseReader(reader);
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("Failed to read {} file '{}': {}", label, file, e.getMessage());
                continue;
            }
            if (!json.isJsonObject()) {
                VillagerAPI.LOGGER.error("{} file '{}' is not a JSON object, skipping it", label, file);
                continue;
            }
            consumer.accept(json.getAsJsonObject());
        }
    }

    private static List<Path> listJson(Path folder, String label) {
        if (folder == null || !Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(folder)) {
            // Sorted on the relative path with '/' separators, so folders and zips give one order.
            return files.filter(Files::isRegularFile)
                    .filter(file -> file.getFileName().toString().endsWith(".json"))
                    .sorted(Comparator.comparing((Path file) -> folder.relativize(file).toString().replace('\\', '/')))
                    .toList();
        } catch (IOException e) {
            VillagerAPI.LOGGER.error("Failed to list {} files in '{}': {}", label, folder, e.getMessage());
            return List.of();
        }
    }

    /**
     * Maps each structure tag path under data/<ns>/tags/worldgen/structure/ of the pack to its
     * namespace. When several namespaces define the same path, the pack's own namespace wins,
     * otherwise the first namespace in sorted order.
     */
    public static Map<String, String> loadTagNamespaceMap(String namespace, Path root) {
        Map<String, String> result = new HashMap<>();
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) {
            return result;
        }
        List<Path> namespaces = new ArrayList<>();
        try (Stream<Path> children = Files.list(data)) {
            children.filter(Files::isDirectory).sorted(Comparator.comparing(path -> path.getFileName().toString())).forEach(namespaces::add);
        } catch (IOException e) {
            VillagerAPI.LOGGER.error("Failed to list the data namespaces of '{}': {}", root, e.getMessage());
            return result;
        }
        for (Path namespaceFolder : namespaces) {
            String tagNamespace = namespaceFolder.getFileName().toString().replace("/", "");
            Path tags = namespaceFolder.resolve("tags/worldgen/structure");
            for (Path file : listJson(tags, "structure tag")) {
                String relative = tags.relativize(file).toString().replace('\\', '/');
                String path = relative.substring(0, relative.length() - ".json".length());
                if (tagNamespace.equals(namespace)) {
                    result.put(path, tagNamespace);
                } else {
                    result.putIfAbsent(path, tagNamespace);
                }
            }
        }
        return result;
    }

    /**
     * Gives a profession id its namespace: a namespaced id stays as written, a bare name is a
     * vanilla profession when minecraft has it, else one of the pack's namespace.
     */
    public static String resolveProfessionId(String profession, String namespace) {
        String trimmed = profession.trim();
        if (trimmed.contains(":")) {
            return trimmed;
        }
        class_2960 vanilla = class_2960.method_12829("minecraft:" + trimmed);
        if (vanilla != null && class_7923.field_41195.method_10250(vanilla)) {
            return vanilla.toString();
        }
        return namespace + ":" + trimmed;
    }

    /**
     * A listing for a plain legacy trade: buy_a, optional buy_b and sell, each an item id or an
     * object with "item" (or "id") and "count", plus max_uses, xp and price_multiplier. Returns
     * null, with a log line, when the trade can't be read. A sell object with "item_type"
     * "explorer_map" gives the vanilla explorer map listing (see explorerMap).
     */
    public static class_3853.class_1652 parseLegacyTrade(JsonObject source) {
        try {
            if (!source.has("buy_a") || !source.has("sell")) {
                VillagerAPI.LOGGER.error("Legacy trade {} needs both 'buy_a' and 'sell', skipping it", source);
                return null;
            }
            if (source.get("sell").isJsonObject() && source.getAsJsonObject("sell").has("item_type")) {
                return explorerMap(source);
            }
            LegacyItem buyA = LegacyItem.parse(source.get("buy_a"));
            Optional<LegacyItem> buyB = source.has("buy_b") ? Optional.of(LegacyItem.parse(source.get("buy_b"))) : Optional.empty();
            LegacyItem sell = LegacyItem.parse(source.get("sell"));
            int maxUses = source.has("max_uses") ? source.get("max_uses").getAsInt() : DEFAULT_MAX_USES;
            int xp = source.has("xp") ? source.get("xp").getAsInt() : DEFAULT_XP;
            float priceMultiplier = source.has("price_multiplier") ? source.get("price_multiplier").getAsFloat() : DEFAULT_PRICE_MULTIPLIER;
            return new LegacyTrade(buyA, buyB, sell, maxUses, xp, priceMultiplier);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to parse legacy trade {}: {}", source, e.getMessage());
            return null;
        }
    }

    /**
     * A legacy explorer map: buy_a emeralds (and a compass, as vanilla asks) for a map of the
     * nearest structure of sell's "destination" tag, marked with its "decoration" and named "name",
     * e.g. {"buy_a":{"item":"minecraft:emerald","count":13},"sell":{"item_type":"explorer_map",
     * "destination":"#minecraft:village","decoration":"minecraft:village_plains","name":"Village Map"}}.
     */
    private static class_3853.class_1652 explorerMap(JsonObject source) {
        JsonObject sell = source.getAsJsonObject("sell");
        if (!sell.get("item_type").getAsString().equals("explorer_map") || !sell.has("destination") || !sell.has("decoration")) {
            VillagerAPI.LOGGER.error("Legacy trade {} needs an 'item_type' of 'explorer_map' with 'destination' and 'decoration', skipping it", source);
            return null;
        }
        LegacyItem buyA = LegacyItem.parse(source.get("buy_a"));
        if (buyA.item().comp_349() != class_1802.field_8687) {
            throw new IllegalArgumentException("an explorer map is bought with emeralds");
        }
        String destination = sell.get("destination").getAsString().trim();
        class_2960 tag = class_2960.method_60654(destination.startsWith("#") ? destination.substring(1) : destination);
        class_2960 decorationId = class_2960.method_60654(sell.get("decoration").getAsString().trim());
        class_6880<class_9428> decoration = class_7923.field_50078.method_10223(decorationId)
                .orElseThrow(() -> new IllegalArgumentException("unknown map decoration '" + decorationId + "'"));
        return new class_3853.class_1654(buyA.count(), class_6862.method_40092(class_7924.field_41246, tag),
                sell.has("name") ? sell.get("name").getAsString() : "filled_map." + tag.method_12832(), decoration,
                source.has("max_uses") ? source.get("max_uses").getAsInt() : DEFAULT_MAX_USES,
                source.has("xp") ? source.get("xp").getAsInt() : DEFAULT_XP);
    }

    private static class_2378<class_1792> items() {
        class_7225.class_7874 registries = registryLookup;
        return registries == null ? class_7923.field_41178
                : registries.<class_1792>lookup(class_7924.field_41197).orElse(class_7923.field_41178);
    }

    /** An item and a count of a legacy trade. */
    private record LegacyItem(class_6880<class_1792> item, int count) {
        static LegacyItem parse(JsonElement element) {
            String id;
            int count = 1;
            if (element.isJsonPrimitive()) {
                id = element.getAsString();
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                JsonElement idElement = object.has("item") ? object.get("item") : object.get("id");
                if (idElement == null) {
                    throw new IllegalArgumentException("item is missing 'item' or 'id'");
                }
                id = idElement.getAsString();
                if (object.has("count")) {
                    count = object.get("count").getAsInt();
                }
            } else {
                throw new IllegalArgumentException("item must be an id or an object");
            }
            class_2960 itemId = class_2960.method_60654(id.trim());
            class_6880<class_1792> item = items().method_10223(itemId)
                    .orElseThrow(() -> new IllegalArgumentException("unknown item '" + itemId + "'"));
            if (item.comp_349() == class_1802.field_8162 || count < 1) {
                throw new IllegalArgumentException("'" + itemId + "' x" + count + " is not a tradable item");
            }
            return new LegacyItem(item, count);
        }

        class_9306 toCost() {
            return new class_9306(item, Math.min(count, item.comp_349().method_7882()), class_9329.field_49597);
        }
    }

    /** A fixed legacy trade; every offer gets its own result stack. */
    private record LegacyTrade(LegacyItem buyA, Optional<LegacyItem> buyB, LegacyItem sell, int maxUses, int xp,
                               float priceMultiplier) implements class_3853.class_1652 {
        @Override
        public class_1914 method_7246(class_3218 level, class_1297 trader, class_5819 random) {
            return new class_1914(buyA.toCost(), buyB.map(LegacyItem::toCost), new class_1799(sell.item(), sell.count()),
                    maxUses, xp, priceMultiplier);
        }
    }
}
