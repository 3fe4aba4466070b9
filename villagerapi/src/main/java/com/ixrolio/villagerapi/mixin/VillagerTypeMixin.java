/*
 * Lets pack data override which villager type a biome produces. Every call to class_3854.byBiome
 * first runs the wrapped lookup, then passes the biome and that result to BiomeMappingCache.pick.
 * Whatever pick returns becomes the method's answer for all callers.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.BiomeMappingCache;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.class_6880;
import net.minecraft.class_5321;
import net.minecraft.class_3854;
import net.minecraft.class_1959;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Wraps {@link class_3854#byBiome(class_6880)} so that {@link BiomeMappingCache}
 * can replace the villager type vanilla picks for a biome.
 */
@Mixin(class_3854.class)
public class VillagerTypeMixin {

    @WrapMethod(method = { "byBiome(Lnet/minecraft/class_6880;)Lnet/minecraft/class_5321;" })
    private static class_5321<class_3854> villagerapi$pickPackVillagerType(
            class_6880<class_1959> biome,
            Operation<class_5321<class_3854>> original) {
        // Calling original keeps the vanilla lookup, and any other wrappers on byBiome, in the
        // chain. pick therefore always receives the default type for this biome.
        return BiomeMappingCache.pick(biome, original.call(biome));
    }
}
