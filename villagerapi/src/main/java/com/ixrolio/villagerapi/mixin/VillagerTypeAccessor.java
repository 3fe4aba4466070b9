/*
 * Exposes class_3854's static BY_BIOME map, which links biome keys to villager type keys.
 */
package com.ixrolio.villagerapi.mixin;

import java.util.Map;

import net.minecraft.class_5321;
import net.minecraft.class_3854;
import net.minecraft.class_1959;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3854.class)
public interface VillagerTypeAccessor {
    @Accessor("BY_BIOME")
    static Map<class_5321<class_1959>, class_5321<class_3854>> getByBiomes() {
        // Mixin replaces this body with a read of the field, so the throw runs only if the
        // accessor is never applied.
        throw new AssertionError();
    }
}
