/*
 * Reads every configured villagerpack's trade JSON into per-pack records keyed by profession and
 * level, then merges those records across packs into immutable level plans. rebuild parses each
 * pack through parsePack, which runs parseBaseTrades or parseBiomeTrades and then addTrades and
 * parseListing. It then groups the packs by profession in discovery order and runs
 * resolveProfession for each, writing into a local map that replaces plans only at the end.
 * Wandering-trader files feed a shared builder during the same parse, and publishToTradeTable then
 * rewrites class_3853.field_17067. Building and publishing hold the class lock, while getPlan
 * reads the current snapshot without locking.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_5321;
import net.minecraft.class_6903;
import net.minecraft.class_7225;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Turns villagerpack trade files into per-level plans for {@link VillagerPackTradeSelector}. Plans live in a volatile
 * {@link #plans} map that is replaced as a whole on each rebuild, and are read through
 * {@link #getPlan(class_2960, int)}.
 *
 * <p><b>Resolution:</b> every pack declaring a profession contributes to that profession. For each level the packs are
 * walked in discovery order; a replace-flagged level stops the walk and retires the original trades of that level.
 * Collected levels become trade groups in reverse order; within a pack {@code trade_list_amount} and
 * {@code trade_list_max} take the first declaration found; {@code trade_list_max} sizes are summed over the collected
 * levels until one whose max is replace-flagged.
 */
public final class VillagerPackTrades {
    /**
     * Only the outer map is copied on assignment; the inner level maps are the HashMaps filled in
     * resolveProfession and are not written after the snapshot is taken. Readers therefore see
     * either the whole old build or the whole new one.
     */
    private static volatile Map<class_2960, Map<Integer, VillagerPackTradeSelector.LevelPlan>> plans = Map.of();
    /**
     * Compared by identity (==), so a distinct registries object always triggers a rebuild even if
     * it holds the same content. It stays null until the first build.
     */
    private static volatile class_7225.class_7874 builtFor;

    /**
     * All state is static, so there are no instances.
     */
    private VillagerPackTrades() {
    }

    /**
     * Returns the resolved plan for a profession level, or {@code null} when villagerpack trades do not touch it.
     */
    public static VillagerPackTradeSelector.LevelPlan getPlan(class_2960 professionId, int level) {
        // The snapshot comes from Map.of or Map.copyOf, whose get throws on a null key, so null
        // must be handled before the lookup.
        if (professionId == null) {
            return null;
        }
        Map<Integer, VillagerPackTradeSelector.LevelPlan> levels = plans.get(professionId);
        // The int level is boxed for the lookup, and a profession with plans but without this
        // level also yields null.
        return levels == null ? null : levels.get(level);
    }

    /**
     * Builds the trade plans from discovered villagerpacks unless they were already built for the given registries.
     */
    public static void ensureBuilt(class_7225.class_7874 registries) {
        // Lock-free fast path: builtFor is volatile and is written only after plans, so seeing the
        // same registries here means plans is already built for them. A null registries leaves the
        // current plans untouched.
        if (registries == null || builtFor == registries) {
            return;
        }
        synchronized (VillagerPackTrades.class) {
            // Checked again under the lock because another thread may have finished a build for
            // these registries between the first check and acquiring the lock.
            if (builtFor != registries) {
                rebuild(registries);
            }
        }
    }

