/*
 * Chooses a villager's offers for its current level from the pack plan. addOffers first makes sure
 * VillagerPackTrades is built and looks up the LevelPlan for the profession and level. It then
 * optionally draws base-game listings, draws from each group in plan order, and trims the total to
 * maxTrades by weight. All draws use the villager's own random source. Offers are collected
 * locally and appended only at the end, so a failure before then adds nothing and returns false
 * for the caller's fallback.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1646;
import net.minecraft.class_1914;
import net.minecraft.class_1916;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3850;
import net.minecraft.class_3852;
import net.minecraft.class_3853;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_7701;
import net.minecraft.class_7923;

/**
 * Picks a villager's offers for a level from the villagerpack plan.
 */
public final class VillagerPackTradeSelector {

    /** How many of the base-game trades are picked per level. */
    private static final int ORIGINAL_TRADES_PER_LEVEL = 2;

    /**
     * Holds only static methods; no instances are made.
     */
    private VillagerPackTradeSelector() {
    }

    /**
     * Adds a level's offers and returns true when villagerpack data drove the
     * selection; false lets the caller fall back to vanilla's trade selection.
     */
    public static boolean addOffers(class_1646 villager, class_3218 level) {
        class_3850 data = villager.method_7231();
        class_2960 profession = class_7923.field_41195.method_10221(data.comp_3521().comp_349());

        try {
            // A build failure is logged and yields false before any offer is touched.
            VillagerPackTrades.ensureBuilt(villager.method_73183().method_30349());
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to build villagerpack trades, falling back to vanilla trade selection", e);
            return false;
        }
        // A null plan means the pack data has nothing for this profession and level.
        LevelPlan plan = VillagerPackTrades.getPlan(profession, data.comp_3522());
        if (plan == null) {
            VillagerAPI.LOGGER.debug("No villagerpack trades for {} level {}, using vanilla trade selection", profession, data.comp_3522());
            return false;
        }
        VillagerAPI.LOGGER.debug("Using villagerpack trades for {} level {}", profession, data.comp_3522());

        try {
            // typeId is what excludedVariants and each listing's variants set are matched against.
            class_2960 typeId = class_7923.field_41194.method_10221(data.comp_3520().comp_349());
            class_5819 random = villager.method_59922();
            List<SelectedOffer> offers = new ArrayList<>();

            // Base-game listings all get weight 1, so each is equally likely, and at most
            // ORIGINAL_TRADES_PER_LEVEL offers are kept from them.
            if (plan.includeOriginal() && !plan.excludedVariants().contains(typeId)) {
                class_3853.class_1652[] original = originalListings(villager, data);
                if (original != null && original.length > 0) {
                    List<WeightedListing> entries = new ArrayList<>();
                    for (class_3853.class_1652 listing : original) {
                        entries.add(new WeightedListing(listing, 1, null));
                    }
                    pick(level, villager, random, entries, ORIGINAL_TRADES_PER_LEVEL, offers);
                }
            }
            for (GroupPlan group : plan.groups()) {
                List<WeightedListing> entries = new ArrayList<>();
                for (WeightedListing entry : group.listings()) {
                    // A listing without a variants set is in scope unless typeId is excluded. A
                    // listing with a set is in scope only for its members, even when typeId is
                    // also in excludedVariants.
                    boolean inScope = entry.variants() == null
                            ? !plan.excludedVariants().contains(typeId)
                            : entry.variants().contains(typeId);
                    if (inScope) {
                        entries.add(entry);
                    }
                }
                // A null amount takes every in-scope listing, and a larger amount is capped at the
                // entry count. Listings that produce no offer don't count, so fewer offers can
                // result.
                int limit = group.amount() == null ? entries.size() : Math.min(group.amount(), entries.size());
                pick(level, villager, random, entries, limit, offers);
            }
            if (plan.maxTrades() != null && offers.size() > plan.maxTrades()) {
                // Trimming happens once over all groups together, using each offer's own weight;
                // base-game offers take part with weight 1.
                offers = limitWeighted(offers, plan.maxTrades(), random);
            }

            class_1916 trades = villager.method_8264();
            for (SelectedOffer offer : offers) {
                trades.add(offer.offer());
            }
            return true;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to select villagerpack trades for {} level {}, falling back to vanilla trade selection",
                    profession, data.comp_3522(), e);
            return false;
        }
    }

    /**
     * The villager's base-game trades at its current level, taken from the experimental set when
     * the trade rebalance is enabled, without the listings VillagerPackTrades has published.
     */
    private static class_3853.class_1652[] originalListings(class_1646 villager, class_3850 data) {
        // A profession holder without a registry key yields no base-game listings.
        class_5321<class_3852> professionKey = data.comp_3521().method_40230().orElse(null);
        if (professionKey == null) {
            return null;
        }
        Int2ObjectMap<class_3853.class_1652[]> listings = null;
        if (villager.method_73183().method_45162().method_45403(class_7701.field_45142)) {
            listings = class_3853.field_45128.get(professionKey);
        }
        // When the experimental map has no entry for the profession, or the rebalance is off, the
        // regular map class_3853.field_17067 is used.
        if (listings == null) {
            listings = class_3853.field_17067.get(professionKey);
        }
        return listings == null ? null : VillagerPackTrades.withoutPublished(listings.get(data.comp_3522()));
    }

    /** Weighted pick of up to {@code amount} listings. Builders can return null to skip a roll. */
    private static void pick(class_3218 level, class_1646 villager, class_5819 random, List<WeightedListing> entries, int amount, List<SelectedOffer> output) {
        // Works on a copy, so the group's own list is not changed. Each listing is tried at most
        // once per call; a group of three listings with amount 5 yields at most three offers.
        List<WeightedListing> remaining = new ArrayList<>(entries);
        int picked = 0;
        while (picked < amount && !remaining.isEmpty()) {
            // The draw is removed before its offer is built, so a listing that returns null or
            // throws is not tried again.
            WeightedListing next = remaining.remove(pickWeightedIndex(remaining, random));
            // a broken pack listing must not take the whole offer set down with it
            class_1914 offer = null;
            try {
                offer = next.listing().method_7246(level, villager, random);
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("A villager trade failed to create its offer, skipping it", e);
            }
            if (offer != null) {
                output.add(new SelectedOffer(offer, next.weight()));
                picked++;
            }
        }
    }

    /**
     * Weights below 1 count as 1, and the total is a long so large weights can't overflow. Weights
     * [3,0,1] give a total of 5; a roll of 3.5 passes cursor 3 and stops at cursor 4, returning
     * index 1. The final return covers a roll that never falls below a cursor.
     */
    private static int pickWeightedIndex(List<WeightedListing> entries, class_5819 random) {
        long total = 0;
        for (WeightedListing entry : entries) {
            total += Math.max(1, entry.weight());
        }
        double roll = random.method_43058() * total;
        long cursor = 0;
        for (int i = 0; i < entries.size(); i++) {
            cursor += Math.max(1, entries.get(i).weight());
            if (roll < cursor) {
                return i;
            }
        }
        return entries.size() - 1;
    }

    /**
     * Keeps {@code limit} of the offers, chosen by weight without replacement, in their original order.
     */
    private static List<SelectedOffer> limitWeighted(List<SelectedOffer> offers, int limit, class_5819 random) {
        // Each round draws one remaining position by weight, so an offer is never kept twice. The
        // kept list is then rebuilt in the offers' original order.
        List<Integer> indices = new ArrayList<>();
        for (int i = 0; i < offers.size(); i++) {
            indices.add(i);
        }
        Set<Integer> keptIndices = new HashSet<>();
        while (keptIndices.size() < limit && !indices.isEmpty()) {
            long total = 0;
            for (int index : indices) {
                total += Math.max(1, offers.get(index).weight());
            }
            double roll = random.method_43058() * total;
            long cursor = 0;
            int chosen = indices.size() - 1;
            for (int i = 0; i < indices.size(); i++) {
                cursor += Math.max(1, offers.get(indices.get(i)).weight());
                if (roll < cursor) {
                    chosen = i;
                    break;
                }
            }
            // indices is a List<Integer>, so remove(chosen) removes by position and returns the
            // stored offer index.
            keptIndices.add(indices.remove(chosen));
        }
        List<SelectedOffer> kept = new ArrayList<>();
        for (int i = 0; i < offers.size(); i++) {
            if (keptIndices.contains(i)) {
                kept.add(offers.get(i));
            }
        }
        return kept;
    }

    /**
     * Keeps the listing's weight next to its built offer for limitWeighted.
     */
    private record SelectedOffer(class_1914 offer, int weight) {
    }

    /** A pack-added listing ready for selection: the resolved trade, its weight, and its variant scope. */
    public record WeightedListing(class_3853.class_1652 listing, int weight, Set<class_2960> variants) {
    }

    /** A group of listings and how many to pick from it (null picks all of them). */
    public record GroupPlan(List<WeightedListing> listings, Integer amount) {
    }

    /** Everything that decides one villager's trades at one level. */
    public record LevelPlan(boolean includeOriginal, Set<class_2960> excludedVariants, List<GroupPlan> groups, Integer maxTrades) {
    }
}
