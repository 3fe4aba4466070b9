/*
 * Mixin accessor that lets callers overwrite the structure list of a structure set; @Mutable
 * removes the final flag so the setter can assign the field.
 */
package com.ixrolio.villagerapi.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.structure.StructureSet;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StructureSet.class)
public interface StructureSetAccessor {
    /** Replaces the list of structures in this set. */
    @Mutable
    @Accessor("structures")
    void villagerapi$setStructures(List<StructureSet.StructureSelectionEntry> structures);
}
