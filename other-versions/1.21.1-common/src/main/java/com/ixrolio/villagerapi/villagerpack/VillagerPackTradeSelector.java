/*
 * Fills a villager's offers for its current level from a precomputed villagerpack plan instead of
 * vanilla selection. addOffers makes sure the plan tables exist for the world's registries and
 * looks up the LevelPlan. It then fills one shared selected list: up to two vanilla listings when
 * allowed, then each group's picks, then an optional weighted cut down to maxTrades. The selection
 * is appended to the villager's offers only after it has fully succeeded. All draws use the
 * villager's own random, and any failure returns false so the caller can fall back to vanilla
 * selection.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jetbrains.annotations.Nullable;

/**
 * Replaces a villager's random trade selection with one driven by a villagerpack plan
 * (levels, groups, original trades, a trade limit, variants, weights, and amounts).
 *
 * <p>When the villager's profession + level has a plan, its trades are added and this returns
 * {@code true} so the stock selection can be skipped; otherwise it returns {@code false} and vanilla
 * selection proceeds untouched. When the plan includes the original trades, the vanilla listings for
 * that level act as an additional base pool.
 */
public final class VillagerPackTradeSelector {

    /** How many of the original vanilla listings a level draws from when its plan includes them. */
    private static final int ORIGINAL_TRADES_PER_LEVEL = 2;

    private VillagerPackTradeSelector() {}

    /**
     * Attempts to fill {@code villager}'s trade offers from the villagerpack plan for its current
     * profession and level.
     *
     * @return {@code true} if a plan existed and its trades were added (skip vanilla selection),
     *         {@code false} to let the stock trades be used as-is
     */
    public static boolean addOffers(final Villager villager) {
        final VillagerData data = villager.getVillagerData();
        final ResourceLocation professionId = BuiltInRegistries.VILLAGER_PROFESSION.getKey(data.getProfession());

        // make sure this world's trades are built before consulting them
        try {
            // Trades are built for this world's registry access before lookup. A build failure
            // returns false before any offers are touched.
            VillagerPackTrades.ensureBuilt(villager.level().registryAccess());
        } catch (final Exception exception) {
            VillagerAPI.LOGGER.error("Failed to build villagerpack trades, falling back to vanilla trade selection", exception);
            return false;
        }

        final LevelPlan plan = VillagerPackTrades.getPlan(professionId, data.getLevel());
        if (plan == null) {
            VillagerAPI.LOGGER.debug("No villagerpack trades for {} level {}, using vanilla trade selection", professionId, data.getLevel());
            return false; // no custom trades here, let the stock trades run
        }
        VillagerAPI.LOGGER.debug("Using villagerpack trades for {} level {}", professionId, data.getLevel());

        try {
            // The villager type's registry key is what listing variants and excludedVariants are
            // compared against.
            final ResourceLocation currentVariant = BuiltInRegistries.VILLAGER_TYPE.getKey(data.getType());
            final RandomSource random = villager.getRandom();
            List<SelectedOffer> selected = new ArrayList<>();

        // An excluded current variant skips the original trades entirely. Otherwise every original
        // gets weight 1, so up to two are drawn uniformly.
        if (plan.includeOriginal() && !plan.excludedVariants().contains(currentVariant)) {
            final VillagerTrades.ItemListing[] originals = originalListings(villager, data);
            if (originals != null && originals.length > 0) {
                final List<WeightedListing> pool = new ArrayList<>();
                for (final VillagerTrades.ItemListing original : originals) {
                    pool.add(new WeightedListing(original, 1, null));
                }
                pick(villager, random, pool, ORIGINAL_TRADES_PER_LEVEL, selected);
            }
        }

        for (final GroupPlan group : plan.groups()) {
            final List<WeightedListing> pool = new ArrayList<>();
            for (final WeightedListing listing : group.listings()) {
                // A listing's own variant set overrides plan exclusions. A listing limited to
                // {desert} is allowed on a desert villager even when desert is excluded, while an
                // unrestricted listing is allowed only if the current variant is not excluded.
                final boolean allowed = listing.variants() == null
                    ? !plan.excludedVariants().contains(currentVariant)
                    : listing.variants().contains(currentVariant);
                if (allowed) pool.add(listing);
            }
            // A null amount takes the whole filtered pool, and a larger amount is capped at the
            // pool size. A pool of 3 with amount 5 draws at most 3, and fewer if some listings
            // return no offer.
            final int amount = group.amount() == null ? pool.size() : Math.min(group.amount(), pool.size());
            pick(villager, random, pool, amount, selected);
        }

        // The limit applies to the combined originals and group picks, with the originals
        // competing at weight 1.
        if (plan.maxTrades() != null && selected.size() > plan.maxTrades()) {
            selected = limitWeighted(selected, plan.maxTrades(), random);
        }

            // Offers are appended to whatever the villager already has, not replaced.
            final MerchantOffers offers = villager.getOffers();
            for (final SelectedOffer selectedOffer : selected) {
                offers.add(selectedOffer.offer());
            }
            return true;
        } catch (final Exception exception) {
            VillagerAPI.LOGGER.error(
                "Failed to select villagerpack trades for {} level {}, falling back to vanilla trade selection",
                professionId, data.getLevel(), exception
            );
            return false;
        }
    }

