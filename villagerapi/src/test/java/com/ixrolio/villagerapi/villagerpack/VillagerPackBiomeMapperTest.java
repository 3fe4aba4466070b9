/*
 * Biome villager types from villagerpacks: with the mapping the game started with, byBiome
 * and a villager spawned by a structure give the mapped type. Then the merge rules, on packs
 * rewritten and registered again as at server start, read from the cache's table (no draw).
 */
package com.ixrolio.villagerapi.villagerpack;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixrolio.villagerapi.TestGame;
import com.ixrolio.villagerapi.villagerpack.BiomeMappingCache.Candidates;
import com.ixrolio.villagerapi.villagerpack.BiomeMappingCache.WeightedType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_3730;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_7924;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VillagerPackBiomeMapperTest {
    @TempDir
    static Path dir;
    static TestGame game;
    static Main main;

    @BeforeAll
    static void start() throws IOException {
        game = new TestGame(dir);
        // Written before start, so this mapping is in place as the game starts.
        mappings("types", "{'biomes': [{'biome': 'minecraft:plains', 'villager_type': 'minecraft:desert', 'replace': true}]}");
        main = game.start();
    }

    @Test
    @Order(1)
    void mappedBiomeGivesTheMappedType() {
        // Checked two ways: the static lookup, and the type of a farmer spawned for a structure in
        // plains; trade level 1 means it is never levelled up.
        assertEquals(class_3854.DESERT, class_3854.byBiome(game.biome("plains")));
        assertEquals(class_3854.DESERT, game.villager("farmer", 1, "plains", class_3730.STRUCTURE)
                .method_7231().comp_3520().method_40230().orElseThrow());
    }

    @Test
    void weightsAddUntilTheFirstReplacingPack() throws IOException {
        // Removes every pack, the start pack too, so only the packs written below are read, in the
        // order a, b, c.
        clear();
        // Unknown type, unknown biome, weight 0 and a bare type (read in the pack's namespace) are skipped.
        mappings("a", "{'biomes': [{'biome': 'minecraft:plains', 'villager_type': 'minecraft:desert', 'weight': 2},"
                + "{'biome': 'minecraft:desert', 'type': 'minecraft:jungle'},"
                + "{'biome': 'minecraft:swamp', 'villager_type': 'minecraft:nope'},"
                + "{'biome': 'minecraft:nowhere', 'villager_type': 'minecraft:snow'},"
                + "{'biome': 'minecraft:swamp', 'villager_type': 'minecraft:snow', 'weight': 0},"
                + "{'biome': 'minecraft:swamp', 'villager_type': 'savanna'}]}");
        // Plains: a gives desert 2, b adds desert 1 for 3, then b's replacing taiga entry adds
        // taiga 3 and stops the merge, so c's swamp 5 is never added. Desert: a's entry keyed type
        // counts with weight 1, plus c's 2, giving jungle 3. Swamp gets nothing, since each of its
        // entries is skipped, so it has no key.
        mappings("b", "{'biomes': [{'biome': 'minecraft:plains', 'villager_type': 'minecraft:desert'},"
                + "{'biome': 'minecraft:plains', 'villager_type': 'minecraft:taiga', 'weight': 3, 'replace': true}]}");
        mappings("c", "{'biomes': [{'biome': 'minecraft:plains', 'villager_type': 'minecraft:swamp', 'weight': 5},"
                + "{'biome': 'minecraft:desert', 'villager_type': 'minecraft:jungle', 'weight': 2}]}");
        assertEquals(Map.of(
                biome("plains"), new Candidates(List.of(type(class_3854.DESERT, 3), type(class_3854.TAIGA, 3)), false),
                biome("desert"), new Candidates(List.of(type(class_3854.JUNGLE, 3)), true)), register());
    }

    @Test
    void legacyFormatAndBiomeTags() throws IOException {
        clear();
        // The legacy object is weight 1 and replacing, so pack c's taiga entry is never read.
        mappings("a", "{'biomes': [{'biome': '#minecraft:is_savanna', 'villager_type': 'minecraft:snow', 'weight': 4}]}");
        // b's legacy object maps a tag to one type; it counts as weight 1 and replacing. Savanna
        // matches a's tag and the overworld tag: 4 + 1 = 5; the other biomes listed get snow 1.
        mappings("b", "{'biomes': {'#minecraft:is_overworld': 'minecraft:snow'}}");
        mappings("c", "{'biomes': [{'biome': '#minecraft:is_taiga', 'villager_type': 'minecraft:jungle'}]}");
        Map<class_5321<class_1959>, Candidates> expected = new HashMap<>();
        // The expected table lists exactly these seven biomes, each with snow as the only
        // candidate.
        for (String name : List.of("plains", "desert", "snowy_plains", "taiga", "savanna", "swamp", "jungle")) {
            expected.put(biome(name), new Candidates(List.of(type(class_3854.SNOW, name.equals("savanna") ? 5 : 1)), false));
        }
        assertEquals(expected, register());
    }

    /**
     * Each pack is named and namespaced after its argument, so a bare type in pack a is read as
     * a:<type>.
     */
    private static void mappings(String pack, String json) throws IOException {
        TestGame.write(game.pack(pack, pack), "villagers/biome_mappings/mappings.json", json);
    }

    private static void clear() throws IOException {
        // Reverse order deletes each file before its folder; File.delete gives false instead of
        // throwing, so a failed delete passes unnoticed.
        try (var files = Files.walk(dir.resolve("villagerpacks"))) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static Map<class_5321<class_1959>, Candidates> register() {
        // Re-reads the packs now on disk as server start does, then returns the cache's whole
        // table, so no type is drawn from the weights.
        VillagerPackBiomeMapper.registerBiomeMappings(main.server());
        return BiomeMappingCache.getAllMappings();
    }

    private static class_5321<class_1959> biome(String name) {
        return class_5321.method_29179(class_7924.field_41236, class_2960.method_60656(name));
    }

    /**
     * Candidates hold these pairs in list order, so the expected lists follow the order the packs
     * add types.
     */
    private static WeightedType type(class_5321<class_3854> type, int weight) {
        return new WeightedType(type, weight);
    }
}
