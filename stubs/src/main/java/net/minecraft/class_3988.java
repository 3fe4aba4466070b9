/*
 * Stand-in for Minecraft's abstract villager (a merchant), written for this project's build; not the game's code. Its
 * offers are filled by updateTrades the first time they are asked for.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_3988 extends class_1297 {
    protected class_1916 offers;

    protected class_3988(class_3218 level) {
        super(level);
    }

    /** getOffers() */
    public class_1916 method_8264() {
        if (offers == null) {
            offers = new class_1916();
            updateTrades(method_73183());
        }
        return offers;
    }

    protected abstract void updateTrades(class_3218 level);

    /** Adds up to {@code count} offers from distinct listings drawn at random; a listing that makes no offer is skipped. */
    protected void addOffersFromItemListings(class_3218 level, class_1916 target, class_3853.class_1652[] listings, int count) {
        List<class_3853.class_1652> remaining = new ArrayList<>(List.of(listings));
        int added = 0;
        while (added < count && !remaining.isEmpty()) {
            class_1914 offer = remaining.remove(method_59922().method_43048(remaining.size())).method_7246(level, this, method_59922());
            if (offer != null) {
                target.add(offer);
                added++;
            }
        }
    }
}