    /**
     * Always rebuilds, even for registries already built. It is synchronized on the class, so it
     * excludes ensureBuilt's locked section and publishToTradeTable.
     */
    public static synchronized void rebuild(class_7225.class_7874 registries) {
        Map<class_2960, Map<Integer, VillagerPackTradeSelector.LevelPlan>> result = new HashMap<>();
        // The resulting ops object is passed to every listing parser below, so parsing runs
        // against these registries.
        class_6903<JsonElement> ops = registries.method_57093(JsonOps.INSTANCE);
        // Set before any pack is parsed, so every VillagerPackCodecs call made during this build
        // runs after it.
        VillagerPackCodecs.setRegistryLookup(registries);
        VillagerPackWanderingTrades.Builder wandering = VillagerPackWanderingTrades.builder();
        // Packs come from the game directory; each discovered pack is closed in the finally block
        // whether or not parsing succeeds.
        VillagerPackLoader loader = new VillagerPackLoader(CommonPlatformHelper.getGameDirectory());
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();
        try {
            List<PackTrades> allPackTrades = new ArrayList<>();
            for (VillagerPackLoader.VillagerPack pack : packs) {
                // A pack without a config contributes nothing at all, not even wandering-trader
                // trades.
                if (!pack.hasConfig()) {
                    continue;
                }
                // An exception escaping parsePack ends the outer try, which skips the remaining
                // packs and all resolution, so result stays empty.
                allPackTrades.add(parsePack(pack, ops, wandering));
            }
            // Insertion order keeps professions in first-seen order, and each list keeps pack
            // discovery order. That list is the chain that resolveProfession walks for replace and
            // first-declaration rules.
            Map<String, List<PackTrades>> byProfession = new LinkedHashMap<>();
            for (PackTrades packTrades : allPackTrades) {
                for (String professionId : packTrades.professions.keySet()) {
                    byProfession.computeIfAbsent(professionId, k -> new ArrayList<>()).add(packTrades);
                }
            }
            for (Map.Entry<String, List<PackTrades>> entry : byProfession.entrySet()) {
                // Each profession is isolated, so one failing profession still lets the others
                // build. Levels it put into result before failing remain.
                try {
                    resolveProfession(entry.getKey(), entry.getValue(), result);
                } catch (Exception e) {
                    VillagerAPI.LOGGER.error("Failed to build trades for profession '{}'", entry.getKey(), e);
                }
            }
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to build villagerpack trades", e);
        } finally {
            // Runs on success and on failure, after all parsing that reads pack files.
            for (VillagerPackLoader.VillagerPack pack : packs) {
                pack.close();
            }
        }
        // Published even after errors, and builtFor is set below, so ensureBuilt will not retry
        // for the same registries after a failed build.
        plans = Map.copyOf(result);
        // Installed whatever the builder collected, even if trade resolution failed.
        VillagerPackWanderingTrades.install(wandering);
        // Written after plans so the unlocked check in ensureBuilt never passes before the new
        // plans are visible.
        builtFor = registries;
        VillagerAPI.LOGGER.info("Built villagerpack trades for {} profession(s): {}", result.size(), result.keySet());
        // Called while still holding the class lock; synchronized methods are reentrant, so this
        // does not block.
        publishToTradeTable();
    }

