/*
 * A pack's villager trades are what a summoned villager offers at that level, and
 * after the trades are built they are listed in the vanilla trade table for trade viewers.
 */
package com.ixrolio.villagerapi.villagerpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixrolio.villagerapi.TestGame;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.minecraft.class_1646;
import net.minecraft.class_1914;
import net.minecraft.class_3730;
import net.minecraft.class_3852;
import net.minecraft.class_3853;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One game holds a single farmer pack. Level 1 adds a wheat-for-3-emeralds trade, and level 2
 * replaces the level's trades with its own two.
 */
class VillagerTradesTest {
    @TempDir
    static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        // The pack is written before start, so the trades are built with it in place.
        game = new TestGame(dir);
        TestGame.write(game.pack("shop", "shop"), "villagers/trades/farmer.json", """
                {'profession':'farmer','levels':{
                  '1':[{'wants':'wheat','gives':{'id':'emerald','count':3}}],
                  '2':{'replace':true,'trades':[{'wants':{'id':'carrot','count':5},'gives':'bread'},
                                                {'wants':'paper','gives':{'id':'book','count':2}}]}}}""");
        game.start();
    }

    static String describe(class_1914 offer) {
        // Prints the first cost, the second cost only when present, and the result, with no uses
        // or xp. For example: "5 minecraft:carrot -> 1 minecraft:bread".
        return offer.method_57556() + offer.method_57557().map(b -> " + " + b).orElse("") + " -> " + offer.method_8250();
    }

    /**
     * 'gives':'bread' and 'wants':'paper' have no count, so each is 1.
     */
    static final Set<String> PACK_LEVEL_2 = Set.of("5 minecraft:carrot -> 1 minecraft:bread", "1 minecraft:paper -> 2 minecraft:book");

    @Test
    void replacedLevelOffersExactlyThePackTrades() {
        class_1646 farmer = game.villager("farmer", 1, "plains", class_3730.NATURAL);
        int before = farmer.method_8264().size();
        farmer.increaseMerchantCareer();
        // Keeps only the offers added by the single raise from level 1 to 2.
        List<class_1914> level2 = farmer.method_8264().subList(before, farmer.method_8264().size());
        assertEquals(PACK_LEVEL_2, level2.stream().map(VillagerTradesTest::describe).collect(Collectors.toSet()));
        // Checked apart from the set, since a set would hide a repeated offer.
        assertEquals(2, level2.size());
    }

    @Test
    void packTradesListedInTradeTableBehindTheOriginals() {
        class_1646 farmer = game.villager("farmer", 1, "plains", class_3730.NATURAL);
        // The table maps each level to its listing array, and the farmer's is read after the game
        // has published pack trades into it.
        Int2ObjectMap<class_3853.class_1652[]> table = class_3853.field_17067.get(class_3852.FARMER);

        // merged level: the three vanilla listings first, then the pack's one wrapped
        class_3853.class_1652[] level1 = table.get(1);
        assertEquals(4, level1.length);
        // Stripping the published wrappers leaves exactly the three original listings.
        assertEquals(3, VillagerPackTrades.withoutPublished(level1).length);
        VillagerPackPublishedTrade wrapped = assertInstanceOf(VillagerPackPublishedTrade.class, level1[3]);
        assertEquals("1 minecraft:wheat -> 3 minecraft:emerald", describe(wrapped.method_7246(game.level(), farmer, farmer.method_59922())));

        // replaced level: no original, and a viewer (no level) sees the pack offers
        class_3853.class_1652[] level2 = table.get(2);
        assertEquals(2, level2.length);
        assertEquals(PACK_LEVEL_2, Arrays.stream(level2)
                .map(l -> describe(assertInstanceOf(VillagerPackPublishedTrade.class, l).method_7246(null, farmer, farmer.method_59922())))
                .collect(Collectors.toSet()));

        // publishing again doubles nothing
        VillagerPackTrades.publishToTradeTable();
        // After the second publish the level 1 and level 2 arrays keep their lengths of 4 and 2.
        assertEquals(List.of(4, 2), List.of(class_3853.field_17067.get(class_3852.FARMER).get(1).length,
                class_3853.field_17067.get(class_3852.FARMER).get(2).length));
    }
}
