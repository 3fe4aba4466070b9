/*
 * Turns every discovered villagerpack's trade and biome trade jsons into generated data files:
 * per-trade villager_trade jsons, a tag and trade set for each contributing pack's group, a copy
 * of the existing trade set, and a master tag and trade set under each level's trade set key.
 * rebuild parses the packs into PackTrades records, groups them by profession in load order, and
 * hands each profession to resolveProfession. resolveProfession reads existing trade sets through
 * one shared BaseTradeSetReader and writes into a per-pack file map. The finished file maps are
 * published to a static field that getFilesFor serves, building them on first call, and the
 * per-level selection plans go to VillagerPackTradeSelector. The pack handles are closed at the
 * end of every rebuild.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;

/**
 * Builds the server side of villagerpack trades: every villagerpack's trade jsons are turned into
 * trade set, tag and villager trade files.
 * <p>
 * Base trades are merged into each existing level trade set by a master tag. Biome trades are
 * merged as well, each villager type group being filtered with an
 * {@code minecraft:entity_properties} merchant predicate. Levels a villagerpack sets
 * {@code replace: true} on are not merged but replaced; a trade set that cannot be found or
 * merged into is left unchanged with an error saying to {@code replace} the level.
 */
public final class VillagerPackTrades {

    /**
     * The entity predicate key biome trades filter villager types with.
     */
    private static final String VILLAGER_VARIANT_PREDICATE = "minecraft:villager/variant";

    /**
     * Null until the first rebuild, then swapped in whole at the end of each rebuild. The outer
     * key is the pack name and the inner map goes from data file location to UTF-8 json bytes.
     * Only packs passing canProvideServerData get an entry.
     */
    private static Map<String, Map<Identifier, byte[]>> filesByPack;

    private VillagerPackTrades() {
    }

    /**
     * The generated data files of a villagerpack, keyed by their location. The files are built
     * on first use.
     */
    public static synchronized Map<Identifier, byte[]> getFilesFor(String packKey) {
        // Both this method and rebuild are synchronized, so concurrent first calls trigger only
        // one build.
        if (filesByPack == null) {
            rebuild();
        }
        // The map is copied, so callers cannot change the stored one, though the byte arrays are
        // shared. A pack without generated files yields an empty map.
        return new HashMap<>(filesByPack.getOrDefault(packKey, Map.of()));
    }

    /**
     * Rebuilds every villagerpack's trade files and the trade selection plans.
     */
    public static synchronized void rebuild() {
        // This local map shadows the field and is only published once building ends. A failure
        // partway through still publishes whatever was built before it.
        Map<String, Map<Identifier, byte[]>> filesByPack = new HashMap<>();
        Map<Identifier, VillagerPackTradeSelector.SelectionPlan> plans = new HashMap<>();

        VillagerPackLoader loader = new VillagerPackLoader(CommonPlatformHelper.getGameDirectory());
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();
        List<String> builtProfessions = new ArrayList<>();
        try {
            List<PackTrades> allPackTrades = new ArrayList<>();
            // Profession ids come from every discovered pack, including those skipped below for
            // lacking server data. Any such profession then counts as a pack profession in
            // resolveProfession.
            Set<String> packProfessionIds = new HashSet<>();
            for (VillagerPackLoader.VillagerPack pack : packs) {
                collectPackProfessionIds(pack, packProfessionIds);
                if (!canProvideServerData(pack)) {
                    continue;
                }
                // The empty map is created here so that resolveProfession can look up and fill the
                // map of any contributing pack, or of the emitter, without a null check.
                filesByPack.put(pack.getName(), new HashMap<>());
                allPackTrades.add(parsePack(pack));
            }

            // Group every contribution by profession, in villagerpack load order
            Map<String, List<PackTrades>> byProfession = new LinkedHashMap<>();
            for (PackTrades packTrades : allPackTrades) {
                for (String professionId : packTrades.professions.keySet()) {
                    // A profession's list is in pack load order, and its first element becomes the
                    // emitter that receives the shared files of that profession.
                    byProfession.computeIfAbsent(professionId, k -> new ArrayList<>()).add(packTrades);
                }
            }

            // One reader for all professions, it caches the base trade sets it finds
            try (BaseTradeSetReader baseReader = new BaseTradeSetReader(packs)) {
                for (Map.Entry<String, List<PackTrades>> entry : byProfession.entrySet()) {
                    try {
                        // A failing profession is logged and skipped while the others still build.
                        // Files it already wrote into the pack maps stay there.
                        resolveProfession(entry.getKey(), entry.getValue(), packProfessionIds, baseReader, filesByPack, plans);
                        builtProfessions.add(entry.getKey());
                    } catch (Exception e) {
                        VillagerAPI.LOGGER.error("Failed to build trades for profession '{}'", entry.getKey(), e);
                    }
                }
            }
        } catch (Exception e) {
            // Catches failures outside the per-profession loop, such as parsing. The maps built so
            // far are still published below.
            VillagerAPI.LOGGER.error("Failed to build villagerpack trades", e);
        } finally {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                // Runs after the try-with-resources has closed the reader, so no trade set lookup
                // touches a pack root after the pack is closed.
                pack.close();
            }
        }

