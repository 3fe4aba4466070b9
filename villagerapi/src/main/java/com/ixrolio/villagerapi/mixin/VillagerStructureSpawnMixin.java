/*
 * Makes villagers spawned by structure generation take their villager type from the biome they
 * stand in, but only where BiomeMappingCache has a mapping for that biome. It runs at the head of
 * finalizeSpawn, before the rest of that method, and marks the villager data finalized right after
 * setting the new type.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.BiomeMappingCache;

import net.minecraft.class_6880;
import net.minecraft.class_1266;
import net.minecraft.class_3730;
import net.minecraft.class_1315;
import net.minecraft.class_1646;
import net.minecraft.class_3854;
import net.minecraft.class_5425;
import net.minecraft.class_1959;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1646.class)
public abstract class VillagerStructureSpawnMixin {
    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void villagerapi$useBiomeTypeForStructureVillagers(
            class_5425 level,
            class_1266 difficulty,
            class_3730 spawnReason,
            class_1315 groupData,
            CallbackInfoReturnable<class_1315> cir
    ) {
        // Only structure spawns are changed, so villagers from every other spawn reason keep the
        // normal path.
        if (spawnReason != class_3730.STRUCTURE) {
            return;
        }

        class_1646 villager = (class_1646) (Object) this;
        class_6880<class_1959> biome = level.method_23753(villager.method_24515());
        if (!BiomeMappingCache.hasMapping(biome)) {
            return;
        }

        // class_3854.byBiome is itself wrapped by VillagerTypeMixin, so the type set here is a
        // weighted pick from the biome's candidates.
        villager.method_7195(villager.method_7231()
                .withType(level.method_30349(), class_3854.byBiome(biome)));
        villager.setVillagerDataFinalized(true);
    }
}
