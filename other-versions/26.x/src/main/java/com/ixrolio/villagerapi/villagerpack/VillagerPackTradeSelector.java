/*
 * Turns per-trade-set selection plans into merchant offers for a villager, and returns false
 * whenever the caller should keep its vanilla selection. setPlans publishes an immutable snapshot
 * that addOffers reads without locking. addOffers looks up each group's TradeSet in the level
 * registry, lets it roll how many trades to give, draws that many through selectWeighted into one
 * shared list, then trims the list with limitWeighted when the plan sets maxTrades. Both draws go
 * through pickWeightedIndex over parallel lists of entries and weights, kept in step by removing
 * from both at the same index.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Builds vanilla merchant offers for villagers from villagerpack selection plans. Trades are chosen at random in
 * proportion to their configured weights, using each trade set's duplicate setting, and optionally capped by a
 * maximum trade count.
 */
public final class VillagerPackTradeSelector {
    /**
     * Replacing the whole map through a volatile field lets other threads see either the old
     * snapshot or the new one, never a half-filled map.
     */
    private static volatile Map<Identifier, SelectionPlan> plans = Map.of();

    private VillagerPackTradeSelector() {}

    public static void setPlans(Map<Identifier, SelectionPlan> newPlans) {
        // Map.copyOf makes an unmodifiable copy and throws on null keys or values, so later
        // changes to newPlans don't reach selection.
        plans = Map.copyOf(newPlans);
    }

    public static boolean hasPlan(Identifier tradeSetId) {
        return plans.containsKey(tradeSetId);
    }

    public static boolean addOffers(AbstractVillager villager, ServerLevel level, MerchantOffers offers, ResourceKey<TradeSet> resourceKey) {
        SelectionPlan plan = plans.get(resourceKey.identifier());
        if (plan == null) {
            return false;
        }

        try {
            List<SelectedOffer> selected = new ArrayList<>();
            // A plan with no groups counts as found, so it yields true with no offers added rather
            // than falling back.
            boolean anyGroupFound = plan.groups().isEmpty();

            for (GroupPlan group : plan.groups()) {
                ResourceKey<TradeSet> groupKey = ResourceKey.create(Registries.TRADE_SET, group.tradeSetId());
                Optional<TradeSet> tradeSetOpt = level.registryAccess().lookupOrThrow(Registries.TRADE_SET).getOptional(groupKey);
                if (tradeSetOpt.isEmpty()) {
                    VillagerAPI.LOGGER.warn("Villagerpack trade set {} used by {} is missing, skipping it", group.tradeSetId(), resourceKey.identifier());
                    continue;
                }

                anyGroupFound = true;

                TradeSet tradeSet = tradeSetOpt.get();
                LootContext lootContext = createLootContext(villager, level, tradeSet);
                // The trade set rolls its own count from the loot context; a zero or negative roll
                // skips the group without marking it as failed.
                int count = tradeSet.calculateNumberOfTrades(lootContext);
                if (count <= 0) {
                    continue;
                }

                // Every group appends to the same list, so offers stay in group order and one
                // maxTrades cap applies across all groups.
                selectWeighted(lootContext, tradeSet.trades(), group.weights(), count, tradeSet.allowDuplicates(), selected);
            }

            if (!anyGroupFound) {
                VillagerAPI.LOGGER.warn("No villagerpack trade sets found for {}, falling back to vanilla trade selection", resourceKey.identifier());
                return false;
            }

            // A null maxTrades means no cap.
            if (plan.maxTrades() != null && selected.size() > plan.maxTrades()) {
                selected = limitWeighted(selected, plan.maxTrades(), villager.getRandom());
            }

            for (SelectedOffer selectedOffer : selected) {
                offers.add(selectedOffer.offer());
            }
            return true;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to select villagerpack trades for {}, falling back to vanilla trade selection", resourceKey.identifier(), e);
            return false;
        }
    }