        // Publishing replaces the field in one assignment, and the plans are set right after, so
        // files and plans come from the same build.
        VillagerPackTrades.filesByPack = filesByPack;
        VillagerPackTradeSelector.setPlans(plans);
        VillagerAPI.LOGGER.info("Built villagerpack trades for {} profession(s): {}",
                builtProfessions.size(), builtProfessions);
    }

    private static boolean canProvideServerData(VillagerPackLoader.VillagerPack pack) {
        // A pack supplies server files only with a config, a pack meta and server content. Other
        // packs are still searched for professions and existing trade sets.
        return pack.hasConfig() && pack.getPackMeta() != null && pack.hasServerContent();
    }

    /**
     * Collects the ids of the professions a pack defines, each namespaced by the json's
     * {@code namespace} or else the pack's namespace.
     */
    private static void collectPackProfessionIds(VillagerPackLoader.VillagerPack pack, Set<String> ids) {
        // Every json under the professions folder yields an id. Its name is the relative path
        // without ".json", with slashes turned into underscores, so "smith/iron.json" becomes
        // "smith_iron". The namespace is the json's "namespace", or else the pack's.
        Path dir = pack.getRootPath().resolve("villagers/professions");
        if (!Files.exists(dir)) {
            return;
        }

        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(p -> p.toString().endsWith(".json")).forEach(file -> {
                String relative = dir.relativize(file).toString().replace("\\", "/");
                // The five characters removed are ".json", which the filter above guarantees are
                // there.
                String name = relative.substring(0, relative.length() - 5).replace("/", "_");
                String namespace = pack.getNamespace();
                try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
                    JsonElement element = JsonParser.parseReader(reader);
                    if (element.isJsonObject() && element.getAsJsonObject().has("namespace")) {
                        namespace = element.getAsJsonObject().get("namespace").getAsString();
                    }
                } catch (Exception e) {
                    // An unreadable json keeps the pack namespace
                }
                ids.add(namespace + ":" + name);
            });
        } catch (IOException e) {
            // A failed directory walk drops the rest of this pack's ids, but the other packs are
            // still read.
            VillagerAPI.LOGGER.error("Failed to read professions of villagerpack '{}'", pack.getName(), e);
        }
    }

    private static PackTrades parsePack(VillagerPackLoader.VillagerPack pack) {
        PackTrades packTrades = new PackTrades(pack.getName(), pack.getNamespace());
        Path root = pack.getRootPath();
        // The tag namespace map is loaded once per pack and shared by the base and biome trade
        // parsing, which both pass it on to item modifier transforms.
        Map<String, String> tagNamespaceMap = VillagerPackCodecs.loadTagNamespaceMap(pack.getNamespace(), root);
        VillagerPackCodecs.forEachJson(root.resolve("villagers/trades"), "trade",
                json -> parseBaseTrades(packTrades, json, tagNamespaceMap));
        VillagerPackCodecs.forEachJson(root.resolve("villagers/biome_trades"), "biome trade",
                json -> parseBiomeTrades(packTrades, json, tagNamespaceMap));
        return packTrades;
    }

    private static void parseBaseTrades(PackTrades packTrades, JsonObject json, Map<String, String> tagNamespaceMap) {
        // A file without a "profession" or without an object of "levels" is ignored without a
        // warning.
        if (!json.has("profession") || !json.has("levels") || !json.get("levels").isJsonObject()) {
            return;
        }
        String professionId = VillagerPackCodecs.resolveProfessionId(json.get("profession").getAsString(), packTrades.namespace);
        // The profession entry is created even if none of the levels turn out to be valid, so the
        // profession still appears in the grouping in rebuild.
        ProfessionTrades profession = packTrades.profession(professionId);
        JsonObject levels = json.getAsJsonObject("levels");
        for (String levelKey : levels.keySet()) {
            // Level keys must parse as integers, so a key like "two" is warned about and skipped.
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

            // The level value is either the trades of a plain array, or an object holding "trades"
            // next to level options
            if (levelElement.isJsonArray()) {
                // The array form carries no options, so replace stays false and there are no
                // amount or cap values.
                trades = levelElement.getAsJsonArray();
            } else if (levelElement.isJsonObject()) {
                JsonObject levelObject = levelElement.getAsJsonObject();
                if (levelObject.has("trades") && levelObject.get("trades").isJsonArray()) {
                    trades = levelObject.getAsJsonArray("trades");
                }
                replace = readBoolean(levelObject, "replace");
                tradeListAmount = readInt(levelObject, "trade_list_amount", context);
                // "trade_list_max" caps how many trades the level offers in total; its own
                // "replace" keeps the caps of later villagerpacks from adding to it
                if (levelObject.has("trade_list_max")) {
                    JsonElement maxElement = levelObject.get("trade_list_max");
                    if (maxElement.isJsonObject()) {
                        JsonObject maxObject = maxElement.getAsJsonObject();
                        Integer size = readInt(maxObject, "size", context + " trade_list_max");
                        // A size of zero or less, or one that is not a number, is dropped along
                        // with its replace flag.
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
                // An object with none of these fields is skipped before profession.level runs, so
                // no empty level entry is created for it.
                if (trades == null && !replace && tradeListAmount == null && maxSize == null) {
                    VillagerAPI.LOGGER.warn("{} has no trades, skipping", context);
                    continue;
                }
            } else {
                // A primitive or null level value is skipped silently.
                continue;
            }

            // Several trade files of one pack that name the same profession and level all add to
            // the same LevelTrades.
            LevelTrades levelTrades = profession.level(level);
            // Any "replace" of the pack for this level counts, the first "trade_list_amount" wins
            if (replace) {
                levelTrades.replace = true;
            }
            if (tradeListAmount != null && levelTrades.tradeListAmount == null) {
                levelTrades.tradeListAmount = tradeListAmount;
            }
            // The first cap the pack declares for this level wins
            if (maxSize != null && levelTrades.maxSize == null) {
                levelTrades.maxSize = maxSize;
                levelTrades.maxReplace = maxReplace;
            }
            // trades is null when the level object had only options and no "trades" array, so only
            // the options apply.
            if (trades != null) {
                addTrades(packTrades, levelTrades, trades, null, tagNamespaceMap, context);
            }
        }
    }

    private static void parseBiomeTrades(PackTrades packTrades, JsonObject json, Map<String, String> tagNamespaceMap) {
        // biome_overrides maps a comma-separated list of villager types to an object with
        // "levels", in the same level format as base trades, minus trade_list_max.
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
            // Unqualified types get the pack namespace, not minecraft. With pack namespace
            // "mypack", the key "plains, minecraft:snow" gives ["mypack:plains",
            // "minecraft:snow"].
            List<String> variants = parseVariants(biomeTypeKey, packTrades.namespace);
            if (variants.isEmpty()) {
                VillagerAPI.LOGGER.warn("Biome trade key '{}' for profession '{}' in villagerpack '{}' has no villager types, skipping",
                        biomeTypeKey, professionId, packTrades.packKey);
                continue;
            }

            // The profession entry is created only once the key has at least one villager type.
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
                // This skips levels with nothing to apply, including primitive level values, which
                // leave all three fields unset.
                if (trades == null && !replace && tradeListAmount == null) {
                    continue;
                }

                LevelTrades levelTrades = profession.level(level);
                if (replace) {
                    // A biome replace does not set the level's replace. Instead, its types are
                    // recorded so the level's untyped trades exclude them in
                    // applyMerchantRestrictions.
                    levelTrades.replacedVariants.addAll(variants);
                }
                if (tradeListAmount != null && levelTrades.tradeListAmount == null) {
                    // The amount is shared with the pack's base trades of this level, and
                    // whichever is parsed first, base or biome, keeps it.
                    levelTrades.tradeListAmount = tradeListAmount;
                }
                if (trades != null) {
                    addTrades(packTrades, levelTrades, trades, variants, tagNamespaceMap, context);
                }
            }
        }
    }

    private static void addTrades(PackTrades packTrades, LevelTrades levelTrades, JsonArray trades,
                                  List<String> variants, Map<String, String> tagNamespaceMap, String context) {
        // Entries that are not objects are skipped. Each kept trade is appended in order, and the
        // list index later becomes part of the trade's file name.
        for (JsonElement tradeElement : trades) {
            if (!tradeElement.isJsonObject()) {
                continue;
            }
            JsonObject source = tradeElement.getAsJsonObject();
            Integer weight = readInt(source, "trade_list_weight", "a trade in " + context);
            JsonObject prepared = prepareTrade(packTrades.namespace, source, tagNamespaceMap);
            // variants is null for base trades. A missing weight defaults to 1, while 0 or a
            // negative weight keeps the entry here but resolveProfession leaves it out.
            levelTrades.trades.add(new PendingTrade(prepared, variants, weight == null ? 1 : weight));
        }
    }

    /**
     * Builds the trade files of one profession: for every affected level, each contributing
     * villagerpack gets a group trade set of its own, and the level's trade set is replaced with a
     * master trade set over a tag holding the group trades beside the original entries. Pack
     * professions without an existing trade set get their levels defined instead.
     */
    private static void resolveProfession(String professionId, List<PackTrades> chain, Set<String> packProfessionIds,
                                          BaseTradeSetReader baseReader, Map<String, Map<Identifier, byte[]>> filesByPack,
                                          Map<Identifier, VillagerPackTradeSelector.SelectionPlan> plans) {
        // An id without ':' makes the index below throw, which rebuild logs as a failed
        // profession.
        String[] professionParts = professionId.split(":", 2);
        String profNamespace = professionParts[0];
        String profName = professionParts[1];
        PackTrades emitter = chain.get(0);
        // The shared files of every level (original copy, group tags and trade sets, master tag
        // and trade set) go into the emitter's map. The trade files themselves go into each
        // contributing pack's own map.
        Map<Identifier, byte[]> emitterFiles = filesByPack.get(emitter.packKey);
        boolean isPackProfession = packProfessionIds.contains(professionId);

        // Level to trade set keys of the registered profession, null when it is not registered
        Map<Integer, Identifier> registeredTradeSets = resolveRegisteredTradeSets(professionId);
        if (registeredTradeSets == null) {
            // In that case every level uses the key "<namespace>:<name>/level_<n>".
            VillagerAPI.LOGGER.warn("Profession '{}' is not registered, trade sets for it will use the default key convention", professionId);
        }

        // A TreeSet makes levels build in ascending order, whatever order the packs declared them
        // in.
        Set<Integer> levels = new TreeSet<>();
        for (PackTrades packTrades : chain) {
            levels.addAll(packTrades.professions.get(professionId).levels.keySet());
        }
        if (isPackProfession && registeredTradeSets != null) {
            // Pack professions also get a trade set for every registered level
            levels.addAll(registeredTradeSets.keySet());
        }

        Map<String, Integer> summary = new LinkedHashMap<>();
        for (int level : levels) {
            // Contributions for the level: the chain up to and including the first villagerpack
            // that replaces the level
            List<PackLevel> included = new ArrayList<>();
            boolean replaced = false;
            // With chain A, B, C where B replaces the level, A and B are included and C's
            // contributions for that level are dropped.
            for (PackTrades packTrades : chain) {
                LevelTrades levelTrades = packTrades.professions.get(professionId).levels.get(level);
                if (levelTrades == null) {
                    continue;
                }
                included.add(new PackLevel(packTrades, levelTrades));
                if (levelTrades.replace) {
                    replaced = true;
                    break;
                }
            }

            Identifier tradeSetKey;
            if (registeredTradeSets != null && registeredTradeSets.containsKey(level)) {
                tradeSetKey = registeredTradeSets.get(level);
            } else {
                if (registeredTradeSets != null) {
                    VillagerAPI.LOGGER.warn("Profession '{}' has no trade set for level {}, trades defined for that level will not be offered", professionId, level);
                }
                // This fallback key is not tied to the profession's registered levels, so its
                // trade set only matters if something else refers to it.
                tradeSetKey = Identifier.fromNamespaceAndPath(profNamespace, profName + "/level_" + level);
            }
            JsonObject base = null;
            // Without a replace the existing trade set is merged into; only pack professions may
            // go without one
            if (!replaced && (base = baseReader.read(tradeSetKey)) == null && !isPackProfession) {
                VillagerAPI.LOGGER.error("Could not find the existing trade set '{}' for profession '{}' level {}, so villagerpack "
                        + "trades cannot be merged into it and this level was left unchanged. Use \"replace\": true on this level to replace it instead",
                        tradeSetKey, professionId, level);
                continue;
            }
            List<JsonElement> baseEntries = new ArrayList<>();
            JsonElement baseAmount = null;
            if (base != null) {
                // A format that cannot be merged leaves the level without a master set or plan,
                // though the trade files already parsed are not touched.
                if (!collectBaseEntries(base, baseEntries)) {
                    VillagerAPI.LOGGER.error("The existing trade set '{}' for profession '{}' level {} uses a format that cannot be merged into, "
                            + "this level was left unchanged. Use \"replace\": true on this level to replace it instead", tradeSetKey, professionId, level);
                    continue;
                }
                // The amount may be missing or a non-number provider. Both cases are handled when
                // the master amount is built.
                baseAmount = base.get("amount");
            }

            // Villager types whose biome trades replace this level are kept from the level's
            // trades that are not restricted to villager types
            Set<String> excludedVariants = new LinkedHashSet<>();
            for (PackLevel packLevel : included) {
                excludedVariants.addAll(packLevel.levelTrades().replacedVariants);
            }
            if (!excludedVariants.isEmpty() && base != null) {
                VillagerAPI.LOGGER.warn("Biome trade replace for {} at level {} of '{}' cannot remove the original trades that are merged into "
                        + "this level, those will still be offered to these villager types", excludedVariants, level, professionId);
            }

            // For "minecraft:farmer" at level 2 this gives "villagerapi/minecraft/farmer/level_2",
            // placed in the emitter's namespace.
            String levelPath = "villagerapi/" + profNamespace + "/" + profName + "/level_" + level;
            List<VillagerPackTradeSelector.GroupPlan> groupPlans = new ArrayList<>();
            List<String> fallbackTradeIds = new ArrayList<>();
            int fallbackAmount = 0;

            // The original trade set is kept as a group of its own
            if (base != null) {
                Identifier originalKey = Identifier.fromNamespaceAndPath(emitter.namespace, levelPath + "/original");
                // A deep copy of the base is written, so the original's own trades and amount are
                // kept under a new key the selector can pick from. Its group plan carries no
                // weights.
                emitterFiles.put(tradeSetFile(originalKey), base.deepCopy().toString().getBytes(StandardCharsets.UTF_8));
                groupPlans.add(new VillagerPackTradeSelector.GroupPlan(originalKey, Map.of()));
            }

            // Groups go from the last villagerpack of the chain to the first
            List<PackLevel> groupOrder = new ArrayList<>(included);
            // The group plans, and so the master tag's trade ids, list the last pack first and the
            // original ahead of all of them.
            Collections.reverse(groupOrder);
            for (PackLevel packLevel : groupOrder) {
                PackTrades packTrades = packLevel.packTrades();
                LevelTrades levelTrades = packLevel.levelTrades();
                // A trade_list_amount of zero or less removes the pack's whole group for this
                // level, with no trade files written.
                if (levelTrades.tradeListAmount != null && levelTrades.tradeListAmount <= 0) {
                    VillagerAPI.LOGGER.debug("Villagerpack '{}' offers no trades at level {} of '{}' (trade_list_amount {})",
                            packTrades.packKey, level, professionId, levelTrades.tradeListAmount);
                    continue;
                }

                Map<Identifier, byte[]> packFiles = filesByPack.get(packTrades.packKey);
                // For pack namespace "mypack", profession "minecraft:farmer", level 2 and the
                // first trade, the id is "mypack:minecraft/farmer/2/farmer_trade_2_1". The pack
                // namespace and profession namespace are the same only when the folder reduces to
                // "farmer".
                String tradeFolder = profNamespace.equals(packTrades.namespace) ? profName : profNamespace + "/" + profName;
                List<String> groupTradeIds = new ArrayList<>();
                Map<Identifier, Integer> weights = new HashMap<>();
                for (int i = 0; i < levelTrades.trades.size(); i++) {
                    PendingTrade pending = levelTrades.trades.get(i);
                    // Trades with weight zero or less are dropped but still use up their index, so
                    // the other trades keep the same file names.
                    if (pending.weight() > 0) {
                        JsonObject tradeJson = pending.json().deepCopy();
                        // Each trade is restricted on its own copy, so the parsed PendingTrade
                        // stays reusable. The excluded types come from every included pack at this
                        // level.
                        applyMerchantRestrictions(tradeJson, pending.variants(), excludedVariants);
                        String variantSuffix = pending.variants() != null
                                ? "_" + sanitizePathPart(String.join("_", pending.variants())) : "";
                        String tradeName = profName + variantSuffix + "_trade_" + level + "_" + (i + 1);
                        String tradePath = tradeFolder + "/" + level + "/" + tradeName;
                        Identifier tradeId = Identifier.fromNamespaceAndPath(packTrades.namespace, tradePath);
                        packFiles.put(Identifier.fromNamespaceAndPath(packTrades.namespace, "villager_trade/" + tradePath + ".json"),
                                tradeJson.toString().getBytes(StandardCharsets.UTF_8));
                        groupTradeIds.add(tradeId.toString());
                        weights.put(tradeId, pending.weight());
                    }
                }
                // A pack whose trades were all dropped gets no group files and no plan entry.
                if (groupTradeIds.isEmpty()) {
                    continue;
                }

                // "trade_list_amount" caps how many of this villagerpack's trades a villager offers
                // at this level, defaulting to every trade this villagerpack offers
                int groupAmount = levelTrades.tradeListAmount == null
                        ? groupTradeIds.size() : Math.min(levelTrades.tradeListAmount, groupTradeIds.size());
                // The group key depends only on the level and the pack namespace, for example
                // "villagerapi/minecraft/farmer/level_2/mypack".
                String groupPath = levelPath + "/" + sanitizePathPart(packTrades.namespace);
                Identifier groupKey = Identifier.fromNamespaceAndPath(emitter.namespace, groupPath);
                // The group's tag lists only this pack's trade ids, and its trade set draws
                // groupAmount of them.
                emitterFiles.put(tagFile(groupKey), tagJson(groupTradeIds, List.of()));
                emitterFiles.put(tradeSetFile(groupKey), tradeSetJson(groupKey, new JsonPrimitive(groupAmount)));
                groupPlans.add(new VillagerPackTradeSelector.GroupPlan(groupKey, Map.copyOf(weights)));
                // Every group trade is also collected for the master tag, and the group amounts
                // are summed for the master amount.
                fallbackTradeIds.addAll(groupTradeIds);
                fallbackAmount += groupAmount;
            }

            // The master amount is the original amount plus the group amounts, capped by
            // trade_list_max
            Integer maxTrades = resolveMaxTrades(included);
            JsonElement masterAmount;
            if (base == null) {
                // Without an original trade set the group amounts are summed
                masterAmount = new JsonPrimitive(fallbackAmount);
            } else if (baseAmount != null && baseAmount.isJsonPrimitive() && baseAmount.getAsJsonPrimitive().isNumber()) {
                // A numeric base amount is rounded and added to. A base of 2 with groups of 3 and
                // 1 gives 6, and a trade_list_max of 4 then caps it at 4.
                masterAmount = new JsonPrimitive((int) Math.round(baseAmount.getAsDouble()) + fallbackAmount);
            } else if (baseAmount != null) {
                // Amounts that are not numbers cannot be added to and are kept as they are
                masterAmount = baseAmount.deepCopy();
            } else {
                // A base without an amount contributes nothing, so the master amount is the group
                // sum alone.
                masterAmount = new JsonPrimitive(fallbackAmount);
            }
            if (maxTrades != null && masterAmount.isJsonPrimitive() && masterAmount.getAsJsonPrimitive().isNumber()) {
                masterAmount = new JsonPrimitive(Math.min(masterAmount.getAsInt(), maxTrades));
            }

            // The master tag holds every group trade and the original entries
            Identifier masterTagKey = Identifier.fromNamespaceAndPath(emitter.namespace, levelPath);
            // The master tag lists the group trade ids first, then the original entries, which are
            // kept as written and may be ids or tag references.
            emitterFiles.put(tagFile(masterTagKey), tagJson(fallbackTradeIds, baseEntries));
            JsonObject masterSet = new JsonObject();
            masterSet.addProperty("trades", "#" + masterTagKey);
            masterSet.add("amount", masterAmount);
            // The random sequence is named after the trade set key
            masterSet.addProperty("random_sequence", tradeSetKey.getNamespace() + ":trade_set/" + tradeSetKey.getPath());
            // The file's namespace is the trade set key's, not the emitter's, so the emitter's
            // files override the existing trade set at that key.
            emitterFiles.put(tradeSetFile(tradeSetKey), masterSet.toString().getBytes(StandardCharsets.UTF_8));

            // No selection plan when no villagerpack contributes to the level
            if (!included.isEmpty()) {
                // The plan lists the original group first, then the groups from last pack to
                // first, together with the cap, and is keyed by the level's trade set key.
                plans.put(tradeSetKey, new VillagerPackTradeSelector.SelectionPlan(List.copyOf(groupPlans), maxTrades));
                String action = replaced ? "Replaced" : base != null ? "Merged into" : "Defined";
                VillagerAPI.LOGGER.debug("{} level {} of '{}' with {} trade(s) from villagerpacks{}", action, level,
                        professionId, fallbackTradeIds.size(), maxTrades != null ? " (max " + maxTrades + " offered)" : "");
                // Levels without contributions are not counted, so the summary line only reports
                // levels that villagerpacks changed.
                summary.merge(action, 1, Integer::sum);
            }
        }
        VillagerAPI.LOGGER.info("Villagerpack trades for '{}': {}", professionId, describeSummary(summary));
    }

    private static String describeSummary(Map<String, Integer> summary) {
        List<String> parts = new ArrayList<>();
        // Actions are reported in a fixed order. {Merged into=2, Replaced=1} gives "merged into 2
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
     * The most trades a villager offers at a level: the sum of the contributions'
     * {@code trade_list_max} sizes, up to and including the first one whose cap has
     * {@code replace}. Null when no contribution declares a cap.
     */
    private static Integer resolveMaxTrades(List<PackLevel> included) {
        Integer max = null;
        // The loop goes in chain order, not the reversed group order. Sizes 3, 2 with replace, and
        // 5 give 5, because the third is never reached.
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

    private static Identifier tradeSetFile(Identifier key) {
        // The key "ns:path" maps to "ns:trade_set/path.json", and tagFile below maps it to
        // "ns:tags/villager_trade/path.json".
        return Identifier.fromNamespaceAndPath(key.getNamespace(), "trade_set/" + key.getPath() + ".json");
    }

    private static Identifier tagFile(Identifier key) {
        return Identifier.fromNamespaceAndPath(key.getNamespace(), "tags/villager_trade/" + key.getPath() + ".json");
    }

    private static byte[] tagJson(List<String> tradeIds, List<JsonElement> extraEntries) {
        JsonObject tag = new JsonObject();
        // Setting replace to true makes the generated tag override any other tag of the same id
        // instead of adding to it.
        tag.addProperty("replace", true);
        JsonArray values = new JsonArray();
        tradeIds.forEach(values::add);
        extraEntries.forEach(values::add);
        tag.add("values", values);
        return tag.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] tradeSetJson(Identifier key, JsonElement amount) {
        JsonObject tradeSet = new JsonObject();
        tradeSet.addProperty("trades", "#" + key);
        tradeSet.add("amount", amount);
        // The random sequence is named after the set's own key, in the same scheme as the master
        // trade set.
        tradeSet.addProperty("random_sequence", key.getNamespace() + ":trade_set/" + key.getPath());
        return tradeSet.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Copies the trade entries of an existing trade set: a single entry or an array of them.
     * Anything else cannot be carried over and makes the level unmergeable.
     */
    private static boolean collectBaseEntries(JsonObject base, List<JsonElement> entries) {
        JsonElement trades = base.get("trades");
        if (trades == null) {
            return false;
        }
        // A single primitive, such as a tag reference string, becomes one entry.
        if (trades.isJsonPrimitive()) {
            entries.add(trades.deepCopy());
            return true;
        }
        if (trades.isJsonArray()) {
            for (JsonElement element : trades.getAsJsonArray()) {
                // An object inside the array rejects the whole set. The entries copied before it
                // stay in the list, but the caller skips the level anyway.
                if (!element.isJsonPrimitive()) {
                    return false;
                }
                entries.add(element.deepCopy());
            }
            return true;
        }
        // A trades value that is an object is rejected too.
        return false;
    }

    private static boolean readBoolean(JsonObject object, String key) {
        // An absent or non-primitive value counts as false. A string is read with Java's boolean
        // parsing, so only "true", in any case, counts.
        return object.has(key) && object.get(key).isJsonPrimitive() && object.get(key).getAsBoolean();
    }

    private static Integer readInt(JsonObject object, String key, String context) {
        if (!object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            // Numbers are rounded, so 2.6 becomes 3. A quoted "3" is a string, not a number, so it
            // is warned about and ignored.
            return (int) Math.round(element.getAsDouble());
        }
        VillagerAPI.LOGGER.warn("'{}' in {} must be a number, ignoring it", key, context);
        return null;
    }

    private static Integer parseLevel(String levelKey, String professionId, String packKey) {
        try {
            // Whitespace is trimmed, so " 2 " is accepted. Zero and negative levels also parse and
            // are kept.
            return Integer.parseInt(levelKey.trim());
        } catch (NumberFormatException e) {
            VillagerAPI.LOGGER.warn("Invalid trade level '{}' for profession '{}' in villagerpack '{}', skipping",
                    levelKey, professionId, packKey);
            return null;
        }
    }

    private static List<String> parseVariants(String biomeTypeKey, String packNamespace) {
        // A LinkedHashSet removes duplicate types while keeping their first order, and empty parts
        // such as those in ",," are ignored. A key with only commas gives an empty list.
        Set<String> variants = new LinkedHashSet<>();
        for (String part : biomeTypeKey.split(",")) {
            String variant = part.trim();
            if (!variant.isEmpty()) {
                variants.add(variant.contains(":") ? variant : packNamespace + ":" + variant);
            }
        }
        return new ArrayList<>(variants);
    }

    private static JsonObject prepareTrade(String packNamespace, JsonObject source, Map<String, String> tagNamespaceMap) {
        // Work is done on a deep copy so the source json stays unchanged. The pack-only weight
        // field is removed because the game's trade format does not carry it.
        JsonObject tradeJson = source.deepCopy();
        tradeJson.remove("trade_list_weight");
        VillagerPackCodecs.applyItemModifierTransforms(packNamespace, tradeJson, tagNamespaceMap);
        // Pack predicates may use "condition" and "predicates", which are renamed to "type" and
        // "minecraft:predicates"
        if (tradeJson.has("merchant_predicate")) {
            normalizeCondition(tradeJson.get("merchant_predicate"));
        }
        return tradeJson;
    }

    /**
     * Walks the predicate tree through arrays, "term" and "terms". A pack-style {"condition": X,
     * "predicate": {"predicates": {...}}} becomes {"type": X, "predicate":
     * {"minecraft:predicates": {...}}}.
     */
    private static void normalizeCondition(JsonElement element) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                normalizeCondition(child);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject condition = element.getAsJsonObject();
        // The rename happens only when "type" is missing, so a condition that has both keeps its
        // "type" and also its "condition".
        if (condition.has("condition") && !condition.has("type")) {
            condition.addProperty("type", condition.remove("condition").getAsString());
        }
        if (condition.has("predicate") && condition.get("predicate").isJsonObject()) {
            JsonObject predicate = condition.getAsJsonObject("predicate");
            if (predicate.has("predicates") && !predicate.has("minecraft:predicates")) {
                predicate.add("minecraft:predicates", predicate.remove("predicates"));
            }
        }
        if (condition.has("term")) {
            normalizeCondition(condition.get("term"));
        }
        if (condition.has("terms")) {
            normalizeCondition(condition.get("terms"));
        }
    }

    /**
     * Restricts a trade json to the villager types of its biome key, or keeps it from the
     * excluded villager types. An existing {@code merchant_predicate} must then hold as well.
     */
    private static void applyMerchantRestrictions(JsonObject tradeJson, List<String> variants, Set<String> excludedVariants) {
        // The existing predicate is taken out first so it can be combined with the type
        // restriction instead of being overwritten.
        List<JsonElement> conditions = new ArrayList<>();
        if (tradeJson.has("merchant_predicate")) {
            conditions.add(tradeJson.remove("merchant_predicate"));
        }
        // Biome trades are limited to their own types and are never affected by the excluded
        // types. Only untyped trades receive the inverted condition.
        if (variants != null) {
            conditions.add(variantCondition(variants));
        } else if (!excludedVariants.isEmpty()) {
            JsonObject inverted = new JsonObject();
            inverted.addProperty("type", "minecraft:inverted");
            inverted.add("term", variantCondition(new ArrayList<>(excludedVariants)));
            conditions.add(inverted);
        }
        if (conditions.isEmpty()) {
            return;
        }
        // With one condition it is used directly. With two, the original predicate comes first
        // inside a minecraft:all_of.
        if (conditions.size() == 1) {
            tradeJson.add("merchant_predicate", conditions.get(0));
            return;
        }
        JsonObject allOf = new JsonObject();
        allOf.addProperty("type", "minecraft:all_of");
        JsonArray terms = new JsonArray();
        conditions.forEach(terms::add);
        allOf.add("terms", terms);
        tradeJson.add("merchant_predicate", allOf);
    }

    private static JsonObject variantCondition(List<String> variants) {
        JsonObject predicates = new JsonObject();
        // A single type is written as a string and several as an array. Both sit under the
        // villager variant key of an entity_properties check on "this".
        if (variants.size() == 1) {
            predicates.addProperty(VILLAGER_VARIANT_PREDICATE, variants.get(0));
        } else {
            JsonArray variantArray = new JsonArray();
            variants.forEach(variantArray::add);
            predicates.add(VILLAGER_VARIANT_PREDICATE, variantArray);
        }
        JsonObject predicate = new JsonObject();
        predicate.add("minecraft:predicates", predicates);
        JsonObject condition = new JsonObject();
        condition.addProperty("type", "minecraft:entity_properties");
        condition.addProperty("entity", "this");
        condition.add("predicate", predicate);
        return condition;
    }

    private static String sanitizePathPart(String value) {
        // Lowercases the value, turns characters outside a-z, 0-9, '_', '.' and '-' into '_', and
        // then collapses runs. "Minecraft:Desert" becomes "minecraft_desert", and "a::b" becomes
        // "a_b".
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_").replaceAll("_+", "_");
    }

    /**
     * Reads the level to trade set assignments of the registered profession. Returns null when
     * the profession is not registered or cannot be read.
     */
    private static Map<Integer, Identifier> resolveRegisteredTradeSets(String professionId) {
        // An id that cannot be parsed, or any failure reading the registry, is logged and treated
        // like an unregistered profession.
        try {
            Identifier id = Identifier.parse(professionId);
            VillagerProfession profession = (VillagerProfession) VillagerAPI.unwrapHolder(BuiltInRegistries.VILLAGER_PROFESSION.get(id));
            if (profession == null) {
                return null;
            }
            // A TreeMap keeps the levels ascending, and each value is the identifier of the
            // level's trade set resource key.
            Map<Integer, Identifier> result = new TreeMap<>();
            for (Int2ObjectMap.Entry<ResourceKey<TradeSet>> entry : profession.tradeSetsByLevel().int2ObjectEntrySet()) {
                result.put(entry.getIntKey(), entry.getValue().identifier());
            }
            return result;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to resolve trade sets for profession '{}'", professionId, e);
            return null;
        }
    }

    /** Looks up existing trade set jsons in the villagerpacks, mod roots and class path, caching the results. */
    private static final class BaseTradeSetReader implements AutoCloseable {

        private final List<VillagerPackLoader.VillagerPack> packs;
        private final List<Path> modRoots = new ArrayList<>();
        private final List<FileSystem> ownedFileSystems = new ArrayList<>();
        private final Map<Identifier, Optional<JsonObject>> cache = new HashMap<>();

        /**
         * The reader is built from every discovered pack, including those without server data, so
         * their trade set overrides still count as the existing sets.
         */
        private BaseTradeSetReader(List<VillagerPackLoader.VillagerPack> packs) {
            this.packs = packs;
            // Mods in id order first, vanilla last
            Map<String, Path> roots = new TreeMap<>(CommonPlatformHelper.getAllModRootPaths());
            // Removing minecraft and adding it after the others makes vanilla data the last root
            // searched. The TreeMap puts the other mods in id order.
            Path minecraftRoot = roots.remove("minecraft");
            for (Path root : roots.values()) {
                addRoot(root);
            }
            if (minecraftRoot != null) {
                addRoot(minecraftRoot);
            }
        }

        /**
         * A directory is searched directly. A .jar or .zip is opened as a zip file system, reusing
         * one that is already open, which is then not closed here. Any other path is ignored.
         */
        private void addRoot(Path root) {
            try {
                if (Files.isDirectory(root)) {
                    modRoots.add(root);
                    return;
                }
                String fileName = root.getFileName() != null ? root.getFileName().toString() : "";
                if (Files.isRegularFile(root) && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
                    URI uri = URI.create("jar:" + root.toUri());
                    FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                        // Only file systems created here are recorded, so close never shuts one
                        // that other code opened.
                        ownedFileSystems.add(fs);
                    }
                    modRoots.add(fs.getPath("/"));
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.debug("Could not open mod root {} for trade set lookup", root, e);
            }
        }

        private JsonObject read(Identifier tradeSetKey) {
            // Results are wrapped in Optional so that misses are cached too, because
            // computeIfAbsent stores nothing for a null value.
            return cache.computeIfAbsent(tradeSetKey, key -> Optional.ofNullable(load(key))).orElse(null);
        }

        private JsonObject load(Identifier key) {
            // "minecraft:farmer/level_2" is looked up as
            // "data/minecraft/trade_set/farmer/level_2.json". The first source that has it as a
            // json object wins.
            String relative = "data/" + key.getNamespace() + "/trade_set/" + key.getPath() + ".json";
            // Villagerpack overrides take priority over everything else
            for (VillagerPackLoader.VillagerPack pack : packs) {
                JsonObject json = readJson(pack.getRootPath().resolve(relative));
                if (json != null) {
                    return json;
                }
            }
            for (Path root : modRoots) {
                JsonObject json = readJson(root.resolve(relative));
                if (json != null) {
                    return json;
                }
            }
            // Three class loaders are tried in turn, skipping a null one. A resource that is
            // missing, unreadable or not an object moves the lookup on to the next loader.
            for (ClassLoader loader : new ClassLoader[]{VillagerPackTrades.class.getClassLoader(),
                    Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader()}) {
                if (loader == null) {
                    continue;
                }
                try {
                    try (InputStream in = loader.getResourceAsStream(relative)) {
                        if (in == null) {
                            continue;
                        }
                        JsonElement element = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        if (element.isJsonObject()) {
                            return element.getAsJsonObject();
                        }
                    }
                } catch (Exception e) {
                    VillagerAPI.LOGGER.debug("Failed to read {} from classpath", relative, e);
                }
            }
            return null;
        }

        /**
         * A missing file returns null without a log entry. An unreadable or malformed file logs a
         * warning, and a json that is not an object is also treated as missing.
         */
        private static JsonObject readJson(Path path) {
            try {
                if (!Files.exists(path)) {
                    return null;
                }
                try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(path), StandardCharsets.UTF_8)) {
                    JsonElement element = JsonParser.parseReader(reader);
                    return element.isJsonObject() ? element.getAsJsonObject() : null;
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.warn("Failed to read trade set {}", path, e);
                return null;
            }
        }

        @Override
        public void close() {
            // Only the zip file systems this reader opened are closed. A failure to close one is
            // logged and does not stop the others.
            for (FileSystem fs : ownedFileSystems) {
                try {
                    fs.close();
                } catch (IOException e) {
                    VillagerAPI.LOGGER.debug("Failed to close filesystem", e);
                }
            }
        }
    }

    /**
     * Holds everything parsed from one server-capable pack. Professions keep the order they were
     * first seen in.
     */
    private static final class PackTrades {
        private final String packKey;
        private final String namespace;
        private final Map<String, ProfessionTrades> professions = new LinkedHashMap<>();

        private PackTrades(String packKey, String namespace) {
            this.packKey = packKey;
            this.namespace = namespace;
        }

        private ProfessionTrades profession(String professionId) {
            // Creates the profession entry on first access, so both parsers can add to the same
            // profession.
            return professions.computeIfAbsent(professionId, k -> new ProfessionTrades());
        }
    }

    private static final class ProfessionTrades {
        /**
         * A TreeMap keeps the levels sorted by number.
         */
        private final TreeMap<Integer, LevelTrades> levels = new TreeMap<>();

        private LevelTrades level(int level) {
            return levels.computeIfAbsent(level, k -> new LevelTrades());
        }
    }

    /**
     * The state of one pack at one level: whole-level replace, the group amount, the
     * trade_list_max cap and its replace flag, the trades in parse order, and the villager types
     * whose biome trades replace the level.
     */
    private static final class LevelTrades {
        private boolean replace;
        private Integer tradeListAmount;
        private Integer maxSize;
        private boolean maxReplace;
        private final List<PendingTrade> trades = new ArrayList<>();
        private final Set<String> replacedVariants = new LinkedHashSet<>();
    }

    /**
     * variants is null for base trades and holds the namespaced types for biome trades. weight is
     * the value after the default of 1 is applied.
     */
    private record PendingTrade(JsonObject json, List<String> variants, int weight) {
    }

    /**
     * Pairs a pack with its contribution at one level, so the included list keeps chain order for
     * caps and group ordering.
     */
    private record PackLevel(PackTrades packTrades, LevelTrades levelTrades) {
    }
}