    /**
     * Lists every declared villagerpack trade in the vanilla profession trade table (
     * {@link class_3853#field_17067}), wrapped in {@link VillagerPackPublishedTrade} so trade-viewing mods can display
     * them. Levels that keep their original trades list those first. Wrappers from earlier publishing are stripped
     * first, so repeated publishing stays idempotent.
     */
    public static synchronized void publishToTradeTable() {
        // The volatile field is read once so the whole publish works from a single snapshot.
        Map<class_2960, Map<Integer, VillagerPackTradeSelector.LevelPlan>> current = plans;
        // Loops over a copy of the entries because the table is written inside the loop.
        for (Map.Entry<class_5321<class_3852>, Int2ObjectMap<class_3853.class_1652[]>> entry
                : new ArrayList<>(class_3853.field_17067.entrySet())) {
            // Wrappers are stripped from every profession, including ones no longer in plans. A
            // rebuild that drops a profession therefore also removes its earlier listings.
            if (containsPublished(entry.getValue())) {
                class_3853.field_17067.put(entry.getKey(), withoutPublished(entry.getValue()));
            }
        }
        int published = 0;
        for (Map.Entry<class_2960, Map<Integer, VillagerPackTradeSelector.LevelPlan>> entry : current.entrySet()) {
            // The same class_7923.field_41195.method_10250 check as in resolveProfession, repeated
            // because publishing can run on its own.
            if (!class_7923.field_41195.method_10250(entry.getKey())) {
                continue;
            }
            class_5321<class_3852> profession = class_5321.method_29179(class_7924.field_41234, entry.getKey());
            Int2ObjectMap<class_3853.class_1652[]> original = class_3853.field_17067.get(profession);
            // A new map per profession, so the original map object is not edited. Levels without a
            // plan keep their existing arrays.
            Int2ObjectMap<class_3853.class_1652[]> table = new Int2ObjectOpenHashMap<>();
            if (original != null) {
                table.putAll(original);
            }
            for (Map.Entry<Integer, VillagerPackTradeSelector.LevelPlan> level : entry.getValue().entrySet()) {
                VillagerPackTradeSelector.LevelPlan plan = level.getValue();
                List<class_3853.class_1652> listings = new ArrayList<>();
                // By this point the table holds no wrappers, so only non-wrapper listings are
                // copied. A replaced level (includeOriginal false) drops them from the viewer
                // listing.
                if (plan.includeOriginal() && table.get(level.getKey()) != null) {
                    listings.addAll(Arrays.asList(table.get(level.getKey())));
                }
                // Listings of this kind may produce no offer, so they go behind the others in the viewer listing.
                List<class_3853.class_1652> mayShowNothing = new ArrayList<>();
                // Identity, not equals, decides duplicates, so two distinct listings that compare
                // equal are both listed.
                Set<class_3853.class_1652> seen = Collections.newSetFromMap(new IdentityHashMap<>());
                for (VillagerPackTradeSelector.GroupPlan group : plan.groups()) {
                    for (VillagerPackTradeSelector.WeightedListing weighted : group.listings()) {
                        // Each listing instance is published only once per level.
                        if (!seen.add(weighted.listing())) {
                            continue;
                        }
                        VillagerPackPublishedTrade wrapped = new VillagerPackPublishedTrade(weighted.listing());
                        if (weighted.listing() instanceof class_3853.class_1654) {
                            mayShowNothing.add(wrapped);
                        } else {
                            listings.add(wrapped);
                        }
                        // Counts wrappers over all levels and professions for the log line below.
                        published++;
                    }
                }
                listings.addAll(mayShowNothing);
                // Example: two original listings kept, plus three pack listings of which the
                // second is a class_3853.class_1654, gives [o1, o2, w1, w3, w2].
                table.put(level.getKey(), listings.toArray(new class_3853.class_1652[0]));
            }
            // Puts the entry even when the profession had no original trades, creating it in the
            // table.
            class_3853.field_17067.put(profession, table);
        }
        VillagerAPI.LOGGER.info("Listed {} villagerpack trade(s) in the villager trade table for trade viewers", published);
    }

    /**
     * A copy of the listing array with any previously published wrappers stripped.
     */
    static class_3853.class_1652[] withoutPublished(class_3853.class_1652[] listings) {
        // Null passes through so callers such as hasListings can test the result for null.
        if (listings == null) {
            return null;
        }
        // Keeps the order of the remaining listings and always returns a new array, even when
        // nothing was removed.
        return Arrays.stream(listings)
                .filter(listing -> !(listing instanceof VillagerPackPublishedTrade))
                .toArray(class_3853.class_1652[]::new);
    }

    /**
     * Builds a fresh map rather than editing the shared one; null level arrays stay null.
     */
    private static Int2ObjectMap<class_3853.class_1652[]> withoutPublished(Int2ObjectMap<class_3853.class_1652[]> levels) {
        Int2ObjectMap<class_3853.class_1652[]> cleaned = new Int2ObjectOpenHashMap<>();
        for (Int2ObjectMap.Entry<class_3853.class_1652[]> level : levels.int2ObjectEntrySet()) {
            cleaned.put(level.getIntKey(), withoutPublished(level.getValue()));
        }
        return cleaned;
    }

