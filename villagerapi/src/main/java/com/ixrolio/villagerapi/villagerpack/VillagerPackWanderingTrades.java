/*
 * Collects wandering trader trade changes from villagerpack JSON and applies them whenever a
 * trader's offers are filled. Each load creates a fresh Builder and calls read once per file, so
 * several files merge into the same pools by name. install then turns the builder into a Plan and
 * publishes it through the volatile field, which addOffers reads. addOffers walks vanilla's pools
 * in order, then any pack pool with another name, and calls fill for each one. fill merges the
 * vanilla and pack listings, draws random listings without repeating any, and drops offers that
 * involve a removed item.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3853;
import net.minecraft.class_3989;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Wandering trader trades from villagerpack files:
 * {@code {
 * "pools": {
 * "common|uncommon|buying|pool_N|...": [ ...trades... ] or { "trades": [ ... ], "replace": false, "amount": N }
 * },
 * "remove": [ "minecraft:item", ...
 * ],
 * "replace": false
 * }}.
 *
 * <p>
 * Vanilla's pools ({@code 'buying'}, {@code 'uncommon'}, {@code 'common'},
 * numbered {@code 'pool_N'} when there are more) are matched by name against
 * the pools the files use; any other name adds a new pool. {@link #addOffers}
 * fills the trader's offers pool by pool: the vanilla trades of the pool
 * (unless replaced) plus the pack's trades, picking the pool's own
 * {@code amount} when given, otherwise vanilla's amount. Offers with a removed
 * item are skipped.
 */
public final class VillagerPackWanderingTrades {

    /** Names of vanilla's pools, in the order of class_3853.field_17724. */
    private static final List<String> VANILLA_POOLS = List.of("buying", "uncommon", "common");
    /** Pools that exist by default — any other name adds a new pool. */
    private static final Set<String> KNOWN_POOLS = Set.copyOf(VANILLA_POOLS);

    /**
     * Turns one trade object into a listing. The context string names the trade for log messages,
     * and a null result makes readPool skip that entry.
     */
    @FunctionalInterface
    interface ListingParser {
        class_3853.class_1652 parse(JsonObject json, String context);
    }

    /**
     * Accumulates every wandering trader file of one load. State carries over between read calls
     * until build, so later files add to pools that earlier files created.
     */
    static final class Builder {
        /**
         * Any file with a true root 'replace' sets this, and nothing resets it. One such file
         * drops vanilla listings from every pool, including pools the packs never mention.
         */
        private boolean replaceAll;
        /**
         * Insertion order keeps the ids in the order they were first named, and duplicates across
         * files collapse into one entry.
         */
        private final Set<class_2960> removed = new LinkedHashSet<>();
        /**
         * Keeps pools in first-seen order, which is the order addOffers fills pools that vanilla
         * doesn't have.
         */
        private final Map<String, Pool> pools = new LinkedHashMap<>();

        void read(JsonObject root, String pack, ListingParser parser) {
            String ctx = "wandering trader file in villagerpack '" + pack + "'";
            // Only a primitive is read, so an object or array here is ignored instead of throwing.
            // A file can turn replacement on but never off.
            if (root.has("replace") && root.get("replace").isJsonPrimitive()
                    && root.get("replace").getAsBoolean()) {
                replaceAll = true;
            }
            if (root.has("remove")) {
                readRemoved(root.get("remove"), ctx);
            }
            if (root.has("pools")) {
                // A malformed 'pools' drops only the pools. The 'replace' and 'remove' of the same
                // file were already applied above.
                if (!root.get("pools").isJsonObject()) {
                    VillagerAPI.LOGGER.warn("'pools' in {} must be an object of pool names, ignoring it", ctx);
                    return;
                }
                JsonObject poolObj = root.getAsJsonObject("pools");
                // Keys are normalised first, so 'Common' and 'minecraft:common' both land in the
                // pool 'common'.
                for (String poolName : poolObj.keySet())
                    readPool(poolName(poolName), poolObj.get(poolName), ctx, parser);
            }
        }

