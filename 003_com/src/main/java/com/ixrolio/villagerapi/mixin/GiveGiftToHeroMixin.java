/*
 * Runs once, at the end of GiveGiftToHero's static initializer, and swaps the profession-to-gift
 * loot table map for a HashMap holding the same entries. @Shadow binds the field to the target's
 * own GIFTS, and @Mutable strips final so the assignment is allowed.
 */
package com.ixrolio.villagerapi.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.behavior.GiveGiftToHero;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens {@link GiveGiftToHero#GIFTS} for mutation by replacing the final field
 * with a {@link HashMap} copy at the end of the static initializer.
 */
@Mixin(GiveGiftToHero.class)
public abstract class GiveGiftToHeroMixin {

    @Final
    @Shadow
    @Mutable
    private static Map<ResourceKey<VillagerProfession>, ResourceKey<LootTable>> GIFTS;

    @Inject(method = { "<clinit>()V" }, at = { @At("TAIL") })
    private static void villagerapi$makeGiftsMutable(CallbackInfo ci) {
        // Running at TAIL means every entry the initializer put in is already present and is
        // copied over. Later reads of GIFTS see this HashMap.
        GIFTS = new HashMap<>(GIFTS);
    }
}