    /**
     * A null map or a null level array counts as holding no wrappers.
     */
    private static boolean containsPublished(Int2ObjectMap<class_3853.class_1652[]> levels) {
        if (levels == null) {
            return false;
        }
        for (class_3853.class_1652[] listings : levels.values()) {
            if (listings == null) {
                continue;
            }
            for (class_3853.class_1652 listing : listings) {
                if (listing instanceof VillagerPackPublishedTrade) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The pack name becomes packKey for logs and for the wandering builder. The tag namespace map
     * is loaded once and shared by all three directories.
     */
    private static PackTrades parsePack(VillagerPackLoader.VillagerPack pack, class_6903<JsonElement> ops,
                                        VillagerPackWanderingTrades.Builder wandering) {
        PackTrades packTrades = new PackTrades(pack.getName(), pack.getNamespace());
        Path root = pack.getRootPath();
        Map<String, String> tagNamespaceMap = VillagerPackCodecs.loadTagNamespaceMap(pack.getNamespace(), root);
        // Base trades are read before biome trades. Because the first declared trade_list_amount
        // wins within a pack, a base declaration takes priority over a biome one for the same
        // level.
        VillagerPackCodecs.forEachJson(root.resolve("villagers/trades"), "trade",
                json -> parseBaseTrades(packTrades, json, ops, tagNamespaceMap));
        VillagerPackCodecs.forEachJson(root.resolve("villagers/biome_trades"), "biome trade",
                json -> parseBiomeTrades(packTrades, json, ops, tagNamespaceMap));
        // Wandering-trader entries go through the same parseListing as villager trades, so they
        // accept the same formats.
        VillagerPackCodecs.forEachJson(root.resolve("villagers/wandering_trader"), "wandering trader",
                json -> wandering.read(json, packTrades.packKey,
                        (source, description) -> parseListing(source, ops, packTrades.namespace, tagNamespaceMap, description)));
        return packTrades;
    }

    private static void parseBaseTrades(PackTrades packTrades, JsonObject json, class_6903<JsonElement> ops,
                                        Map<String, String> tagNamespaceMap) {
        // Files without a profession or with a non-object levels field are ignored without a log
        // message.
        if (!json.has("profession") || !json.has("levels") || !json.get("levels").isJsonObject()) {
            return;
        }
        // The resolved string is the map key, so two spellings that resolve to the same id merge
        // into one profession record.
        String professionId = VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(), packTrades.namespace);
        ProfessionTrades profession = packTrades.profession(professionId);
        JsonObject levels = json.getAsJsonObject("levels");
        for (String levelKey : levels.keySet()) {
            // Only non-integer keys are rejected; any integer, including zero or negative, becomes
            // a level.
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
            // A bare array is shorthand for trades only, with replace false and no amount or max.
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
                        // A size of zero or less after rounding drops the whole trade_list_max,
                        // including its replace flag.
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
                // A level object carrying only a max replace flag, or nothing usable, is skipped
                // before any level record is created.
                if (trades == null && !replace && tradeListAmount == null && maxSize == null) {
                    VillagerAPI.LOGGER.warn("{} has no trades, skipping", context);
                    continue;
                }
            } else {
                // A level value that is neither array nor object is skipped without a log message.
                continue;
            }
            // The record is created only here, so a level that declares just a replace flag or an
            // amount still joins resolution with no trades.
            LevelTrades levelTrades = profession.level(level);
            // Only ever set to true, so several files in one pack for the same level combine with
            // OR.
            if (replace) {
                levelTrades.replace = true;
            }
            // The first file to declare an amount wins within the pack; later files keep their
            // trades but not their amount.
            if (tradeListAmount != null && levelTrades.tradeListAmount == null) {
                levelTrades.tradeListAmount = tradeListAmount;
            }
            // Size and replace flag are taken together from one declaration so they never come
            // from different files.
            if (maxSize != null && levelTrades.maxSize == null) {
                levelTrades.maxSize = maxSize;
                levelTrades.maxReplace = maxReplace;
            }
            if (trades != null) {
                // Null variants mark these trades as applying to every villager type.
                addTrades(packTrades, levelTrades, trades, null, ops, tagNamespaceMap, context);
            }
        }
    }

    private static void parseBiomeTrades(PackTrades packTrades, JsonObject json, class_6903<JsonElement> ops,
                                         Map<String, String> tagNamespaceMap) {
        if (!json.has("profession") || !json.has("biome_overrides") || !json.get("biome_overrides").isJsonObject()) {
            return;
        }
        String professionId = VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(), packTrades.namespace);
        JsonObject biomeOverrides = json.getAsJsonObject("biome_overrides");
        for (String biomeTypeKey : biomeOverrides.keySet()) {
            JsonElement biomeElement = biomeOverrides.get(biomeTypeKey);
            if (!biomeElement.isJsonObject()) {
                continue;
            }
            JsonElement levelsElement = biomeElement.getAsJsonObject().get("levels");
            if (levelsElement == null || !levelsElement.isJsonObject()) {
                continue;
            }
            // A key may list several types separated by commas, and all of them share this level
            // data.
            Set<class_2960> variants = parseVariants(biomeTypeKey, packTrades.namespace, professionId, packTrades.packKey);
            if (variants.isEmpty()) {
                VillagerAPI.LOGGER.warn("Biome trade key '{}' for profession '{}' in villagerpack '{}' has no valid villager types, skipping",
                        biomeTypeKey, professionId, packTrades.packKey);
                continue;
            }
            // Created only once the key has usable types, but before any level is checked, so the
            // pack can join the profession's chain with no levels of its own.
            ProfessionTrades profession = packTrades.profession(professionId);
            JsonObject levels = levelsElement.getAsJsonObject();
            for (String levelKey : levels.keySet()) {
                Integer level = parseLevel(levelKey, professionId, packTrades.packKey);
                if (level == null) {
                    continue;
                }
                String context = "biome trades '" + biomeTypeKey + "' level " + level + " of '" + professionId
                        + "' in villagerpack '" + packTrades.packKey + "'";
                JsonElement levelElement = levels.get(levelKey);
                JsonArray trades = null;
                boolean replace = false;
                Integer tradeListAmount = null;
                if (levelElement.isJsonArray()) {
                    trades = levelElement.getAsJsonArray();
                } else if (levelElement.isJsonObject()) {
                    JsonObject levelObject = levelElement.getAsJsonObject();
                    if (levelObject.has("trades") && levelObject.get("trades").isJsonArray()) {
                        trades = levelObject.getAsJsonArray("trades");
                    }
                    replace = readBoolean(levelObject, "replace");
                    tradeListAmount = readInt(levelObject, "trade_list_amount", context);
                }
                // Biome levels have no trade_list_max. Any other element type leaves everything
                // unset and is skipped here.
                if (trades == null && !replace && tradeListAmount == null) {
                    continue;
                }
                LevelTrades levelTrades = profession.level(level);
                if (replace) {
                    // Unlike a base replace, this does not stop the chain; it only records the
                    // types for the plan's excluded set.
                    levelTrades.replacedVariants.addAll(variants);
                }
                // Shares the amount slot with base trades of the same level, and whichever was set
                // first is kept.
                if (tradeListAmount != null && levelTrades.tradeListAmount == null) {
                    levelTrades.tradeListAmount = tradeListAmount;
                }
                if (trades != null) {
                    addTrades(packTrades, levelTrades, trades, variants, ops, tagNamespaceMap, context);
                }
            }
        }
    }

