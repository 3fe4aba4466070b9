/*
 * A village type copied from minecraft:village_plains and houses added to it and to the
 * vanilla plains village, generated into a data pack and patched into the started server; then the
 * rules it rests on: the copy's pools and templates moved to the new type's folder, house
 * weights and missing house files, and files with invalid ids skipped alone.
 */
package com.ixrolio.villagerapi.villagerpack.village;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.villagerapi.TestGame;
import com.ixrolio.villagerapi.mixin.SinglePoolElementAccessor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2960;
import net.minecraft.class_3288;
import net.minecraft.class_3781;
import net.minecraft.class_3785;
import net.minecraft.class_7059;
import net.minecraft.class_7924;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillageTest {
    @TempDir
    static Path dir;
    static Main main;
    static Path generated;

    @BeforeAll
    static void start() throws Exception {
        TestGame game = new TestGame(dir);
        Path pack = game.pack("vpack", "vp");
        TestGame.write(pack, "villagers/village_types/test.json",
                "{'name':'village_test','copy_from':'village_plains','biomes':['minecraft:plains'],'weight':4}");
        TestGame.write(pack, "villagers/village_structures/own/own.json",
                "{'village_type':'village_test','houses':{'hut':{'weight':5}}}");
        // Files with an id that isn't valid, read before the others: only they are skipped.
        TestGame.write(pack, "villagers/village_types/bad.json",
                "{'name':'Village_Bad','copy_from':'village_plains','biomes':['minecraft:plains']}");
        TestGame.write(pack, "villagers/village_structures/bad/bad.json",
                "{'village_type':'Village_Bad','houses':{'hut':{'location':'minecraft:village/plains/houses/plains_library_1'}}}");
        // ghost is listed without a file; the other weights are out of range or not whole.
        TestGame.write(pack, "villagers/village_structures/extra/extra.json", "{'village_type':'minecraft:village_plains',"
                + "'houses':{'big':{'weight':200},'small':{'weight':0},'odd':{'weight':2.6},'ghost':{}}}");
        // A vanilla house with a jigsaw to minecraft:village/plains/villagers.
        for (String house : List.of("own/houses/hut", "extra/houses/big", "extra/houses/small", "extra/houses/odd")) {
            try (InputStream in = VillageTest.class.getResourceAsStream("/data/minecraft/structure/village/plains/houses/plains_library_1.nbt")) {
                Path file = pack.resolve("villagers/village_structures/" + house + ".nbt");
                Files.createDirectories(file.getParent());
                Files.write(file, in.readAllBytes());
            }
        }
        main = game.start();
        generated = dir.resolve(".villagerapi/generated/vpack");
    }

    /** Template location → weight of the single elements of a server template pool. */
    static Map<String, Integer> pool(String id) {
        class_3785 pool = main.server().method_30611().method_30530(class_7924.field_41249).method_63535(class_2960.method_60654(id));
        Map<String, Integer> weights = new LinkedHashMap<>();
        pool.getRawTemplates().forEach(pair -> {
            if (pair.getFirst() instanceof class_3781 single) {
                weights.put(((SinglePoolElementAccessor) single).villagerapi$getTemplate().left().orElseThrow().toString(), pair.getSecond());
            }
        });
        return weights;
    }

    static JsonObject json(String path) throws Exception {
        return JsonParser.parseString(Files.readString(generated.resolve(path))).getAsJsonObject();
    }

    static Set<String> jigsawPools(String path) throws Exception {
        return VillageNbt.jigsawPools(VillageNbt.read(Files.readAllBytes(generated.resolve(path))));
    }

    @Test
    void generatedVillageTypeJoinsTheVillagesAndHousesJoinTheVanillaPool() {
        assertTrue(main.packRepository().getSelectedPacks().stream().map(class_3288::getId).toList()
                .contains("villagerpack:vpack/generated"));
        class_7059 villages = main.server().method_30611().method_30530(class_7924.field_41248).method_63535(class_2960.method_60656("villages"));
        assertTrue(villages.comp_510().stream().anyMatch(entry -> entry.weight() == 4
                && entry.comp_512().method_40226(class_2960.method_60655("vp", "village_test"))));
        assertTrue(pool("minecraft:village/plains/houses").containsKey("vp:village_structures/extra/houses/big"));
    }

    @Test
    void copiedPoolsAndTemplatesPointAtTheNewTypesFolder() throws Exception {
        JsonObject structure = json("data/vp/worldgen/structure/village_test.json");
        assertEquals("vp:village/test/town_centers", structure.get("start_pool").getAsString());
        assertEquals("#vp:has_structure/village_test", structure.get("biomes").getAsString());
        JsonObject streets = json("data/vp/worldgen/template_pool/village/test/streets.json");
        assertEquals("vp:village/test/terminators", streets.get("fallback").getAsString());
        assertEquals("vp:village/test/streets/corner_01", streets.getAsJsonArray("elements").get(0)
                .getAsJsonObject().getAsJsonObject("element").get("location").getAsString());
        // A fallback outside the copied folder is kept.
        assertEquals("minecraft:empty", json("data/vp/worldgen/template_pool/village/test/town_centers.json").get("fallback").getAsString());
        assertEquals(Set.of("vp:village/test/houses", "vp:village/test/streets"),
                jigsawPools("data/vp/structure/village/test/streets/corner_01.nbt"));
        // The house added to the new type: its jigsaw into the folder moved too, and it joins the copied houses pool.
        assertEquals(Set.of("minecraft:empty", "vp:village/test/villagers"), jigsawPools("data/vp/structure/village_structures/own/houses/hut.nbt"));
        Map<String, Integer> houses = pool("vp:village/test/houses");
        assertEquals(5, houses.get("vp:village_structures/own/houses/hut"));
        assertTrue(houses.containsKey("vp:village/test/houses/plains_library_1"));
    }

    @Test
    void houseWeightsAreClampedAndRoundedAndMissingFilesSkipped() {
        Map<String, Integer> houses = pool("minecraft:village/plains/houses");
        String prefix = "vp:village_structures/extra/houses/";
        assertEquals(150, houses.get(prefix + "big"));
        assertEquals(1, houses.get(prefix + "small"));
        assertEquals(3, houses.get(prefix + "odd"));
        assertFalse(houses.containsKey(prefix + "ghost"));
        assertEquals(6, houses.size()); // the three vanilla houses stay
    }
}
