/*
 * Makes villagers spawned by structure generation take their villager type from the biome they
 * stand in, but only where BiomeMappingCache has a mapping for that biome. It runs at the head of
 * finalizeSpawn, before the rest of that method, and marks the villager data finalized right after
 * setting the new type.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.BiomeMappingCache;

import net.minecraft.core.Holder;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public abstract class VillagerStructureSpawnMixin {
    @Inject(method = "finalizeSpawn", at = @At("HEAD"))
    private void villagerapi$useBiomeTypeForStructureVillagers(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason spawnReason,
            SpawnGroupData groupData,
            CallbackInfoReturnable<SpawnGroupData> cir
    ) {
        // Only structure spawns are changed, so villagers from every other spawn reason keep the
        // normal path.
        if (spawnReason != EntitySpawnReason.STRUCTURE) {
            return;
        }

        Villager villager = (Villager) (Object) this;
        Holder<Biome> biome = level.getBiome(villager.blockPosition());
        if (!BiomeMappingCache.hasMapping(biome)) {
            return;
        }

        // VillagerType.byBiome is itself wrapped by VillagerTypeMixin, so the type set here is a
        // weighted pick from the biome's candidates.
        villager.setVillagerData(villager.getVillagerData()
                .withType(level.registryAccess(), VillagerType.byBiome(biome)));
        villager.setVillagerDataFinalized(true);
    }
}
