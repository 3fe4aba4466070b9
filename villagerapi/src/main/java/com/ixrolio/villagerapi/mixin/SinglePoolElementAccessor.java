/*
 * Mixin accessor that gives read access to a class_3781's private template and processors
 * fields. Other code can then inspect which structure template and processor list a pool element
 * uses.
 */
package com.ixrolio.villagerapi.mixin;

import com.mojang.datafixers.util.Either;

import net.minecraft.class_6880;
import net.minecraft.class_2960;
import net.minecraft.class_3781;
import net.minecraft.class_5497;
import net.minecraft.class_3499;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3781.class)
public interface SinglePoolElementAccessor {
    /**
     * The left side holds a template id and the right side a loaded class_3499.
     */
    @Accessor("template")
    Either<class_2960, class_3499> villagerapi$getTemplate();

    @Accessor("processors")
    class_6880<class_5497> villagerapi$getProcessors();
}
