/*
 * Stand-in for Minecraft's give-gift-to-hero behaviour, written for this project's build; not the game's code. Only its
 * table of the loot table each profession throws as a gift is here.
 */
package net.minecraft;

import java.util.Map;
import java.util.Optional;

public class class_4243 {
    private static final Map<class_5321<class_3852>, class_5321<class_52>> GIFTS;

    static {
        GIFTS = Map.of(
                class_3852.FARMER, gift("farmer"),
                class_3852.FISHERMAN, gift("fisherman"),
                class_3852.LIBRARIAN, gift("librarian"),
                class_3852.CARTOGRAPHER, gift("cartographer"));
    }

    private static class_5321<class_52> gift(String profession) {
        return class_5321.method_29179(class_7924.LOOT_TABLE, class_2960.method_60656("gameplay/hero_of_the_village/" + profession + "_gift"));
    }

    /** The gift loot table of a profession, if it has one. */
    public static Optional<class_5321<class_52>> giftFor(class_5321<class_3852> profession) {
        return Optional.ofNullable(GIFTS.get(profession));
    }
}