    private static void addTrades(PackTrades packTrades, LevelTrades levelTrades, JsonArray trades, Set<class_2960> variants,
                                  class_6903<JsonElement> ops, Map<String, String> tagNamespaceMap, String context) {
        // Counted before the object check, so the description gives the 1-based position in the
        // JSON array, including skipped entries.
        int index = 0;
        for (JsonElement tradeElement : trades) {
            index++;
            if (!tradeElement.isJsonObject()) {
                continue;
            }
            JsonObject source = tradeElement.getAsJsonObject();
            String description = "trade " + index + " in " + context;
            Integer weight = readInt(source, "trade_list_weight", description);
            // A missing weight means 1. Weights are rounded by readInt, so 0.4 becomes 0 and is
            // skipped like any negative weight.
            int resolvedWeight = weight == null ? 1 : weight;
            if (resolvedWeight <= 0) {
                continue;
            }
            class_3853.class_1652 listing = parseListing(source, ops, packTrades.namespace, tagNamespaceMap, description);
            // A null listing is dropped without a weighted entry; the log message comes from the
            // parser.
            if (listing != null) {
                // Every listing from one biome key holds the same variants set object.
                levelTrades.trades.add(new VillagerPackTradeSelector.WeightedListing(listing, resolvedWeight, variants));
            }
        }
    }

