/*
 * Wandering trader trades from villagerpacks: a summoned trader offers the pools of the
 * packs the game started with. Then the rules, each on packs rewritten and rebuilt as a reload
 * would: pools named in any case or namespace form, amounts, new pools, replace of one pool or of
 * all vanilla trades, removed items, packs without a config. Offers read "costA+costB>result".
 */
package com.ixrolio.villagerapi.villagerpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.villagerapi.TestGame;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1914;
import net.minecraft.class_3989;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillagerPackWanderingTradesTest {
    /** Vanilla's common pool, which gives five of these. */
    private static final Set<String> COMMON = Set.of("emerald>sugar_cane", "emerald>bread", "emerald>string",
            "emerald>paper", "emerald>carrot", "emerald>cod");

    @TempDir
    static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws IOException {
        game = new TestGame(dir);
        wandering("traders", "traders", "{'replace': true, 'pools': {'maps': {'amount': 2, 'trades': ["
                + "{'wants': {'id': 'minecraft:emerald', 'count': 3}, 'gives': 'minecraft:map'},"
                + "{'wants': 'minecraft:paper', 'additional_wants': 'minecraft:compass', 'gives': 'minecraft:book'}]}}}");
        game.start();
    }

    @Test
    @Order(1)
    void summonedTraderOffersThePackPool() {
        assertEquals(List.of("emerald>map", "paper+compass>book"), offers().stream().sorted().toList());
    }

    @Test
    void poolsByNameAmountsAndNewPools() throws IOException {
        clear();
        wandering("a", "a", "{'pools': {'Minecraft:Buying': {'replace': true, 'amount': 'three', 'trades': ["
                + sell("book") + "," + sell("map") + "," + sell("bookshelf") + "]},"
                + "'UNCOMMON': {'amount': 1}, 'common': {'amount': -1}, 'a:extra': [" + sell("enchanted_book") + "]}}");
        wandering("b", "b", "{'pools': {'uncommon': {'amount': 2}}}");
        wandering("c", null, "{'replace': true, 'remove': ['minecraft:emerald']}");
        List<String> offers = rebuild();
        assertEquals(9, offers.size());
        // buying: vanilla's amount 2 (not 'three') from the pack's trades only, under its plain name
        assertTrue(Set.of("emerald>book", "emerald>map", "emerald>bookshelf").containsAll(offers.subList(0, 2)));
        // uncommon: pack a's amount 1 wins over pack b's
        assertTrue(Set.of("emerald>name_tag", "emerald>compass").contains(offers.get(2)));
        // common: a negative amount falls back to vanilla's 5
        assertTrue(COMMON.containsAll(offers.subList(3, 8)));
        // the new pool comes last, all of its trades offered; pack c has no config and changes nothing
        assertEquals("emerald>enchanted_book", offers.get(8));
        assertEquals(9, new HashSet<>(offers).size());
    }

    @Test
    void replaceAndRemove() throws IOException {
        // One replaced pool keeps the others; a removed item drops vanilla offers too.
        clear();
        wandering("a", "a", "{'remove': ['minecraft:name_tag'], 'pools': {'buying': {'replace': true, 'trades': ["
                + sell("book") + "]}}}");
        List<String> offers = rebuild();
        assertEquals(7, offers.size());
        assertEquals(List.of("emerald>book", "emerald>compass"), offers.subList(0, 2));
        assertTrue(COMMON.containsAll(offers.subList(2, 7)));

        // Replacing all vanilla trades (the same file rewritten); an item removed as result, first
        // cost or second cost.
        wandering("a", "a", "{'replace': true, 'remove': ['minecraft:book', 'minecraft:paper', 'minecraft:compass'],"
                + "'pools': {'common': [" + sell("book") + ", {'wants': 'minecraft:paper', 'gives': 'minecraft:map'},"
                + "{'wants': 'minecraft:emerald', 'additional_wants': 'minecraft:compass', 'gives': 'minecraft:bookshelf'},"
                + sell("enchanted_book") + "]}}");
        assertEquals(List.of("emerald>enchanted_book"), rebuild());
    }

    private static String sell(String item) {
        return "{'wants': 'minecraft:emerald', 'gives': 'minecraft:" + item + "'}";
    }

    private static void wandering(String pack, String namespace, String json) throws IOException {
        TestGame.write(game.pack(pack, namespace), "villagers/wandering_trader/trades.json", json);
    }

    private static void clear() throws IOException {
        try (var files = Files.walk(dir.resolve("villagerpacks"))) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /** Rebuilds the pack trades from the packs now on disk and summons a trader. */
    private static List<String> rebuild() {
        VillagerPackTrades.rebuild(game.level().method_30349());
        return offers();
    }

    private static List<String> offers() {
        return new class_3989(game.level()).method_8264().stream().map(VillagerPackWanderingTradesTest::key).toList();
    }

    private static String key(class_1914 offer) {
        return path(offer.method_57556().comp_2424().comp_349())
                + offer.method_57557().map(cost -> "+" + path(cost.comp_2424().comp_349())).orElse("")
                + ">" + path(offer.method_8250().method_7909());
    }

    private static String path(class_1792 item) {
        return class_7923.field_41178.method_10221(item).method_12832();
    }
}
