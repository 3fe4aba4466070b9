/*
 * Mixin accessor that lets callers overwrite the structure list of a structure set; @Mutable
 * removes the final flag so the setter can assign the field.
 */
package com.ixrolio.villagerapi.mixin;

import java.util.List;

import net.minecraft.class_7059;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7059.class)
public interface StructureSetAccessor {
    /** Replaces the list of structures in this set. */
    @Mutable
    @Accessor("structures")
    void villagerapi$setStructures(List<class_7059.class_7060> structures);
}
