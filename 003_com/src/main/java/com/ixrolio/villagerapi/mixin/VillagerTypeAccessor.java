/*
 * Exposes VillagerType's static BY_BIOME map, which links biome keys to villager type keys.
 */
package com.ixrolio.villagerapi.mixin;

import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(VillagerType.class)
public interface VillagerTypeAccessor {
    @Accessor("BY_BIOME")
    static Map<ResourceKey<Biome>, ResourceKey<VillagerType>> getByBiomes() {
        // Mixin replaces this body with a read of the field, so the throw runs only if the
        // accessor is never applied.
        throw new AssertionError();
    }
}
