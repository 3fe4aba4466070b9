/*
 * Once class_4243 has loaded, GiveGiftToHeroMixin has swapped its immutable GIFTS map for a
 * HashMap with the same entries, so another mod can add a gift. (Tests may not sit in the mixin
 * package, which the mixin config owns.)
 */
package com.ixrolio.villagerapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_4243;
import net.minecraft.class_52;
import net.minecraft.class_5321;
import net.minecraft.class_7924;

import org.junit.jupiter.api.Test;

class GiveGiftToHeroMixinTest {
    static class_5321<class_52> gift(String name) {
        return class_5321.method_29179(class_7924.LOOT_TABLE, class_2960.method_60656("gameplay/hero_of_the_village/" + name + "_gift"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void giftsMapIsAMutableCopy() throws Exception {
        Field field = class_4243.class.getDeclaredField("GIFTS");
        field.setAccessible(true);
        Map<class_5321<class_3852>, class_5321<class_52>> gifts = (Map<class_5321<class_3852>, class_5321<class_52>>) field.get(null);
        assertInstanceOf(HashMap.class, gifts);
        assertEquals(Map.of(class_3852.FARMER, gift("farmer"), class_3852.FISHERMAN, gift("fisherman"),
                class_3852.LIBRARIAN, gift("librarian"), class_3852.CARTOGRAPHER, gift("cartographer")), gifts);
        gifts.put(class_3852.NITWIT, gift("nitwit"));
        assertEquals(Optional.of(gift("nitwit")), class_4243.giftFor(class_3852.NITWIT));
    }
}