        private void readRemoved(JsonElement el, String ctx) {
            if (!el.isJsonArray()) {
                VillagerAPI.LOGGER.warn("'remove' in {} must be a list of item ids, ignoring it", ctx);
                return;
            }
            for (JsonElement e : el.getAsJsonArray()) {
                // Entries that aren't primitives become null. They share the invalid-id warning
                // with strings that method_12829 yields null for.
                class_2960 id = e.isJsonPrimitive() ? class_2960.method_12829(e.getAsString()) : null;
                if (id == null) {
                    VillagerAPI.LOGGER.warn("'remove' in {} has an invalid item id '{}', ignoring it", ctx, e);
                    continue;
                }
                // Ids that parse but are missing from class_7923.field_41178 are dropped, so the
                // removed set only holds ids found there.
                if (!class_7923.field_41178.method_10250(id)) {
                    VillagerAPI.LOGGER.warn(
                            "'remove' in {} names item '{}', which doesn't exist, ignoring it", ctx, id);
                    continue;
                }
                removed.add(id);
            }
        }

        /**
         * Accepts either a bare array of trades or an object with 'trades', 'replace' and
         * 'amount'. An object without a usable 'trades' array still registers the pool, so its
         * replace or amount still apply.
         */
        private void readPool(String name, JsonElement el, String ctx, ListingParser parser) {
            String pctx = "pool '" + name + "' of the " + ctx;
            JsonArray tradesArr = null;
            boolean poolReplace = false;
            Integer poolAmount = null;
            if (el.isJsonArray()) {
                tradesArr = el.getAsJsonArray();
            } else if (el.isJsonObject()) {
                JsonObject po = el.getAsJsonObject();
                // A 'trades' value that isn't an array is ignored without a warning, unlike the
                // other malformed fields.
                if (po.has("trades") && po.get("trades").isJsonArray())
                    tradesArr = po.getAsJsonArray("trades");
                poolReplace = po.has("replace") && po.get("replace").isJsonPrimitive()
                        && po.get("replace").getAsBoolean();
                if (po.has("amount")) {
                    try {
                        // A value that can't be read as an int throws here, and the catch leaves
                        // poolAmount null. For example, "amount": "three" logs a warning and falls
                        // back to vanilla's amount.
                        poolAmount = po.get("amount").getAsInt();
                    } catch (RuntimeException e) {
                        VillagerAPI.LOGGER.warn("'amount' of {} must be a number, ignoring it", pctx);
                    }
                    // Zero passes this check and makes fill add no offers for the pool.
                    if (poolAmount != null && poolAmount < 0) {
                        VillagerAPI.LOGGER.warn("'amount' of {} can't be negative, ignoring it", pctx);
                        poolAmount = null;
                    }
                }
            } else {
                VillagerAPI.LOGGER.warn("{} must be a list of trades or an object, ignoring it", pctx);
                return;
            }
            // Registers the pool even when no trades follow, so a pool that only sets replace or
            // amount still takes effect.
            Pool pool = pools.computeIfAbsent(name, n -> new Pool());
            if (poolReplace)
                pool.replace = true;
            // The first file to give an amount wins, and later amounts for the same pool are
            // ignored. A replace from any file sticks.
            if (poolAmount != null && pool.amount == null)
                pool.amount = poolAmount;
            if (tradesArr == null)
                return;
            // i counts every entry, non-objects included, so the context matches the entry's
            // 1-based position in the file. The third element is reported as 'trade 3'.
            int i = 0;
            for (JsonElement entry : tradesArr) {
                i++;
                // Entries that aren't objects are skipped without a warning.
                if (!entry.isJsonObject())
                    continue;
                class_3853.class_1652 listing = parser.parse(entry.getAsJsonObject(),
                        "trade " + i + " in " + pctx);
                if (listing != null)
                    pool.listings.add(listing);
            }
        }

        /**
         * Lower-case, without the 'minecraft:' prefix — vanilla's pool names; other
         * namespaces keep their id.
         */
        private static String poolName(String name) {
            // Locale.ROOT keeps the result independent of the default locale. For example,
            // 'Minecraft:Common' becomes 'minecraft:common' and then 'common', while 'mymod:extra'
            // keeps its namespace.
            String clean = name.toLowerCase(Locale.ROOT);
            return clean.startsWith("minecraft:") ? clean.substring("minecraft:".length()) : clean;
        }

