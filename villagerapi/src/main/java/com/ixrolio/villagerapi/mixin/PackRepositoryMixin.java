/*
 * Hands villagerpacks to the game's pack repositories as they are built. A repository that reads
 * the vanilla data pack (class_3286) is the server's data pack repository and gets the data source;
 * any other is the client's resource pack repository and gets the resource source. The source is
 * added after the repository's own sources, so its packs are scanned after them.
 */
package com.ixrolio.villagerapi.mixin;

import com.ixrolio.villagerapi.villagerpack.VillagerPackRepositorySource;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3285;
import net.minecraft.class_3286;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3283.class)
public abstract class PackRepositoryMixin {

    @Final
    @Shadow
    @Mutable
    private Set<class_3285> sources;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void villagerapi$addVillagerPackSource(class_3285[] repositorySources, CallbackInfo ci) {
        boolean data = sources.stream().anyMatch(source -> source instanceof class_3286);
        Set<class_3285> withVillagerPacks = new LinkedHashSet<>(sources);
        withVillagerPacks.add(new VillagerPackRepositorySource(data ? class_3264.field_14190 : class_3264.field_14188));
        sources = withVillagerPacks;
    }
}
