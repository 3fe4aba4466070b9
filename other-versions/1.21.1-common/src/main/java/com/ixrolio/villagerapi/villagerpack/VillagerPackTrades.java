/*
 * Reads every discovered villagerpack's base and biome trade files into per-pack, per-profession,
 * per-level buckets, then merges each registered profession's buckets into immutable level plans
 * that getPlan serves. rebuild parses all packs first, with base files before biome files within a
 * pack. It then groups the parsed packs by profession in discovery order and resolves each level
 * by walking that order. The finished map and the provider it was built for live in two volatile
 * statics, so getPlan reflects the current registries only after ensureBuilt or rebuild has run
 * for them.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.npc.VillagerProfession;
import net.minecraft.world.entity.npc.VillagerTrades;

/**
 * Builds and caches the effective per-level trade plans of every discovered villagerpack.
 *
 * <p>A profession can have trade files in several packs. Their definitions are merged per
 * level: packs are walked in discovery order, and the walk stops once a pack sets
 * {@code replace} for that level. The cache is rebuilt whenever it is requested with a
 * different registry provider than the one it was built for.
 */
public final class VillagerPackTrades {

    /**
     * Outer key is the profession id and inner key the villager level. The whole map is swapped at
     * once on rebuild, so a reader sees either the old set of plans or the new one, never a
     * half-built mix.
     */
    private static volatile Map<ResourceLocation, Map<Integer, VillagerPackTradeSelector.LevelPlan>> plans = Map.of();
    /**
     * Compared by reference, not equals, so an equal but distinct provider still triggers a
     * rebuild.
     */
    private static volatile HolderLookup.Provider builtFor;

    private VillagerPackTrades() {
    }

    /** The merged plan for a level, or {@code null} if no villagerpack touches it. */
    public static VillagerPackTradeSelector.LevelPlan getPlan(ResourceLocation professionId, int level) {
        // Needed because the map produced by Map.copyOf throws NullPointerException on a null key
        // lookup rather than returning null.
        if (professionId == null) {
            return null;
        }
        var levels = plans.get(professionId);
        return levels == null ? null : levels.get(level);
    }

    /** Rebuilds the cache if it has not been built against {@code registries} yet. */
    public static void ensureBuilt(HolderLookup.Provider registries) {
        // Lock-free fast path: the volatile read of builtFor skips the monitor once the cache
        // matches. A null provider leaves whatever cache exists untouched.
        if (registries == null || builtFor == registries) {
            return;
        }
        synchronized (VillagerPackTrades.class) {
            // Re-checked under the lock so that, when two threads arrive with the same new
            // provider, only the first rebuilds and the second returns.
            if (builtFor != registries) {
                rebuild(registries);
            }
        }
    }

    /**
     * Shares the class monitor with ensureBuilt, so rebuilds never overlap. It can also be called
     * directly to force a rebuild for a provider the cache already matches.
     */
    public static synchronized void rebuild(HolderLookup.Provider registries) {
        Map<ResourceLocation, Map<Integer, VillagerPackTradeSelector.LevelPlan>> result = new HashMap<>();
        RegistryOps<JsonElement> ops = registries.createSerializationContext(JsonOps.INSTANCE);
        // Handed to the codecs before any pack is parsed, because the parse callbacks below go
        // through VillagerPackCodecs.
        VillagerPackCodecs.setRegistryLookup(registries);

        // A fresh loader is created on every rebuild, so packs are discovered anew each time
        // rather than reused from the previous build.
        VillagerPackLoader loader = new VillagerPackLoader(CommonPlatformHelper.getGameDirectory());
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();
        try {
            // Packs keep their discovery order, so every merge below walks the
            // list in that order and can stop at the first replace.
            List<PackTrades> allPackTrades = new ArrayList<>();
            for (var pack : packs) {
                // Packs without a config contribute nothing and are never parsed.
                if (!pack.hasConfig()) {
                    continue;
                }
                allPackTrades.add(parsePack(pack, ops));
            }

            // The insertion order keeps professions in first-seen order, and each list keeps pack
            // discovery order because allPackTrades is walked in order.
            Map<String, List<PackTrades>> byProfession = new LinkedHashMap<>();
            for (var packTrades : allPackTrades) {
                for (String professionId : packTrades.professions.keySet()) {
                    byProfession.computeIfAbsent(professionId, k -> new ArrayList<>()).add(packTrades);
                }
            }

            for (var entry : byProfession.entrySet()) {
                // Isolated per profession so one broken profession is logged and skipped while the
                // others are still resolved.
                try {
                    resolveProfession(entry.getKey(), entry.getValue(), result);
                } catch (Exception exception) {
                    VillagerAPI.LOGGER.error("Failed to build trades for profession '{}'", entry.getKey(), exception);
                }
            }
        } catch (Exception exception) {
            // After this catch the method still publishes whatever result holds and sets builtFor.
            // ensureBuilt therefore does not retry for the same provider after a partial failure.
            VillagerAPI.LOGGER.error("Failed to build villagerpack trades", exception);
        } finally {
            // Packs are closed only after every pack's files have been read and resolved, and also
            // when parsing threw.
            for (var pack : packs) {
                pack.close();
            }
        }

        // The outer map becomes immutable. The inner per-level maps are the HashMaps created in
        // resolveProfession.
        plans = Map.copyOf(result);
        // Written after plans, so a thread whose volatile read in ensureBuilt sees this provider
        // also sees the new plans.
        builtFor = registries;
        VillagerAPI.LOGGER.info("Built villagerpack trades for {} profession(s): {}", result.size(), result.keySet());
    }