    /**
     * Dispatch order matters: the new format is checked first, then legacy entries that need a
     * full listing, then plain legacy entries. Only the last path requires buy_a or sell.
     */
    static class_3853.class_1652 parseListing(JsonObject source, class_6903<JsonElement> ops, String namespace,
                                              Map<String, String> tagNamespaceMap, String description) {
        if (VillagerPackTradeListing.isNewFormat(source)) {
            return VillagerPackTradeListing.parse(source, ops, namespace, tagNamespaceMap, description);
        }
        // Legacy trades that need a full listing are converted to the new format first.
        if (VillagerPackTradeListing.needsListing(source)) {
            return VillagerPackTradeListing.parse(VillagerPackTradeListing.fromLegacy(source), ops, namespace,
                    tagNamespaceMap, description);
        }
        if (!source.has("buy_a") && !source.has("sell")) {
            VillagerAPI.LOGGER.error("{} has neither 'wants'/'gives' nor 'buy_a'/'sell', skipping it", description);
            return null;
        }
        return VillagerPackCodecs.parseLegacyTrade(source);
    }

    private static void resolveProfession(String professionId, List<PackTrades> chain,
                                          Map<class_2960, Map<Integer, VillagerPackTradeSelector.LevelPlan>> result) {
        // method_12829 yields null for a string it cannot parse; that case is logged and the
        // profession gets no plans.
        class_2960 id = class_2960.method_12829(professionId);
        if (id == null) {
            VillagerAPI.LOGGER.warn("Invalid profession id '{}' in villagerpack trades, skipping", professionId);
            return;
        }
        // Professions that fail the class_7923.field_41195.method_10250 check get no plan at all,
        // even if packs declared levels for them.
        if (!class_7923.field_41195.method_10250(id)) {
            VillagerAPI.LOGGER.warn("Profession '{}' is not registered, its villagerpack trades are ignored", professionId);
            return;
        }
        // A sorted union of the levels over all packs in the chain, so levels resolve in ascending
        // order.
        Set<Integer> levels = new TreeSet<>();
        for (PackTrades packTrades : chain) {
            // The get never yields null, because the chain holds only packs whose profession map
            // had this key.
            levels.addAll(packTrades.professions.get(professionId).levels.keySet());
        }
        Map<String, Integer> summary = new LinkedHashMap<>();
        for (int level : levels) {
            List<PackLevel> included = new ArrayList<>();
            boolean replaced = false;
            for (PackTrades packTrades : chain) {
                // A pack in the chain may not declare this particular level.
                LevelTrades levelTrades = packTrades.professions.get(professionId).levels.get(level);
                if (levelTrades == null) {
                    continue;
                }
                included.add(new PackLevel(packTrades, levelTrades));
                // A replace-flagged declaration ends the chain; later packs cannot contribute to this level.
                if (levelTrades.replace) {
                    replaced = true;
                    break;
                }
            }
            if (included.isEmpty()) {
                continue;
            }
            // A replace retires the original trades of the level; a merge keeps them.

            Set<class_2960> excludedVariants = new LinkedHashSet<>();
            for (PackLevel packLevel : included) {
                excludedVariants.addAll(packLevel.levelTrades().replacedVariants);
            }
            // Reversed so the last included pack leads. Example: chain A, B, C with B flagged
            // replace gives included [A, B] and groups [B, A], and C is never read.
            List<PackLevel> groupOrder = new ArrayList<>(included);
            Collections.reverse(groupOrder);
            List<VillagerPackTradeSelector.GroupPlan> groups = new ArrayList<>();
            int tradeCount = 0;
            for (PackLevel packLevel : groupOrder) {
                LevelTrades levelTrades = packLevel.levelTrades();
                // An amount of zero or less drops that pack's group even when it has trades, and
                // its trades are not counted.
                if (levelTrades.tradeListAmount != null && levelTrades.tradeListAmount <= 0) {
                    VillagerAPI.LOGGER.debug("Villagerpack '{}' offers no trades at level {} of '{}' (trade_list_amount {})",
                            packLevel.packTrades().packKey, level, professionId, levelTrades.tradeListAmount);
                    continue;
                }
                if (levelTrades.trades.isEmpty()) {
                    continue;
                }
                // A null amount is passed through as is; the list is copied so the plan does not
                // share the mutable trades list.
                groups.add(new VillagerPackTradeSelector.GroupPlan(List.copyOf(levelTrades.trades), levelTrades.tradeListAmount));
                tradeCount += levelTrades.trades.size();
            }
            // The cap comes from all collected declarations, including those that contribute no group.
            Integer maxTrades = resolveMaxTrades(included);
            // The plan is stored even with no groups. A replace-only level therefore removes the
            // original trades and adds nothing.
            result.computeIfAbsent(id, k -> new HashMap<>()).put(level, new VillagerPackTradeSelector.LevelPlan(
                    !replaced, Set.copyOf(excludedVariants), List.copyOf(groups), maxTrades));

            // Labels are for logging only. Published wrappers are ignored by hasListings, so a
            // level filled only by packs is not reported as merged after an earlier publish.
            String action = replaced ? "Replaced" : (hasOriginalTrades(id, level) ? "Merged into" : "Defined");
            VillagerAPI.LOGGER.debug("{} level {} of '{}' with {} trade(s) from villagerpacks{}",
                    action, level, professionId, tradeCount, maxTrades != null ? " (max " + maxTrades + " offered)" : "");
            // Counts resolved levels per label for the per-profession summary line.
            summary.merge(action, 1, Integer::sum);
        }
        VillagerAPI.LOGGER.info("Villagerpack trades for '{}': {}", professionId, describeSummary(summary));
    }

