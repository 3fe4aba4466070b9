/*
 * Fills one villager's offer list from a villagerpack plan for its profession and level. addOffers
 * makes sure VillagerPackTrades is built, looks up the plan, then picks offers with the villager's
 * own random: first up to two of the profession's regular listings, then each group in plan order,
 * each filtered by the villager's type. When maxTrades is exceeded, the selection is trimmed, and
 * the rest are appended to the existing offers. A false result tells the caller to use vanilla
 * selection; every failure before the append returns false.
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
import net.minecraft.class_3850;
import net.minecraft.class_3853;
import net.minecraft.class_5819;
import net.minecraft.class_7701;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

/**
 * Decides which of the villagerpack trades a single villager gets for its level, using the villager's own random.
 *
 * <p>A plan can take up to {@link #ORIGINAL_TRADES_PER_LEVEL} of the profession's regular trades and a number of
 * trades from each weighted group, either an exact amount or every listing the group allows. A source that cannot
 * supply the requested amount supplies what it has. When more trades are selected than {@code maxTrades}, a weighted
 * random pick decides which ones are kept.
 */
public final class VillagerPackTradeSelector {
    /**
     * The most regular listings taken per level when the plan includes them.
     */
    private static final int ORIGINAL_TRADES_PER_LEVEL = 2;

    private VillagerPackTradeSelector() {
    }

    /** @return whether a villagerpack plan applied; false means vanilla's trades must be used */
    public static boolean addOffers(class_1646 villager) {
        class_3850 data = villager.method_7231();
        class_2960 professionId = class_7923.field_41195.method_10221(data.method_16924());

        try {
            // Must run before getPlan, which reads what it builds; a failure here returns before
            // any offer is touched.
            VillagerPackTrades.ensureBuilt(villager.method_37908().method_30349());
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to build villagerpack trades, falling back to vanilla trade selection", e);
            return false;
        }

        // A null plan means this profession and level have no villagerpack trades.
        LevelPlan plan = VillagerPackTrades.getPlan(professionId, data.method_16925());
        if (plan == null) {
            VillagerAPI.LOGGER.debug("No villagerpack trades for {} level {}, using vanilla trade selection",
                    professionId, data.method_16925());
            return false;
        }
        VillagerAPI.LOGGER.debug("Using villagerpack trades for {} level {}", professionId, data.method_16925());

        try {
            class_2960 typeId = class_7923.field_41194.method_10221(data.method_16919());
            class_5819 random = villager.method_59922();
            List<SelectedOffer> selected = new ArrayList<>();

            // Regular listings obey excludedVariants only; they carry no variant set of their own.
            if (plan.includeOriginal() && !plan.excludedVariants().contains(typeId)) {
                class_3853.class_1652[] original = originalListings(villager, data);
                if (original != null && original.length > 0) {
                    List<WeightedListing> pool = new ArrayList<>();
                    for (class_3853.class_1652 listing : original) {
                        // Every regular listing gets weight 1, so they are drawn with equal
                        // chance.
                        pool.add(new WeightedListing(listing, 1, null));
                    }
                    pick(villager, random, pool, ORIGINAL_TRADES_PER_LEVEL, selected);
                }
            }

            for (GroupPlan group : plan.groups()) {
                List<WeightedListing> pool = new ArrayList<>();
                for (WeightedListing listing : group.listings()) {
                    // With no variant set, a listing is allowed unless the type is excluded; with
                    // a set, only the listed types get it, and excludedVariants is ignored.
                    boolean allowed = listing.variants() == null
                            ? !plan.excludedVariants().contains(typeId)
                            : listing.variants().contains(typeId);
                    if (allowed) {
                        pool.add(listing);
                    }
                }
                // A null amount asks for every allowed listing; an amount of 3 with 2 allowed asks
                // for 2. pick may find fewer when listings return no offer.
                int count = group.amount() == null ? pool.size() : Math.min(group.amount(), pool.size());
                pick(villager, random, pool, count, selected);
            }

            if (plan.maxTrades() != null && selected.size() > plan.maxTrades()) {
                // a weighted random pick by listing weight keeps maxTrades offers
                selected = limitWeighted(selected, plan.maxTrades(), random);
            }

            // Offers are appended, so any offers the villager already has are kept.
            class_1916 offers = villager.method_8264();
            for (SelectedOffer selectedOffer : selected) {
                offers.add(selectedOffer.offer());
            }
            return true;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to select villagerpack trades for {} level {}, falling back to vanilla trade selection", professionId, data.method_16925(), e);
            return false;
        }
    }

