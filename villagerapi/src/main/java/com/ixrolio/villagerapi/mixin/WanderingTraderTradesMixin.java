/*
 * Hooks the wandering trader's trade refresh so pack-defined offers can take over: when
 * VillagerPackWanderingTrades.addOffers reports it added offers, the normal trade update is
 * cancelled.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.VillagerPackWanderingTrades;

import net.minecraft.class_3218;
import net.minecraft.class_3989;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3989.class)
public abstract class WanderingTraderTradesMixin {
    @Inject(method = "updateTrades", at = @At("HEAD"), cancellable = true)
    private void villagerapi$addPackTradeOffers(class_3218 level, CallbackInfo ci) {
        // A false return leaves the default trade generation to run as usual.
        if (VillagerPackWanderingTrades.addOffers((class_3989) (Object) this, level)) {
            ci.cancel();
        }
    }
}