    private static boolean hasOriginalTrades(class_2960 professionId, int level) {
        class_5321<class_3852> profession = class_5321.method_29179(class_7924.field_41234, professionId);
        // A level counts as original if either class_3853.field_17067 or class_3853.field_45128
        // holds listings for it.
        return hasListings(class_3853.field_17067.get(profession), level)
                || hasListings(class_3853.field_45128.get(profession), level);
    }

    private static boolean hasListings(Int2ObjectMap<class_3853.class_1652[]> levels, int level) {
        if (levels == null) {
            return false;
        }
        // Stripping wrappers first means only listings not placed by publishToTradeTable count.
        class_3853.class_1652[] listings = withoutPublished(levels.get(level));
        return listings != null && listings.length > 0;
    }

    private static String describeSummary(Map<String, Integer> summary) {
        List<String> parts = new ArrayList<>();
        // Fixed order regardless of insertion. Example: {Replaced=1, Defined=2} gives "defined 2
        // levels, replaced 1 level".
        for (String action : List.of("Defined", "Merged into", "Replaced")) {
            Integer count = summary.get(action);
            if (count != null) {
                parts.add(action.toLowerCase(Locale.ROOT) + " " + count + " level" + (count == 1 ? "" : "s"));
            }
        }
        return parts.isEmpty() ? "no levels changed" : String.join(", ", parts);
    }