        /**
         * Returns the shared EMPTY plan when nothing was read. Otherwise it copies the removed set
         * and the pool map, but the Pool objects in the map are the builder's own.
         */
        Plan build() {
            if (!replaceAll && removed.isEmpty() && pools.isEmpty())
                return Plan.EMPTY;
            return new Plan(replaceAll, Set.copyOf(removed), new LinkedHashMap<>(pools));
        }
    }

    /**
     * Per-pool state merged across files. Listings are kept in file order, replace only ever turns
     * on, and a null amount means fall back to vanilla's count or to all candidates.
     */
    private static final class Pool {
        private final List<class_3853.class_1652> listings = new ArrayList<>();
        private boolean replace;
        private Integer amount;
    }

    /** Result of one load. */
    private record Plan(boolean replaceAll, Set<class_2960> removed,
            Map<String, Pool> pools) {
        /**
         * Shared do-nothing plan. isEmpty is true for it, so install logs nothing and addOffers
         * hands back to vanilla.
         */
        private static final Plan EMPTY = new Plan(false, Set.of(), Map.of());

        /**
         * Same test as in build, so a plan that only holds pools, even pools without trades, is
         * not empty.
         */
        boolean isEmpty() {
            return !replaceAll && removed.isEmpty() && pools.isEmpty();
        }

        /**
         * True when the offer trades any of the removed items (sold, first or second
         * cost — the whole deal disappears).
         */
        boolean removes(class_1914 offer) {
            // With nothing removed, no offer is inspected.
            if (removed.isEmpty())
                return false;
            // The optional second cost counts as not removed when it is absent. A match on any of
            // the three items rejects the offer.
            return isRemoved(offer.method_8250().method_7909())
                    || isRemoved(offer.method_57556().comp_2424().comp_349())
                    || offer.method_57557()
                            .map(buy -> isRemoved(buy.comp_2424().comp_349()))
                            .orElse(false);
        }

        private boolean isRemoved(class_1792 item) {
            // Compares by the item's registry id, so a match ignores the stack count and any other
            // stack data.
            return removed.contains(class_7923.field_41178.method_10221(item));
        }

        /**
         * Builds one log line. For example, a replacing plan with two extra common trades and a
         * new pool 'rare' set to one offer gives "vanilla trades replaced; pool 'common' +2
         * trade(s); new pool 'rare', offers 1".
         */
        String describe() {
            List<String> parts = new ArrayList<>();
            if (replaceAll)
                parts.add("vanilla trades replaced");
            if (!removed.isEmpty())
                parts.add("trades with " + removed + " removed");
            for (var entry : pools.entrySet()) {
                Pool pool = entry.getValue();
                boolean known = KNOWN_POOLS.contains(entry.getKey());
                StringBuilder part = new StringBuilder(known ? "pool '" : "new pool '")
                        .append(entry.getKey()).append("'");
                if (pool.replace)
                    part.append(" replaced");
                if (!pool.listings.isEmpty())
                    part.append(" +").append(pool.listings.size()).append(" trade(s)");
                if (pool.amount != null)
                    part.append(", offers ").append(pool.amount);
                parts.add(part.toString());
            }
            return String.join("; ", parts);
        }
    }

    /** Published plan — written by install, read by addOffers. */
    private static volatile Plan plan = Plan.EMPTY;

    private VillagerPackWanderingTrades() {
    }

    /**
     * Each load gets a fresh builder, so nothing from an earlier load carries over.
     */
    static Builder builder() {
        return new Builder();
    }

    // ----- apply ----------------------------------------------------------

    static void install(Builder builder) {
        // The new plan replaces the previous one wholesale. A load with no files installs EMPTY
        // and turns the feature off.
        Plan next = builder.build();
        // The volatile write makes the finished plan visible to threads that later call addOffers.
        plan = next;
        if (!next.isEmpty())
            VillagerAPI.LOGGER.info("Wandering trader trades from villagerpacks: {}", next.describe());
    }

    // ----- runtime --------------------------------------------------------