    @Nullable
    private static class_3853.class_1652[] originalListings(class_1646 villager, class_3850 data) {
        Int2ObjectMap<class_3853.class_1652[]> levels = null;
        // When the feature flag is enabled, the field_45128 table is tried first; field_17067 is
        // used when the flag is off or that table has no entry for the profession.
        if (villager.method_37908().method_45162().method_45403(class_7701.field_45142)) {
            levels = class_3853.field_45128.get(data.method_16924());
        }
        if (levels == null) {
            levels = class_3853.field_17067.get(data.method_16924());
        }
        // The level entry may be null, and it is passed to withoutPublished as it is.
        return levels == null ? null : VillagerPackTrades.withoutPublished(levels.get(data.method_16925()));
    }

    private static void pick(class_1646 villager, class_5819 random, List<WeightedListing> pool, int count, List<SelectedOffer> output) {
        // Works on a copy, so each listing is drawn at most once and no listing repeats in one
        // pick. A listing that gives no offer or throws is still used up without counting toward
        // the total.
        List<WeightedListing> remaining = new ArrayList<>(pool);
        int found = 0;
        while (found < count && !remaining.isEmpty()) {
            int index = pickWeightedIndex(remaining, random);
            WeightedListing listing = remaining.remove(index);
            class_1914 offer = null;
            try {
                offer = listing.listing().method_7246(villager, random);
            } catch (Exception e) {
                // a failing listing is skipped and the next one is tried
                VillagerAPI.LOGGER.error("A villager trade failed to create its offer, skipping it", e);
            }
            if (offer != null) {
                output.add(new SelectedOffer(offer, listing.weight()));
                found++;
            }
        }
    }

    /**
     * Weights below 1 count as 1. Example with weights [3, 1]: the total is 4, a roll of 2.5 picks
     * index 0 and a roll of 3.2 picks index 1.
     */
    private static int pickWeightedIndex(List<WeightedListing> listings, class_5819 random) {
        long total = 0L;
        for (WeightedListing listing : listings) {
            total += Math.max(1, listing.weight());
        }
        double roll = random.method_43058() * total;
        long cumulative = 0L;
        for (int i = 0; i < listings.size(); i++) {
            cumulative += Math.max(1, listings.get(i).weight());
            if (roll < cumulative) {
                return i;
            }
        }
        // Reached only if rounding leaves the roll at or above the total; the last index is
        // returned then.
        return listings.size() - 1;
    }

    /**
     * Draws limit indices without replacement by weight, then returns the kept offers in their
     * original order, so regular listings still come before group listings.
     */
    private static List<SelectedOffer> limitWeighted(List<SelectedOffer> selected, int limit, class_5819 random) {
        List<Integer> remaining = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            remaining.add(i);
        }
        Set<Integer> kept = new HashSet<>();
        while (kept.size() < limit && !remaining.isEmpty()) {
            long total = 0L;
            for (int remainingIndex : remaining) {
                total += Math.max(1, selected.get(remainingIndex).weight());
            }
            double roll = random.method_43058() * total;
            long cumulative = 0L;
            int chosen = remaining.size() - 1;
            for (int i = 0; i < remaining.size(); i++) {
                cumulative += Math.max(1, selected.get(remaining.get(i)).weight());
                if (roll < cumulative) {
                    chosen = i;
                    break;
                }
            }
            // remove(int) takes the entry at position chosen and returns the stored index, so the
            // same offer can never be kept twice.
            kept.add(remaining.remove(chosen));
        }
        List<SelectedOffer> result = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            if (kept.contains(i)) {
                result.add(selected.get(i));
            }
        }
        return result;
    }

    /** An offer with the weight of the listing that made it, used when trimming to {@code maxTrades}. */
    private record SelectedOffer(class_1914 offer, int weight) {
    }

    /** {@code variants} is null when the plan's excluded variants decide who may get the listing. */
    public record WeightedListing(class_3853.class_1652 listing, int weight, @Nullable Set<class_2960> variants) {
    }

    /** {@code amount} is null when every listing the group allows should be offered. */
    public record GroupPlan(List<WeightedListing> listings, @Nullable Integer amount) {
    }

    /**
     * A null maxTrades means the selection is never trimmed; excludedVariants applies to regular
     * listings and to group listings without a variant set.
     */
    public record LevelPlan(
            boolean includeOriginal,
            Set<class_2960> excludedVariants,
            List<GroupPlan> groups,
            @Nullable Integer maxTrades
    ) {
    }
}
