/*
 * Mixin accessor over a template pool's two element stores: the weighted raw pairs and the
 * flattened list the game samples from. The setter assigns only rawTemplates and leaves templates
 * as it was, so a caller that changes one must keep the other consistent itself.
 */
package com.ixrolio.villagerapi.mixin;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

import net.minecraft.class_3784;
import net.minecraft.class_3785;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_3785.class)
public interface StructureTemplatePoolAccessor {
    /** Raw (element, weight) pairs of the pool. */
    @Accessor("rawTemplates")
    List<Pair<class_3784, Integer>> villagerapi$getRawTemplates();

    @Mutable
    @Accessor("rawTemplates")
    void villagerapi$setRawTemplates(List<Pair<class_3784, Integer>> rawTemplates);

    /** The flattened element list the game samples from. */
    @Accessor("templates")
    ObjectArrayList<class_3784> villagerapi$getTemplates();
}
