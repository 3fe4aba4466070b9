/*
 * Wraps a trade listing so it can still produce an offer when no level is given: with a level it
 * delegates unchanged, and without one it first tries the listing with a null level.
 */
package com.ixrolio.villagerapi.villagerpack;

import net.minecraft.class_1297;
import net.minecraft.class_1914;
import net.minecraft.class_3218;
import net.minecraft.class_3853;
import net.minecraft.class_5819;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class VillagerPackPublishedTrade implements class_3853.class_1652 {

    private final class_3853.class_1652 listing;

    VillagerPackPublishedTrade(class_3853.class_1652 listing) {
        this.listing = listing;
    }

    public class_3853.class_1652 listing() {
        return listing;
    }

    @Override
    public @Nullable class_1914 method_7246(@Nullable class_3218 level, @NotNull class_1297 entity, @NotNull class_5819 random) {
        if (level != null) {
            return listing.method_7246(level, entity, random);
        }
        // Any RuntimeException from the null-level call is swallowed, and a null offer also leads
        // to the fallback; listings of other classes then yield null.
        try {
            class_1914 offer = listing.method_7246(null, entity, random);
            if (offer != null) {
                return offer;
            }
        } catch (RuntimeException ignored) {}
        // Without a level, fall back to the listing's display offer.
        return listing instanceof VillagerPackTradeListing packListing ? packListing.getDisplayOffer() : null;
    }
}
