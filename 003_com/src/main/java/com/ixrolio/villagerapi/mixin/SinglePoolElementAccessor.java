/*
 * Mixin accessor that gives read access to a SinglePoolElement's private template and processors
 * fields. Other code can then inspect which structure template and processor list a pool element
 * uses.
 */
package com.ixrolio.villagerapi.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SinglePoolElement.class)
public interface SinglePoolElementAccessor {
    /**
     * The left side holds a template id and the right side a loaded StructureTemplate.
     */
    @Accessor("template")
    Either<Identifier, StructureTemplate> villagerapi$getTemplate();

    @Accessor("processors")
    Holder<StructureProcessorList> villagerapi$getProcessors();
}