    /**
     * Fills the offers of the wandering trader; returns {@code false} when
     * vanilla's trades should be rolled instead.
     */
    public static boolean addOffers(class_3989 trader, class_3218 level) {
        try {
            // Any exception from ensureBuilt returns before the offers are touched, leaving the
            // trader on vanilla trades.
            VillagerPackTrades.ensureBuilt(level.method_30349());
        } catch (RuntimeException e) {
            VillagerAPI.LOGGER.error(
                    "Failed to build villagerpack trades, the wandering trader keeps its vanilla trades", e);
            return false;
        }
        // Reads the volatile field once, so a concurrent install can't switch plans halfway
        // through filling.
        Plan p = plan;
        // false tells the caller to roll vanilla's trades instead.
        if (p.isEmpty())
            return false;
        class_1916 offers = trader.method_8264();
        try {
            // Records the names matched to vanilla pools, so the second loop only fills pools
            // vanilla lacks.
            Set<String> handled = new HashSet<>();
            // vanilla's official pools, numbered above the third ('pool_N'):
            List<Pair<class_3853.class_1652[], Integer>> vanillaPools = class_3853.field_17724;
            for (int i = 0; i < vanillaPools.size(); i++) {
                // Index 0 is 'buying', 1 is 'uncommon' and 2 is 'common'. From index 3 on, the
                // name is 'pool_' plus i + 1, so index 3 is 'pool_4'.
                String name = i < VANILLA_POOLS.size() ? VANILLA_POOLS.get(i) : "pool_" + (i + 1);
                handled.add(name);
                Pair<class_3853.class_1652[], Integer> vanillaPool = vanillaPools.get(i);
                // fill copies these listings into its own list, so removing drawn candidates never
                // touches vanilla's array.
                fill(trader, level, offers, p, name,
                        Arrays.asList(vanillaPool.getLeft()),
                        vanillaPool.getRight());
            }
            // pools that don't exist by default (add new):
            for (String name : p.pools.keySet()) {
                if (handled.contains(name))
                    continue;
                // New pools have no vanilla listings or amount. Without their own 'amount', every
                // listing they have is offered.
                fill(trader, level, offers, p, name, List.of(), null);
            }
            // Returns true even when no offer could be added, so vanilla's trades are not rolled
            // in that case.
            return true;
        } catch (RuntimeException e) {
            VillagerAPI.LOGGER.error(
                    "Failed to pick the wandering trader's villagerpack trades, using its vanilla trades instead", e);
            // clear empties the whole offer list, including offers added before this call, so the
            // caller's vanilla roll starts from nothing.
            offers.clear(); // no hybrids
            return false;
        }
    }

    /**
     * Builds the candidate list from vanilla's listings, unless the plan or this pool replaces
     * them, plus the pool's own listings. It then draws without replacement until amount offers
     * are added or the candidates run out.
     */
    private static void fill(class_3989 trader, class_3218 level, class_1916 offers,
            Plan plan, String name,
            List<class_3853.class_1652> vanillaListings, Integer vanillaAmount) {
        Pool pool = plan.pools.get(name);
        List<class_3853.class_1652> candidates = new ArrayList<>();
        // With replaceAll set, pools that the packs never touch get no candidates, so they add no
        // offers.
        if (!plan.replaceAll && (pool == null || !pool.replace))
            candidates.addAll(vanillaListings);
        if (pool != null)
            candidates.addAll(pool.listings);
        // our amount -> vanilla's amount -> all we have
        int amount = pool != null && pool.amount != null ? pool.amount
                : vanillaAmount != null ? vanillaAmount : candidates.size();
        // The trader's own random source drives both the pick and the listing's offer creation.
        class_5819 random = trader.method_59922();
        int added = 0;
        // Failed, null or removed offers use up their candidate but don't count. For example,
        // vanilla common has amount 5 and a pack adds two listings without an amount: five offers
        // are drawn from vanilla's listings plus the two, and a rejected draw is replaced by the
        // next candidate.
        while (added < amount && !candidates.isEmpty()) {
            // Removing the drawn listing means no listing is picked twice in one fill.
            class_3853.class_1652 listing = candidates.remove(random.method_43048(candidates.size()));
            class_1914 offer;
            try {
                // A failing listing is logged and skipped, so one bad trade doesn't abort the pool
                // or trigger addOffers' vanilla fallback.
                offer = listing.method_7246(level, trader, random);
            } catch (RuntimeException e) {
                VillagerAPI.LOGGER.error(
                        "A wandering trader trade in pool '{}' failed to create its offer, skipping it", name, e);
                continue;
            }
            // Removal applies to offers from both vanilla and pack listings.
            if (offer == null || plan.removes(offer))
                continue;
            offers.add(offer);
            added++;
        }
    }
}
