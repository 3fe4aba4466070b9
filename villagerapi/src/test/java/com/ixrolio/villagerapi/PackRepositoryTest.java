/*
 * The villagerpacks holding data are offered to the server's data pack repository as
 * villagerpack:<name>, after the generated village packs and with the first in load order winning;
 * those holding assets to a resource pack repository; a pack without a valid pack.mcmeta to neither.
 */
package com.ixrolio.villagerapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_3283;
import net.minecraft.class_3288;
import net.minecraft.server.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackRepositoryTest {
    @TempDir
    static Path dir;
    static Main main;

    @BeforeAll
    static void start() throws Exception {
        TestGame game = new TestGame(dir);
        Path first = game.pack("first", null);
        TestGame.write(first, "data/shared/thing.json", "{}");
        TestGame.write(first, "villagers/village_types/coast.json",
                "{'name':'coast','copy_from':'village_plains','biomes':['minecraft:plains']}");
        Path second = game.pack("second", null);
        TestGame.write(second, "data/shared/thing.json", "{}");
        TestGame.write(second, "assets/shared/lang/en_us.json", "{}");
        TestGame.zip(second);
        Path broken = game.pack("broken", null);
        TestGame.write(broken, "pack.mcmeta", "{'pack':{'description':'no format'}}");
        TestGame.write(broken, "data/shared/thing.json", "{}");
        TestGame.write(broken, "assets/shared/lang/en_us.json", "{}");
        main = game.start();
    }

    @Test
    void offersDataAndResourcePacks() {
        assertEquals(List.of("vanilla", "villagerpack:first/generated", "villagerpack:second", "villagerpack:first"),
                main.packRepository().getSelectedPacks().stream().map(class_3288::getId).toList());
        assertEquals("villagerpack:first", main.server().method_34864()
                .method_14486(class_2960.method_60655("shared", "thing.json")).orElseThrow().method_14480());

        // A repository without the vanilla data source is a resource pack repository.
        class_3283 resources = new class_3283();
        resources.reload();
        assertEquals(List.of("villagerpack:second"), List.copyOf(resources.getAvailableIds()));
    }
}
