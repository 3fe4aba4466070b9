/*
 * Runs once, at the end of class_4243's static initializer, and swaps the profession-to-gift
 * loot table map for a HashMap holding the same entries. @Shadow binds the field to the target's
 * own GIFTS, and @Mutable strips final so the assignment is allowed.
 */
package com.ixrolio.villagerapi.mixin;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_5321;
import net.minecraft.class_4243;
import net.minecraft.class_3852;
import net.minecraft.class_52;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens {@link class_4243#GIFTS} for mutation by replacing the final field
 * with a {@link HashMap} copy at the end of the static initializer.
 */
@Mixin(class_4243.class)
public abstract class GiveGiftToHeroMixin {

    @Final
    @Shadow
    @Mutable
    private static Map<class_5321<class_3852>, class_5321<class_52>> GIFTS;

    @Inject(method = { "<clinit>()V" }, at = { @At("TAIL") })
    private static void villagerapi$makeGiftsMutable(CallbackInfo ci) {
        // Running at TAIL means every entry the initializer put in is already present and is
        // copied over. Later reads of GIFTS see this HashMap.
        GIFTS = new HashMap<>(GIFTS);
    }
}