    /**
     * Sums sizes in chain order until the first replace-flagged max. Example: A(3), B(none), C(2,
     * replace), D(5) gives 3 + 2 = 5. The result is null when no included pack declares a max.
     */
    private static Integer resolveMaxTrades(List<PackLevel> included) {
        Integer max = null;
        for (PackLevel packLevel : included) {
            LevelTrades levelTrades = packLevel.levelTrades();
            if (levelTrades.maxSize == null) {
                continue;
            }
            max = (max == null ? 0 : max) + levelTrades.maxSize;
            if (levelTrades.maxReplace) {
                break;
            }
        }
        return max;
    }

    /**
     * Empty parts are skipped, so "plains, ,desert" yields two types. Unparsable ids are dropped,
     * while unregistered ones are warned about but still kept.
     */
    private static Set<class_2960> parseVariants(String biomeTypeKey, String packNamespace, String professionId, String packKey) {
        Set<class_2960> variants = new LinkedHashSet<>();
        for (String part : biomeTypeKey.split(",")) {
            String variant = part.trim();
            if (variant.isEmpty()) {
                continue;
            }
            // Unqualified names take the pack's namespace. Example: "snow" in a pack with
            // namespace "foo" becomes "foo:snow".
            class_2960 id = class_2960.method_12829(variant.contains(":") ? variant : packNamespace + ":" + variant);
            if (id == null) {
                VillagerAPI.LOGGER.warn("Invalid villager type '{}' in biome trades of '{}' in villagerpack '{}'",
                        variant, professionId, packKey);
                continue;
            }
            if (!class_7923.field_41194.method_10250(id)) {
                VillagerAPI.LOGGER.warn("Villager type '{}' used in biome trades of '{}' in villagerpack '{}' is not registered",
                        id, professionId, packKey);
            }
            variants.add(id);
        }
        return variants;
    }

    private static boolean readBoolean(JsonObject object, String key) {
        // Missing or non-primitive values read as false; primitives go through Gson's
        // getAsBoolean.
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    private static Integer readInt(JsonObject object, String key, String context) {
        if (!object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            // Numbers are rounded with Math.round, so 2.5 becomes 3 and 1.4 becomes 1. Any
            // non-number, including a numeric string, is warned about and read as absent.
            return (int) Math.round(element.getAsDouble());
        }
        VillagerAPI.LOGGER.warn("'{}' in {} must be a number, ignoring it", key, context);
        return null;
    }

    private static Integer parseLevel(String levelKey, String professionId, String packKey) {
        try {
            // Surrounding whitespace is trimmed, so " 2 " gives 2 and "two" is logged and skipped.
            return Integer.parseInt(levelKey.trim());
        } catch (NumberFormatException e) {
            VillagerAPI.LOGGER.warn("Invalid trade level '{}' for profession '{}' in villagerpack '{}', skipping",
                    levelKey, professionId, packKey);
            return null;
        }
    }

    /**
     * One record per configured pack, holding its parsed villager trades by profession id string.
     */
    private static final class PackTrades {
        private final String packKey;
        private final String namespace;
        /**
         * Insertion order decides the order in which rebuild first sees each profession.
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
         * Keyed by level number; created on demand by level().
         */
        private final TreeMap<Integer, LevelTrades> levels = new TreeMap<>();

        private LevelTrades level(int level) {
            return levels.computeIfAbsent(level, k -> new LevelTrades());
        }
    }

    /**
     * Collects every declaration for one profession level within one pack, with base and biome
     * files writing into the same record.
     */
    private static final class LevelTrades {
        private boolean replace;
        private Integer tradeListAmount;
        private Integer maxSize;
        private boolean maxReplace;
        private final List<VillagerPackTradeSelector.WeightedListing> trades = new ArrayList<>();
        /**
         * Villager types named by biome entries flagged replace; they are merged into the plan's
         * excluded set.
         */
        private final Set<class_2960> replacedVariants = new LinkedHashSet<>();
    }

    /**
     * Keeps the pack's key next to its level data so resolution can log which pack a group came
     * from.
     */
    private record PackLevel(PackTrades packTrades, LevelTrades levelTrades) {
    }
}