    private static PackTrades parsePack(VillagerPackLoader.VillagerPack pack, RegistryOps<JsonElement> ops) {
        var packTrades = new PackTrades(pack.getName(), pack.getNamespace());
        Path root = pack.getRootPath();
        // Loaded once per pack and shared by both the base and biome passes.
        Map<String, String> tagNamespaceMap = VillagerPackCodecs.loadTagNamespaceMap(pack.getNamespace(), root);

        // Base files are read before biome files. Because tradeListAmount is first-wins, a base
        // file's amount for a level takes precedence over a biome file's.
        VillagerPackCodecs.forEachJson(root.resolve("villagers/trades"), "trade",
                json -> parseBaseTrades(packTrades, json, ops, tagNamespaceMap));
        VillagerPackCodecs.forEachJson(root.resolve("villagers/biome_trades"), "biome trade",
                json -> parseBiomeTrades(packTrades, json, ops, tagNamespaceMap));
        return packTrades;
    }

    private static void parseBaseTrades(PackTrades packTrades, JsonObject json,
                                        RegistryOps<JsonElement> ops, Map<String, String> tagNamespaceMap) {
        // Files without a profession or a levels object are skipped with no warning.
        if (!json.has("profession") || !json.has("levels") || !json.get("levels").isJsonObject()) {
            return;
        }
        String professionId = VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(),
                packTrades.namespace);
        // The profession entry is created before any level is validated. A file whose levels are
        // all invalid still puts the profession into rebuild's grouping, where it resolves to no
        // levels.
        var profession = packTrades.profession(professionId);
        JsonObject levels = json.getAsJsonObject("levels");
        for (String levelKey : levels.keySet()) {
            // Keys are trimmed and parsed as plain ints with no range check, so " 2 " and "2" land
            // in the same bucket and "0" or "-1" are accepted.
            Integer level = parseLevel(levelKey, professionId, packTrades.packKey);
            if (level == null) {
                continue;
            }
            String context = "level " + level + " of '" + professionId + "' in villagerpack '" + packTrades.packKey + "'";
            JsonElement levelElement = levels.get(levelKey);

            JsonArray trades = null;
            boolean replace = false;
            Integer tradeListAmount = null;
            Integer maxSize = null;
            boolean maxReplace = false;

            // The array shorthand carries trades only, with no replace, amount or max.
            if (levelElement.isJsonArray()) {
                trades = levelElement.getAsJsonArray();
            } else if (levelElement.isJsonObject()) {
                JsonObject levelObject = levelElement.getAsJsonObject();
                if (levelObject.has("trades") && levelObject.get("trades").isJsonArray()) {
                    trades = levelObject.getAsJsonArray("trades");
                }
                replace = readBoolean(levelObject, "replace");
                tradeListAmount = readInt(levelObject, "trade_list_amount", context);
                if (levelObject.has("trade_list_max")) {
                    JsonElement maxElement = levelObject.get("trade_list_max");
                    if (maxElement.isJsonObject()) {
                        JsonObject maxObject = maxElement.getAsJsonObject();
                        Integer size = readInt(maxObject, "size", context + " trade_list_max");
                        // A size of zero or less discards the whole trade_list_max, including its
                        // replace flag.
                        if (size != null && size > 0) {
                            maxSize = size;
                            maxReplace = readBoolean(maxObject, "replace");
                        } else {
                            VillagerAPI.LOGGER.warn("trade_list_max for {} needs a positive 'size', ignoring it", context);
                        }
                    } else {
                        VillagerAPI.LOGGER.warn("trade_list_max for {} must be an object with 'size' and 'replace', ignoring it", context);
                    }
                }
                // An object counts as empty only when none of trades, replace, trade_list_amount
                // or a valid trade_list_max is present. An object holding just replace=true is
                // kept, so it can clear a level without adding trades.
                if (trades == null && !replace && tradeListAmount == null && maxSize == null) {
                    VillagerAPI.LOGGER.warn("{} has no trades, skipping", context);
                    continue;
                }
            } else {
                continue;
            }

            var levelTrades = profession.level(level);
            // Sticky within a pack: once any file sets replace for this level, a later file
            // without it cannot clear it.
            if (replace) {
                levelTrades.replace = true;
            }
            // First file wins. Example: files declaring amounts 2 then 5 for the same level leave
            // 2.
            if (tradeListAmount != null && levelTrades.tradeListAmount == null) {
                levelTrades.tradeListAmount = tradeListAmount;
            }
            // The first file of this pack to declare a max for the level decides it.
            if (maxSize != null && levelTrades.maxSize == null) {
                levelTrades.maxSize = maxSize;
                levelTrades.maxReplace = maxReplace;
            }
            if (trades != null) {
                // A null variant set marks these as base listings rather than biome-restricted
                // ones.
                addTrades(packTrades, levelTrades, trades, null, ops, tagNamespaceMap, context);
            }
        }
    }

    private static void parseBiomeTrades(PackTrades packTrades, JsonObject json,
                                         RegistryOps<JsonElement> ops, Map<String, String> tagNamespaceMap) {
        if (!json.has("profession") || !json.has("biome_overrides") || !json.get("biome_overrides").isJsonObject()) {
            return;
        }
        String professionId = VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(),
                packTrades.namespace);
        JsonObject biomeOverrides = json.getAsJsonObject("biome_overrides");
        // Each key is a comma-separated list of villager types. For example, "plains,
        // minecraft:snow" in a pack with namespace example yields example:plains and
        // minecraft:snow.
        for (String biomeTypeKey : biomeOverrides.keySet()) {
            JsonElement biomeElement = biomeOverrides.get(biomeTypeKey);
            // Malformed entries and entries without a levels object are skipped silently.
            if (!biomeElement.isJsonObject()) {
                continue;
            }
            JsonElement levelsElement = biomeElement.getAsJsonObject().get("levels");
            if (levelsElement == null || !levelsElement.isJsonObject()) {
                continue;
            }
            Set<ResourceLocation> variants = parseVariants(biomeTypeKey, packTrades.namespace,
                    professionId, packTrades.packKey);
            if (variants.isEmpty()) {
                VillagerAPI.LOGGER.warn("Biome trade key '{}' for profession '{}' in villagerpack '{}' has no valid villager types, skipping",
                        biomeTypeKey, professionId, packTrades.packKey);
                continue;
            }
            // Unlike base files, the profession entry is only created once the key yields at least
            // one variant.
            var profession = packTrades.profession(professionId);
            JsonObject levels = levelsElement.getAsJsonObject();
            for (String levelKey : levels.keySet()) {
                Integer level = parseLevel(levelKey, professionId, packTrades.packKey);
                if (level == null) {
                    continue;
                }
                String context = "biome trades '" + biomeTypeKey + "' level " + level +
                        " of '" + professionId + "' in villagerpack '" + packTrades.packKey + "'";
                JsonElement levelElement = levels.get(levelKey);

                JsonArray trades = null;
                boolean replace = false;
                Integer tradeListAmount = null;
                // Biome levels accept no trade_list_max, so the max is only ever set from base
                // files.
                if (levelElement.isJsonArray()) {
                    trades = levelElement.getAsJsonArray();
                } else if (levelElement.isJsonObject()) {
                    JsonObject levelObject = levelElement.getAsJsonObject();
                    if (levelObject.has("trades") && levelObject.get("trades").isJsonArray()) {
                        trades = levelObject.getAsJsonArray("trades");
                    }
                    // `replace` on a biome entry is recorded per villager variant
                    // instead of for the whole level.
                    replace = readBoolean(levelObject, "replace");
                    tradeListAmount = readInt(levelObject, "trade_list_amount", context);
                } else {
                    continue;
                }
                // Empty biome levels are skipped without the warning that base levels get.
                if (trades == null && !replace && tradeListAmount == null) {
                    continue;
                }
                var levelTrades = profession.level(level);
                if (replace) {
                    // Accumulates across every biome file and key in the pack. The resolver turns
                    // these into excluded variants for the merged level.
                    levelTrades.replacedVariants.addAll(variants);
                }
                if (tradeListAmount != null && levelTrades.tradeListAmount == null) {
                    levelTrades.tradeListAmount = tradeListAmount;
                }
                if (trades != null) {
                    addTrades(packTrades, levelTrades, trades, variants, ops, tagNamespaceMap, context);
                }
            }
        }
    }

    /**
     * Appends in array order to levelTrades.trades. The same list receives both base and biome
     * listings, told apart by the variants value.
     */
    private static void addTrades(PackTrades packTrades, LevelTrades levelTrades, JsonArray trades,
                                  Set<ResourceLocation> variants, RegistryOps<JsonElement> ops,
                                  Map<String, String> tagNamespaceMap, String context) {
        int index = 0;
        for (JsonElement tradeElement : trades) {
            // Counted before the type check, so the number in messages is the 1-based position in
            // the array even when non-object entries are skipped.
            index++;
            if (!tradeElement.isJsonObject()) {
                continue;
            }
            JsonObject source = tradeElement.getAsJsonObject();
            String description = "trade " + index + " in " + context;
            Integer weight = readInt(source, "trade_list_weight", description);
            // A missing or non-numeric weight falls back to 1. An explicit weight of zero or less
            // drops the trade without a message.
            int resolvedWeight = weight == null ? 1 : weight;
            if (resolvedWeight <= 0) {
                continue;
            }

            VillagerTrades.ItemListing listing;
            // The new format is checked first, so an object that also carries buy_a or sell is
            // still parsed as the new format.
            if (VillagerPackTradeListing.isNewFormat(source)) {
                listing = VillagerPackTradeListing.parse(source, ops, packTrades.namespace, tagNamespaceMap, description);
            } else if (source.has("buy_a") || source.has("sell")) {
                listing = VillagerPackCodecs.parseLegacyTrade(source);
            } else {
                VillagerAPI.LOGGER.error("{} has neither 'wants'/'gives' nor 'buy_a'/'sell', skipping it", description);
                listing = null;
            }
            // A null listing, whether from either parser or the fallback above, adds nothing and
            // does not stop the remaining trades.
            if (listing != null) {
                levelTrades.trades.add(new VillagerPackTradeSelector.WeightedListing(listing, resolvedWeight, variants));
            }
        }
    }

    /** Merges one profession's pack entries, in pack order, into final level plans. */
    private static void resolveProfession(String professionId, List<PackTrades> chain,
                                          Map<ResourceLocation, Map<Integer, VillagerPackTradeSelector.LevelPlan>> result) {
        ResourceLocation id = ResourceLocation.tryParse(professionId);
        if (id == null) {
            VillagerAPI.LOGGER.warn("Invalid profession id '{}' in villagerpack trades, skipping", professionId);
            return;
        }
        if (!BuiltInRegistries.VILLAGER_PROFESSION.containsKey(id)) {
            VillagerAPI.LOGGER.warn("Profession '{}' is not registered, its villagerpack trades are ignored",
                    professionId);
            return;
        }

        Set<Integer> levels = new TreeSet<>();
        for (var packTrades : chain) {
            // Every pack in chain was grouped under this profession, so get never returns null
            // here. The TreeSet yields the union of levels in ascending order.
            levels.addAll(packTrades.professions.get(professionId).levels.keySet());
        }

        Map<String, Integer> summary = new LinkedHashMap<>();
        for (int level : levels) {
            List<PackLevel> included = new ArrayList<>();
            boolean replaced = false;
            // Packs are walked in discovery order and the walk stops after the first replacing
            // pack. Example: A, B(replace), C at level 2 gives included [A, B], C is ignored, and
            // the plan is flagged as not keeping the profession's own trades.
            for (var packTrades : chain) {
                var levelTrades = packTrades.professions.get(professionId).levels.get(level);
                if (levelTrades == null) {
                    continue;
                }
                included.add(new PackLevel(packTrades, levelTrades));
                if (levelTrades.replace) {
                    replaced = true;
                    break;
                }
            }
            if (included.isEmpty()) {
                continue;
            }

            Set<ResourceLocation> excludedVariants = new LinkedHashSet<>();
            for (var packLevel : included) {
                // Only included packs count, so biome replaces in packs after a replacing pack are
                // ignored along with their trades.
                excludedVariants.addAll(packLevel.levelTrades().replacedVariants);
            }

            // Groups are built in the reverse of the merge order.
            List<PackLevel> groupOrder = new ArrayList<>(included);
            // For included [A, B] the groups come out [B, A], so the replacing or last-merged
            // pack's group is first.
            Collections.reverse(groupOrder);
            List<VillagerPackTradeSelector.GroupPlan> groups = new ArrayList<>();
            int tradeCount = 0;
            for (var packLevel : groupOrder) {
                var levelTrades = packLevel.levelTrades();
                // An amount of zero or less drops that pack's whole group while its flags and max
                // still count. A null amount is passed on as null.
                if (levelTrades.tradeListAmount != null && levelTrades.tradeListAmount <= 0) {
                    VillagerAPI.LOGGER.debug("Villagerpack '{}' offers no trades at level {} of '{}' (trade_list_amount {})",
                            packLevel.packTrades().packKey, level, professionId, levelTrades.tradeListAmount);
                    continue;
                }
                // Packs that only set flags or a max add no group.
                if (levelTrades.trades.isEmpty()) {
                    continue;
                }
                groups.add(new VillagerPackTradeSelector.GroupPlan(List.copyOf(levelTrades.trades),
                        levelTrades.tradeListAmount));
                tradeCount += levelTrades.trades.size();
            }
            // Summed in merge order, not the reversed group order.
            Integer maxTrades = resolveMaxTrades(included);
            // A plan is stored even when groups is empty. For example, a replace with no trades
            // yields a level with no pack trades and the original ones dropped.
            result.computeIfAbsent(id, k -> new HashMap<>())
                    .put(level, new VillagerPackTradeSelector.LevelPlan(
                            !replaced, Set.copyOf(excludedVariants), List.copyOf(groups), maxTrades));
            // Replace takes priority. Otherwise the label depends only on whether the static trade
            // tables already list trades at this level, and is used for logging alone.
            String action = replaced ? "Replaced" : (hasOriginalTrades(id, level) ? "Merged into" : "Defined");
            VillagerAPI.LOGGER.debug("{} level {} of '{}' with {} trade(s) from villagerpacks{}",
                    action, level, professionId, tradeCount,
                    maxTrades != null ? " (max " + maxTrades + " offered)" : "");
            summary.merge(action, 1, Integer::sum);
        }
        VillagerAPI.LOGGER.info("Villagerpack trades for '{}': {}",
                professionId, describeSummary(summary));
    }

    /** Whether the profession already has regular or experimental trades at this level. */
    private static boolean hasOriginalTrades(ResourceLocation professionId, int level) {
        VillagerProfession profession = BuiltInRegistries.VILLAGER_PROFESSION.get(professionId);
        // Both tables are consulted, so a level present only in the experimental table still
        // counts as merged.
        return hasListings(VillagerTrades.TRADES.get(profession), level)
                || hasListings(VillagerTrades.EXPERIMENTAL_TRADES.get(profession), level);
    }

    private static boolean hasListings(Int2ObjectMap<VillagerTrades.ItemListing[]> levels, int level) {
        // The profession may be absent from a table, which yields null here.
        if (levels == null) {
            return false;
        }
        var listings = levels.get(level);
        return listings != null && listings.length > 0;
    }

    private static String describeSummary(Map<String, Integer> summary) {
        List<String> parts = new ArrayList<>();
        // The fixed list sets the output order regardless of insertion order. For example,
        // {Replaced=1, Defined=2} gives "defined 2 levels, replaced 1 level".
        for (String action : List.of("Defined", "Merged into", "Replaced")) {
            Integer count = summary.get(action);
            if (count != null) {
                parts.add(action.toLowerCase(Locale.ROOT) + " " + count + " level" + (count == 1 ? "" : "s"));
            }
        }
        return parts.isEmpty() ? "no levels changed" : String.join(", ", parts);
    }

    /**
     * Sums the {@code trade_list_max} sizes of the included packs in merge order, stopping
     * after a pack whose {@code trade_list_max.replace} is set. Returns {@code null} if no
     * included pack declares a max.
     */
    private static Integer resolveMaxTrades(List<PackLevel> included) {
        Integer max = null;
        for (var packLevel : included) {
            var levelTrades = packLevel.levelTrades();
            if (levelTrades.maxSize == null) {
                continue;
            }
            // null plus a size starts from 0. For example, sizes A=3, B none, C=2 with replace,
            // D=4 give 5, because D is never reached. This stop is independent of the level's
            // replace flag.
            max = (max == null ? 0 : max) + levelTrades.maxSize;
            if (levelTrades.maxReplace) {
                break;
            }
        }
        // null means no limit was declared, which is distinct from a declared total.
        return max;
    }

    private static Set<ResourceLocation> parseVariants(String biomeTypeKey, String packNamespace,
                                                       String professionId, String packKey) {
        Set<ResourceLocation> variants = new LinkedHashSet<>();
        // Empty pieces, such as those from "a,,b" or a trailing comma, are skipped.
        for (String part : biomeTypeKey.split(",")) {
            String variant = part.trim();
            if (variant.isEmpty()) {
                continue;
            }
            // Bare names get the pack's namespace.
            ResourceLocation id = ResourceLocation.tryParse(variant.contains(":") ? variant : packNamespace + ":" + variant);
            if (id == null) {
                VillagerAPI.LOGGER.warn("Invalid villager type '{}' in biome trades of '{}' in villagerpack '{}'",
                        variant, professionId, packKey);
                continue;
            }
            // An unregistered type is only warned about and still kept. Only ids that fail to
            // parse are dropped.
            if (!BuiltInRegistries.VILLAGER_TYPE.containsKey(id)) {
                VillagerAPI.LOGGER.warn("Villager type '{}' used in biome trades of '{}' in villagerpack '{}' is not registered",
                        id, professionId, packKey);
            }
            variants.add(id);
        }
        return variants;
    }

    private static boolean readBoolean(JsonObject object, String key) {
        // Non-primitives read as false. For a primitive, Gson's getAsBoolean also accepts the
        // string "true" in any case, while numbers read as false.
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    private static Integer readInt(JsonObject object, String key, String context) {
        if (!object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        // Numeric strings such as "3" are rejected here; only JSON numbers are accepted.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            VillagerAPI.LOGGER.warn("'{}' in {} must be a number, ignoring it", key, context);
            return null;
        }
        // Fractions are rounded half up, so 2.5 becomes 3 and 2.4 becomes 2.
        return (int) Math.round(element.getAsDouble());
    }

    private static Integer parseLevel(String levelKey, String professionId, String packKey) {
        try {
            // parseInt also accepts a leading sign, so "+3" maps to level 3.
            return Integer.parseInt(levelKey.trim());
        } catch (NumberFormatException exception) {
            VillagerAPI.LOGGER.warn("Invalid trade level '{}' for profession '{}' in villagerpack '{}', skipping",
                    levelKey, professionId, packKey);
            return null;
        }
    }

    /** Raw trade definitions of one pack, accumulated across both base and biome trade files. */
    private static final class PackTrades {
        /**
         * Comes from the pack's name and is used only in log messages.
         */
        private final String packKey;
        private final String namespace;
        /**
         * Keyed by the resolved profession id string, in the order professions first appear across
         * the pack's files.
         */
        private final Map<String, ProfessionTrades> professions = new LinkedHashMap<>();

        private PackTrades(String packKey, String namespace) {
            this.packKey = packKey;
            this.namespace = namespace;
        }

        private ProfessionTrades profession(String professionId) {
            return professions.computeIfAbsent(professionId, k -> new ProfessionTrades());
        }
    }

    private static final class ProfessionTrades {
        /**
         * Sorted by level, although resolveProfession collects and orders levels itself.
         */
        private final TreeMap<Integer, LevelTrades> levels = new TreeMap<>();

        private LevelTrades level(int level) {
            return levels.computeIfAbsent(level, k -> new LevelTrades());
        }
    }

    /**
     * Mutable accumulator for one pack and level, filled by both parse passes before
     * resolveProfession reads it.
     */
    private static final class LevelTrades {
        private boolean replace;
        private Integer tradeListAmount;
        /**
         * maxSize and maxReplace are set together, only from base files, and only by the first
         * file that declares a valid max.
         */
        private Integer maxSize;
        private boolean maxReplace;
        private final List<VillagerPackTradeSelector.WeightedListing> trades = new ArrayList<>();
        /**
         * Villager types whose trades a biome entry replaced at this level, in insertion order.
         */
        private final Set<ResourceLocation> replacedVariants = new LinkedHashSet<>();
    }

    /**
     * Pairs a level bucket with its pack, so group logging can still name the pack.
     */
    private record PackLevel(PackTrades packTrades, LevelTrades levelTrades) {
    }
}
