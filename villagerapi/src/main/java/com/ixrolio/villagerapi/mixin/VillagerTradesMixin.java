/*
 * Hooks the villager's trade refresh so pack-defined offers can take over: when
 * VillagerPackTradeSelector.addOffers reports it drove the selection for the villager's level, the
 * normal trade update is cancelled.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.VillagerPackTradeSelector;

import net.minecraft.class_1646;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1646.class)
public abstract class VillagerTradesMixin {
    @Inject(method = "updateTrades", at = @At("HEAD"), cancellable = true)
    private void villagerapi$addPackTradeOffers(class_3218 level, CallbackInfo ci) {
        // A false return leaves the default trade generation to run as usual.
        if (VillagerPackTradeSelector.addOffers((class_1646) (Object) this, level)) {
            ci.cancel();
        }
    }
}