    private static LootContext createLootContext(AbstractVillager villager, ServerLevel level, TradeSet tradeSet) {
        return new LootContext.Builder(
            new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, villager.position())
                .withParameter(LootContextParams.THIS_ENTITY, villager)
                .withParameter(LootContextParams.ADDITIONAL_COST_COMPONENT_ALLOWED, Unit.INSTANCE)
                .create(LootContextParamSets.VILLAGER_TRADE)
        ).create(tradeSet.randomSequence());
    }

    private static void selectWeighted(LootContext lootContext, HolderSet<VillagerTrade> trades, Map<Identifier, Integer> weights, int count, boolean allowDuplicates, List<SelectedOffer> output) {
        // Each trade is drawn in proportion to its weight; without duplicates, or when it produced no offer, a
        // drawn trade leaves the pool
        List<Holder<VillagerTrade>> pool = new ArrayList<>();
        List<Integer> poolWeights = new ArrayList<>();
        for (Holder<VillagerTrade> trade : trades) {
            // A trade with no registry key, or one missing from the weights map, gets weight 1; a
            // weight of zero or less keeps the trade out of the pool entirely.
            int weight = trade.unwrapKey()
                .map(key -> weights.getOrDefault(key.identifier(), 1))
                .orElse(1);
            if (weight > 0) {
                pool.add(trade);
                poolWeights.add(weight);
            }
        }

        int found = 0;
        // The loop also stops when the pool empties, so fewer than count offers can be added.
        while (found < count && !pool.isEmpty()) {
            int index = pickWeightedIndex(poolWeights, lootContext.getRandom());
            Holder<VillagerTrade> trade = pool.get(index);
            int weight = poolWeights.get(index);

            MerchantOffer offer = trade.value().getOffer(lootContext);
            // A trade that returned no offer leaves the pool even when duplicates are allowed, so
            // the loop can't keep drawing it forever.
            if (offer == null || !allowDuplicates) {
                pool.remove(index);
                poolWeights.remove(index);
            }
            if (offer != null) {
                // The draw weight is stored with the offer so limitWeighted can reuse it.
                output.add(new SelectedOffer(offer, weight));
                found++;
            }
        }
    }

    /**
     * Keeps limit entries drawn without replacement by weight, e.g. five selected with a cap of
     * three keeps three distinct indices, returned in their original order.
     */
    private static List<SelectedOffer> limitWeighted(List<SelectedOffer> selected, int limit, RandomSource random) {
        List<Integer> remaining = new ArrayList<>();
        List<Integer> remainingWeights = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) {
            remaining.add(i);
            // Clamping to at least 1 gives every selected offer some chance to be kept.
            remainingWeights.add(Math.max(1, selected.get(i).weight()));
        }

        Set<Integer> kept = new HashSet<>();
        while (kept.size() < limit && !remaining.isEmpty()) {
            int index = pickWeightedIndex(remainingWeights, random);
            // remove(int) on a List<Integer> removes by position and returns the stored original
            // index, which is what goes into kept.
            kept.add(remaining.remove(index));
            remainingWeights.remove(index);
        }

        List<SelectedOffer> result = new ArrayList<>();
        // Rebuilding by walking the original indices preserves the selection order instead of the
        // draw order.
        for (int i = 0; i < selected.size(); i++) {
            if (kept.contains(i)) {
                result.add(selected.get(i));
            }
        }
        return result;
    }

    private static int pickWeightedIndex(List<Integer> weights, RandomSource random) {
        long total = 0;
        for (int weight : weights) {
            total += weight;
        }

        // Worked example: weights [2, 1, 3] give total 6; a roll of 4.5 passes cumulative sums 2
        // and 3 and stops at 6, returning index 2.
        double roll = random.nextDouble() * total;
        long cumulative = 0;
        for (int i = 0; i < weights.size(); i++) {
            cumulative += weights.get(i);
            if (roll < cumulative) {
                return i;
            }
        }
        // Reached only if the roll is not below any cumulative sum; the last index is returned.
        return weights.size() - 1;
    }

    private record SelectedOffer(MerchantOffer offer, int weight) {}

    public record GroupPlan(Identifier tradeSetId, Map<Identifier, Integer> weights) {}
    public record SelectionPlan(List<GroupPlan> groups, Integer maxTrades) {}
}
