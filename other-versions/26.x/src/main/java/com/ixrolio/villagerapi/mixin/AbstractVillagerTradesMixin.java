/*
 * Diverts villager trade generation to the pack trade selector before the game fills an offer list
 * from a trade set. The selector receives the villager, level, offer list and trade-set key, and
 * its boolean result decides whether the game's own filling runs.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.VillagerPackTradeSelector;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks {@link AbstractVillager#addOffersFromTradeSet} at HEAD so pack trade offers can be added;
 * when {@link VillagerPackTradeSelector} handled the trade set, the original method is cancelled.
 */
@Mixin(AbstractVillager.class)
public abstract class AbstractVillagerTradesMixin {

    @Inject(
            method = "addOffersFromTradeSet",
            at = @At("HEAD"),
            cancellable = true
    )
    private void villagerapi$addPackTradeOffers(
            ServerLevel level,
            MerchantOffers offers,
            ResourceKey<TradeSet> resourceKey,
            CallbackInfo ci) {
        // The double cast through Object is needed because the mixin class is not an
        // AbstractVillager at compile time; at run time this is the villager.
        if (VillagerPackTradeSelector.addOffers((AbstractVillager) (Object) this, level, offers, resourceKey)) {
            ci.cancel();
        }
    }
}
