/*
 * Packs found in <game>/villagerpacks (folders and zips) and in mods carrying
 * villagerapi_config.json, in the order of villagerpacks_order.json with manual ordering; and the
 * rules of ModPackIndex that discovery rests on.
 */
package com.ixrolio.villagerapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.villagerapi.villagerpack.ModPackIndex;
import com.ixrolio.villagerapi.villagerpack.VillagerPackLoader;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackDiscoveryTest {
    @TempDir
    static Path dir;
    static Path packs, orderFile, notAPack, packMod, dataMod;

    @BeforeAll
    static void start() throws Exception {
        TestGame game = new TestGame(dir);
        packs = dir.resolve("villagerpacks");
        TestGame.zip(game.pack("a_zip", null));
        game.pack("b_folder", null);
        game.pack("c_folder", null);
        TestGame.write(packs.resolve("notapack"), "readme.txt", "no pack here");
        notAPack = TestGame.zip(packs.resolve("notapack"));
        orderFile = packs.resolve("villagerpacks_order.json");
        TestGame.write(packs, orderFile.getFileName().toString(),
                "{'manualOrderingEnabled':true,'packOrder':['c_folder','gone','packmod']}");
        packMod = mod("packmod", "villagers/trades/farmer.json", "{}", true);
        // Sorts after minecraft by id, yet its data root comes before minecraft's.
        dataMod = mod("zdata", "data/minecraft/tags/item/x.json", "{'values':[]}", false);
        game.start();
    }

    /** A jar in <game>/mods with a fabric.mod.json, one file, and the pack config when asked. */
    static Path mod(String id, String file, String text, boolean config) throws Exception {
        Path folder = dir.resolve(id);
        TestGame.write(folder, "fabric.mod.json", "{'schemaVersion':1,'id':'" + id + "'}");
        TestGame.write(folder, file, text);
        if (config) {
            TestGame.write(folder, "villagerapi_config.json", "{}");
        }
        Files.createDirectories(dir.resolve("mods"));
        return Files.move(TestGame.zip(folder), dir.resolve("mods").resolve(id + ".jar"));
    }

    @Test
    void discoversFoldersZipsAndModsInManualOrder() throws Exception {
        List<VillagerPackLoader.VillagerPack> found = VillagerAPI.getPackLoader().getDiscoveredPacks();
        found.forEach(VillagerPackLoader.VillagerPack::close);
        // Listed packs first in list order (the missing one dropped), new ones after alphabetically.
        List<String> order = List.of("c_folder", "packmod", "a_zip", "b_folder");
        assertEquals(order, found.stream().map(VillagerPackLoader.VillagerPack::getName).toList());
        assertEquals(packs.resolve("a_zip.zip"), found.get(2).getPath());
        assertEquals(packMod, found.get(1).getPath());
        // The merged order is written back.
        var json = JsonParser.parseString(Files.readString(orderFile)).getAsJsonObject();
        assertTrue(json.get("manualOrderingEnabled").getAsBoolean());
        assertEquals(order, json.getAsJsonArray("packOrder").asList().stream().map(e -> e.getAsString()).toList());
    }

    @Test
    void modPackIndex() throws Exception {
        assertEquals(Map.of("packmod", packMod), ModPackIndex.packRoots());
        Path minecraft = FabricLoader.getInstance().getModContainer("minecraft").orElseThrow().root();
        assertEquals(List.of(dataMod, minecraft), ModPackIndex.dataRoots("minecraft"));

        // Discovery remembered the empty zip; an edit makes it unknown again.
        assertTrue(ModPackIndex.isKnownNonPack(notAPack));
        TestGame.write(packs.resolve("notapack"), "readme.txt", "still no pack here, but a longer text");
        TestGame.zip(packs.resolve("notapack"));
        assertFalse(ModPackIndex.isKnownNonPack(notAPack));
        // A folder has no file stamp, so it is never remembered.
        ModPackIndex.rememberNonPack(packs.resolve("b_folder"));
        assertFalse(ModPackIndex.isKnownNonPack(packs.resolve("b_folder")));
    }
}
