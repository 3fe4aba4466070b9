/*
 * Lets pack data override which villager type a biome produces. Every call to VillagerType.byBiome
 * first runs the wrapped lookup, then passes the biome and that result to BiomeMappingCache.pick.
 * Whatever pick returns becomes the method's answer for all callers.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.BiomeMappingCache;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@link VillagerType#byBiome(Holder)} so that {@link BiomeMappingCache}
 * can replace the villager type vanilla picks for a biome.
 */
@Mixin(VillagerType.class)
public class VillagerTypeMixin {

    @WrapMethod(method = { "byBiome(Lnet/minecraft/core/Holder;)Lnet/minecraft/resources/ResourceKey;" })
    private static ResourceKey<VillagerType> villagerapi$pickPackVillagerType(
            Holder<Biome> biome,
            Operation<ResourceKey<VillagerType>> original) {
        // Calling original keeps the vanilla lookup, and any other wrappers on byBiome, in the
        // chain. pick therefore always receives the default type for this biome.
        ResourceKey<VillagerType> result = original.call(biome);
        return BiomeMappingCache.pick(biome, result);
    }
}
