/*
 * The rules villager pack trades rest on, through three packs (discovered p1, p2, p3) and villagers
 * summoned in the game: the plan (replace chain, amounts, max, villager type variants), legacy
 * trades, item modifiers and merchant predicates; then listing parse failures and defaults.
 * Pack listings give n emeralds, so an offer "n minecraft:emerald" names its listing.
 */
package com.ixrolio.villagerapi.villagerpack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.ixrolio.villagerapi.TestGame;
import com.mojang.serialization.JsonOps;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.class_1646;
import net.minecraft.class_1802;
import net.minecraft.class_1914;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_3853;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.class_9292;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerTradeRulesTest {
    /**
     * JUnit fills this static directory once for the whole class, before start runs. Every pack
     * and file the game reads lives under it for all the tests.
     */
    @TempDir
    static Path dir;
    /**
     * Set only in start and read by every helper below, so no helper works before start has run.
     * The one game is shared by all tests, and the structure placed in
     * itemModifiersAndMerchantPredicate stays in its level afterwards.
     */
    static TestGame game;

    /**
     * Each count from 2 to 19 is used by exactly one listing across p1, p2 and p3, and 20 is
     * written out once in the cartographer file. So a result such as "18 minecraft:emerald" can
     * only come from p1's desert farmer override.
     */
    static String e(int n) {
        return "{'wants':'wheat','gives':{'id':'emerald','count':" + n + "}}";
    }

    /**
     * The levels text is spliced into the levels object as it stands. A level is either a plain
     * array of listings or an object carrying trades plus replace, trade_list_amount or
     * trade_list_max, as the calls below use.
     */
    static String trades(String profession, String levels) {
        return "{'profession':'" + profession + "','levels':{" + levels + "}}";
    }

    /**
     * A biome_overrides key may name several biomes, separated by a comma and a space, as in the
     * snow and taiga key for the librarian. A taiga villager then matches that key.
     */
    static String biomeTrades(String profession, String overrides) {
        return "{'profession':'" + profession + "','biome_overrides':{" + overrides + "}}";
    }

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        Path p1 = game.pack("p1", "p1");
        TestGame.write(p1, "villagers/trades/farmer.json", trades("farmer", "'1':[" + e(2) + "],'2':[" + e(19) + "]"));
        TestGame.write(p1, "villagers/biome_trades/farmer.json", biomeTrades("farmer",
                "'minecraft:desert':{'levels':{'2':{'replace':true,'trades':[" + e(18) + "]}}}"));
        // Level 3 uses the buy_a, buy_b and sell keys. The cod listing sets max_uses, xp and
        // price_multiplier, which legacyTrades checks word for word. The book listing's set_count
        // of 4 yields "4 minecraft:book". The compass listing only passes for jungle villagers, so
        // a plains fisherman gets two level 3 offers.
        TestGame.write(p1, "villagers/trades/fisherman_a.json", trades("fisherman", "'2':{'trade_list_amount':1,'trades':[" + e(5) + "]},"
                + "'3':[{'buy_a':{'item':'minecraft:cod','count':3},'buy_b':'paper','sell':{'item':'bread','count':2},"
                + "'max_uses':7,'xp':3,'price_multiplier':0.2},"
                + "{'buy_a':'wheat','sell':'book','given_item_modifiers':[{'function':'minecraft:set_count','count':4}]},"
                + "{'buy_a':'wheat','sell':'compass','merchant_predicate':{'condition':'minecraft:entity_properties',"
                + "'predicate':{'type_specific':{'type':'minecraft:villager','variant':'minecraft:jungle'}}}}]"));
        // Listings 5, 6 and 7 come from p1's two fisherman files, and p2 adds 8. Only one of the
        // first three, picked at random, may appear at level 2.
        TestGame.write(p1, "villagers/trades/fisherman_b.json", trades("fisherman",
                "'2':{'trade_list_amount':3,'trades':[" + e(6) + "," + e(7) + "]}"));
        // Level 3 here holds 9, 10 and 11 with a max size of 1. p2 adds 12 and 13 with a max of 1
        // and replace, and p3 adds 14 with a max of 5, yet planResolution expects two offers.
        // Listing 17 at level 4 is the plain trade every villager type keeps.
        TestGame.write(p1, "villagers/trades/librarian.json", trades("librarian",
                "'3':{'trade_list_max':{'size':1},'trades':[" + e(9) + "," + e(10) + "," + e(11) + "]},'4':[" + e(17) + "]"));
        TestGame.write(p1, "villagers/biome_trades/librarian.json", biomeTrades("librarian",
                "'minecraft:desert':{'levels':{'4':[" + e(15) + "]}},'minecraft:snow, minecraft:taiga':{'levels':{'4':[" + e(16) + "]}}"));
        // There are seven level 4 listings, in order. Bread is set to 5 by a modifier keyed
        // 'type'. Book is filtered on book, so it becomes 9. Paper is filtered on book, does not
        // match, and stays 1. String is filtered with no inner modifier. A map costs 8 emeralds
        // plus a compass and points toward the '#village' tag. A second map points toward ocean
        // explorer maps. The 20 emerald listing is open only to desert villagers.
        TestGame.write(p1, "villagers/trades/cartographer.json", trades("cartographer", "'4':["
                + "{'wants':'wheat','gives':'bread','given_item_modifiers':[{'type':'minecraft:set_count','count':5}]},"
                + "{'wants':'wheat','gives':'book','given_item_modifier':{'function':'minecraft:filtered',"
                + "'item_filter':{'items':'minecraft:book'},'modifier':{'type':'set_count','count':9}}},"
                + "{'wants':'wheat','gives':'paper','given_item_modifier':{'function':'minecraft:filtered',"
                + "'item_filter':{'items':'minecraft:book'},'modifier':{'function':'set_count','count':9}}},"
                + "{'wants':'wheat','gives':'string','given_item_modifiers':[{'function':'minecraft:filtered','item_filter':{}}]},"
                + "{'wants':{'id':'emerald','count':8},'additional_wants':'compass','gives':'map','given_item_modifiers':"
                + "[{'function':'minecraft:exploration_map','destination':'#village','decoration':'village_plains'}]},"
                + "{'wants':'wheat','gives':'map','given_item_modifiers':[{'function':'minecraft:exploration_map',"
                + "'destination':'minecraft:on_ocean_explorer_maps','decoration':'minecraft:monument'}]},"
                + "{'wants':'wheat','gives':{'id':'emerald','count':20},'merchant_predicate':{'condition':'minecraft:entity_properties',"
                + "'entity':'this','predicate':{'type_specific':{'type':'minecraft:villager','variant':'minecraft:desert'}}}}]"));
        // the pack's own structure tag gives the bare destination 'village' its namespace
        TestGame.write(p1, "data/minecraft/tags/worldgen/structure/village.json", "{'values':['minecraft:village_plains']}");

        Path p2 = game.pack("p2", "p2");
        // The profession is written with its namespace here but bare in p1. planResolution's
        // farmer result of {3, 2} shows both name the same profession.
        TestGame.write(p2, "villagers/trades/farmer.json", trades("minecraft:farmer", "'1':{'replace':true,'trades':[" + e(3) + "]}"));
        TestGame.write(p2, "villagers/trades/fisherman.json", trades("fisherman", "'2':{'trade_list_amount':0,'trades':[" + e(8) + "]}"));
        TestGame.write(p2, "villagers/trades/librarian.json", trades("librarian",
                "'3':{'trade_list_max':{'size':1,'replace':true},'trades':[" + e(12) + "," + e(13) + "]}"));
        Path p3 = game.pack("p3", "p3");
        TestGame.write(p3, "villagers/trades/farmer.json", trades("farmer", "'1':[" + e(4) + "]"));
        TestGame.write(p3, "villagers/trades/librarian.json", trades("librarian", "'3':{'trade_list_max':{'size':5},'trades':[" + e(14) + "]}"));
        // Starts the game only after all three packs are complete.
        game.start();
    }

    /** The offers a villager of the profession and biome gets on reaching the level. */
    static List<class_1914> offers(String profession, int level, String biome) {
        // Each villager is summoned fresh at level 1 in the given biome, so tests do not share
        // offers.
        class_1646 villager = game.villager(profession, 1, biome, class_3730.NATURAL);
        int before = 0;
        // The loop raises the career one level at a time. Before each raise, before records the
        // offer count, so the sublist keeps only the offers added on the last raise. For level 3,
        // before is the count after level 2. For level 1 the loop never runs, and all of level 1's
        // offers are returned.
        while (villager.method_7231().comp_3522() < level) {
            before = villager.method_8264().size();
            villager.increaseMerchantCareer();
        }
        return villager.method_8264().subList(before, villager.method_8264().size());
    }

    static Set<String> results(String profession, int level, String biome) {
        // Collecting into a set merges equal results, so count checks that must see duplicates use
        // offers instead.
        return offers(profession, level, biome).stream().map(o -> o.method_8250().toString()).collect(Collectors.toSet());
    }

    static Set<String> emeralds(int... counts) {
        // For example, emeralds(3, 2) gives {"3 minecraft:emerald", "2 minecraft:emerald"}.
        return Arrays.stream(counts).mapToObj(n -> n + " minecraft:emerald").collect(Collectors.toSet());
    }

    @Test
    void planResolution() {
        // p2 replaces farmer level 1: vanilla and p3 are gone, p1 before it stays
        assertEquals(emeralds(3, 2), results("farmer", 1, "plains"));
        // fisherman 2: p1's first file sets the amount (1) for both its files; p2's amount 0 drops its group
        Set<String> fisherman = results("fisherman", 2, "plains");
        assertEquals(1, fisherman.size());
        // Which listing survives is random, so the result is checked against the allowed set, and
        // 8 can never be in it.
        assertTrue(emeralds(5, 6, 7).containsAll(fisherman), fisherman.toString());
        // librarian 3: six listings, max 1 (p1) + 1 (p2, replace ends the sum) = 2
        List<class_1914> librarian = offers("librarian", 3, "plains");
        // Counted on the list, not a set, so two equal offers would still count as two.
        assertEquals(2, librarian.size());
        assertTrue(emeralds(9, 10, 11, 12, 13, 14).containsAll(librarian.stream().map(o -> o.method_8250().toString()).toList()));
    }

    @Test
    void variantsByVillagerType() {
        // Desert adds 15, taiga matches the combined snow and taiga key for 16, and plains has no
        // override, so it keeps only 17.
        assertEquals(emeralds(15, 17), results("librarian", 4, "desert"));
        assertEquals(emeralds(16, 17), results("librarian", 4, "taiga"));
        assertEquals(emeralds(17), results("librarian", 4, "plains"));
        // a biome key's replace excludes the originals and the plain trades for that type only
        assertEquals(emeralds(18), results("farmer", 2, "desert"));
        // Plains has no override at farmer level 2, so it keeps 19 beside the bread.
        assertEquals(Set.of("4 minecraft:bread", "19 minecraft:emerald"), results("farmer", 2, "plains"));
    }

    @Test
    void legacyTrades() {
        List<class_1914> legacy = offers("fisherman", 3, "plains");
        // the plain one keeps its costs and numbers; the one with a modifier runs it; the predicate one fails for plains
        assertEquals(2, legacy.size());
        // Only the cod listing has buy_b, so the offer whose second cost is present is that one.
        class_1914 plain = legacy.stream().filter(o -> o.method_57557().isPresent()).findFirst().orElseThrow();
        // 'buy_b':'paper' has no count, so it costs 1 paper.
        assertEquals("3 minecraft:cod + 1 minecraft:paper -> 2 minecraft:bread (max uses 7, xp 3, price multiplier 0.2)", plain.toString());
        assertTrue(legacy.stream().anyMatch(o -> o.method_8250().toString().equals("4 minecraft:book")));
    }

    @Test
    void itemModifiersAndMerchantPredicate() {
        class_2338 village = new class_2338(160, 64, -320);
        // The structure is placed before any cartographer reaches level 4, so the exploration map
        // has a village to find.
        game.level().placeStructure(game.level().method_30349().method_30530(class_7924.field_41246)
                .method_46746(class_5321.method_29179(class_7924.field_41246, class_2960.method_60656("village_plains"))).orElseThrow(), village);
        // A desert villager, so the desert predicate listing is offered too.
        List<class_1914> desert = offers("cartographer", 4, "desert");
        // Map results are split off and checked separately below, so this set holds the other five
        // outputs.
        Set<String> results = desert.stream().filter(o -> !o.method_8250().method_31574(class_1802.field_8204))
                .map(o -> o.method_8250().toString()).collect(Collectors.toSet());
        // set_count (written with 'type'), filtered that matches, that doesn't, one with no modifier skipped; the predicate passes
        assertEquals(Set.of("5 minecraft:bread", "9 minecraft:book", "1 minecraft:paper", "1 minecraft:string", "20 minecraft:emerald"), results);
        // one map toward the placed village; the one toward no structure makes no offer
        List<class_1914> maps = desert.stream().filter(o -> o.method_8250().method_31574(class_1802.field_8204)).toList();
        // Only one map appears: the ocean explorer listing finds no structure and makes no offer.
        assertEquals(1, maps.size());
        assertEquals("8 minecraft:emerald", maps.get(0).method_57556().toString());
        // Takes the first decoration from the map's decorations component. A single map mark is
        // expected.
        class_9292.class_9293 mark = maps.get(0).method_8250().method_57824(class_9334.MAP_DECORATIONS).decorations().values().iterator().next();
        // The decoration was written without a namespace, yet it resolves to the minecraft id.
        assertEquals("minecraft:village_plains", mark.type().method_40230().orElseThrow().method_29177().toString());
        assertEquals(List.of(160.0, -320.0), List.of(mark.x(), mark.z()));
        // This plains cartographer fails the desert predicate.
        assertFalse(results("cartographer", 4, "plains").contains("20 minecraft:emerald"));
    }

    static class_3853.class_1652 parse(String json) {
        // Single quotes are turned into double quotes before parsing. The level's registry ops go
        // along with the pack id "p1", an empty map and a label. A rejected listing comes back as
        // null, as the assertNull checks rely on.
        return VillagerPackTrades.parseListing(JsonParser.parseString(json.replace('\'', '"')).getAsJsonObject(),
                game.level().method_30349().method_57093(JsonOps.INSTANCE), "p1", Map.of(), "test trade");
    }

    static String offer(String json) {
        // A fresh nitwit stands in as the trader. Its offer is built from the parsed listing, so
        // offer is only called with listings that parse.
        class_1646 trader = game.villager("nitwit", 1, "plains", class_3730.NATURAL);
        return parse(json).method_7246(game.level(), trader, trader.method_59922()).toString();
    }

    @Test
    void listingParseFailuresAndDefaults() {
        // Rejected listings, in order: no wants, a diamond result, a weather_check predicate, a
        // modifier list whose second entry is enchant_randomly, and a listing with only buy_b and
        // xp.
        assertNull(parse("{'gives':'bread'}"));
        assertNull(parse("{'wants':'wheat','gives':'minecraft:diamond'}"));
        assertNull(parse("{'wants':'wheat','gives':'bread','merchant_predicate':{'condition':'minecraft:weather_check'}}"));
        assertNull(parse("{'wants':'wheat','gives':'bread','given_item_modifiers':[{'function':'set_count','count':2},{'function':'minecraft:enchant_randomly'}]}"));
        assertNull(parse("{'buy_b':'wheat','xp':2}"));
        // Defaults when nothing is given: max uses 12, xp 1, price multiplier 0.05.
        assertEquals("1 minecraft:wheat -> 1 minecraft:bread (max uses 12, xp 1, price multiplier 0.05)",
                offer("{'wants':'wheat','gives':'bread'}"));
        // Fractional numbers round to the nearest whole value: 2.6 becomes 3 uses, and 1.4 becomes
        // 1 xp.
        assertEquals("1 minecraft:wheat -> 1 minecraft:bread (max uses 3, xp 1, price multiplier 0.3)",
                offer("{'wants':'wheat','gives':'bread','max_uses':2.6,'xp':1.4,'price_multiplier':0.3}"));
        // When both are given, reputation_discount (0.1) is used, not price_multiplier (0.3).
        assertEquals("1 minecraft:wheat -> 1 minecraft:bread (max uses 12, xp 1, price multiplier 0.1)",
                offer("{'wants':'wheat','gives':'bread','reputation_discount':0.1,'price_multiplier':0.3}"));
        // count providers: a uniform range, a cost capped at the stack size, a count of 0 giving 1
        assertEquals("4 minecraft:wheat + 1 minecraft:enchanted_book -> 1 minecraft:bread (max uses 12, xp 1, price multiplier 0.05)",
                offer("{'wants':{'id':'wheat','count':{'type':'minecraft:uniform','min':4,'max':4}},"
                        + "'additional_wants':{'id':'enchanted_book','count':5},'gives':{'id':'bread','count':0}}"));
    }
}