    /**
     * The listings for the villager's profession + level: the {@code EXPERIMENTAL_TRADES} table when the
     * world enables the trade rebalance feature flag and it has an entry, otherwise the {@code TRADES} table.
     */
    @Nullable
    private static VillagerTrades.ItemListing[] originalListings(final Villager villager, final VillagerData data) {
        Int2ObjectMap<VillagerTrades.ItemListing[]> levels = null;
        // The experimental table is used only when the flag is enabled. A profession missing from
        // that table falls back to the standard one.
        if (villager.level().enabledFeatures().contains(FeatureFlags.TRADE_REBALANCE)) {
            levels = VillagerTrades.EXPERIMENTAL_TRADES.get(data.getProfession());
        }
        if (levels == null) {
            levels = VillagerTrades.TRADES.get(data.getProfession());
        }
        // Returns null when the profession or level has no table, and the caller then adds no
        // original trades.
        return levels == null ? null : levels.get(data.getLevel());
    }

    /**
     * Weighted-picks up to {@code count} distinct listings from {@code pool} (no repeats within the
     * group), adding each resulting offer (with its weight) to {@code output}. Listings that fail to
     * create an offer, and a group whose pool runs out early, are skipped.
     */
    private static void pick(final Villager villager, final RandomSource random, final List<WeightedListing> pool, final int count, final List<SelectedOffer> output) {
        // Works on a copy so the group's list is not changed. A drawn listing is removed whether
        // or not it produced an offer, so a failing listing is never retried.
        final List<WeightedListing> remaining = new ArrayList<>(pool);
        int found = 0;
        while (found < count && !remaining.isEmpty()) {
            final int index = pickWeightedIndex(remaining, random);
            final WeightedListing entry = remaining.remove(index);
            MerchantOffer offer = null;
            try {
                offer = entry.listing().getOffer(villager, random);
            } catch (final Exception exception) {
                VillagerAPI.LOGGER.error("A villager trade failed to create its offer, skipping it", exception);
            }
            if (offer != null) {
                output.add(new SelectedOffer(offer, entry.weight()));
                found++;
            }
        }
    }

    /** Picks an index into {@code listings} proportionally to each listing's weight (at least 1). */
    private static int pickWeightedIndex(final List<WeightedListing> listings, final RandomSource random) {
        long total = 0;
        for (final WeightedListing listing : listings) {
            // Weights of 0 or below count as 1. With weights [3, 0, 1] the total is 5: thresholds
            // in [0,3) pick index 0, [3,4) pick index 1, and [4,5) pick index 2.
            total += Math.max(1, listing.weight());
        }

        final double threshold = random.nextDouble() * total;
        long accumulated = 0;
        for (int index = 0; index < listings.size(); ++index) {
            accumulated += Math.max(1, listings.get(index).weight());
            if (threshold < accumulated) {
                return index;
            }
        }

        // Reached only if the scan never passes the threshold, so the last index is returned.
        return listings.size() - 1;
    }

    /**
     * Keeps {@code limit} offers chosen by weighted sampling without replacement, then returns them in
     * their original order.
     */
    private static List<SelectedOffer> limitWeighted(final List<SelectedOffer> selected, final int limit, final RandomSource random) {
        // Selection works on positions, so equal offers stay distinct and the original order can
        // be restored afterwards.
        final List<Integer> remaining = new ArrayList<>();
        for (int index = 0; index < selected.size(); ++index) {
            remaining.add(index);
        }

        final Set<Integer> kept = new HashSet<>();
        while (kept.size() < limit && !remaining.isEmpty()) {
            long total = 0;
            for (final int index : remaining) {
                total += Math.max(1, selected.get(index).weight());
            }

            // The same cumulative-weight draw as pickWeightedIndex, recomputed over the positions
            // still remaining.
            final double threshold = random.nextDouble() * total;
            long accumulated = 0;
            int chosen = remaining.size() - 1;
            for (int position = 0; position < remaining.size(); ++position) {
                accumulated += Math.max(1, selected.get(remaining.get(position)).weight());
                if (threshold < accumulated) {
                    chosen = position;
                    break;
                }
            }

            // chosen is an int, so remove takes the element at that position and returns the
            // stored index, which is then kept.
            kept.add(remaining.remove(chosen));
        }

        // Kept offers keep their original order, with the originals first and then the groups in
        // plan order.
        final List<SelectedOffer> result = new ArrayList<>();
        for (int index = 0; index < selected.size(); ++index) {
            if (kept.contains(index)) result.add(selected.get(index));
        }

        return result;
    }

    /**
     * The listing's weight travels with its offer so limitWeighted can reuse it.
     */
    private record SelectedOffer(MerchantOffer offer, int weight) {}

    /** A weighted candidate trade; {@code variants} {@code null} means "no restriction". */
    public record WeightedListing(VillagerTrades.ItemListing listing, int weight, @Nullable Set<ResourceLocation> variants) {}

    /** One of the plan's groups: its candidate pool and how many to pick from it (null = all). */
    public record GroupPlan(List<WeightedListing> listings, @Nullable Integer amount) {}

    /** The resolved trade plan for a single profession level. */
    public record LevelPlan(boolean includeOriginal, Set<ResourceLocation> excludedVariants, List<GroupPlan> groups, @Nullable Integer maxTrades) {}
}
