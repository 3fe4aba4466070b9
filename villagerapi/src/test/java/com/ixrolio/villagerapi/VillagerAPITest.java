/*
 * The Fabric entrypoint starts the mod (VillagerAPI.init, then the server-start
 * stage), the client entrypoint loads, and the public calls answer from the started game.
 */
package com.ixrolio.villagerapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixrolio.villagerapi.fabric.client.VillagerAPIFabricClient;
import com.ixrolio.villagerapi.villagerpack.VillagerPackLoader;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_3854;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerAPITest {
    @TempDir
    static Path dir;
    static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        game = new TestGame(dir);
        // Both packs use one namespace and one file name: alpha, read first, keeps the name.
        TestGame.write(game.pack("alpha", "shared"), "villagers/biome_mappings/mapping.json",
                "{'biomes':[{'biome':'minecraft:plains','villager_type':'minecraft:desert','replace':true}]}");
        TestGame.write(game.pack("beta", "shared"), "villagers/biome_mappings/mapping.json",
                "{'biomes':[{'biome':'minecraft:taiga','villager_type':'minecraft:snow'}]}");
        game.start();
    }

    @Test
    void startRunsInitAndServerStartAndLoadsTheClientEntrypoint() {
        // init read the packs' data early; the mapping reaches byBiome only through the server-start stage.
        assertEquals(1, VillagerAPI.getPackData().get(VillagerPackLoader.DataType.BIOME_MAPPINGS).size());
        assertEquals(class_3854.DESERT, class_3854.byBiome(game.biome("plains")));
        List<ClientModInitializer> clients = FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class);
        assertEquals(1, clients.size());
        assertInstanceOf(VillagerAPIFabricClient.class, clients.get(0)).onInitializeClient();
    }

    @Test
    void publicCalls() {
        JsonObject mapping = VillagerAPI.getPackData().get(VillagerPackLoader.DataType.BIOME_MAPPINGS).get("shared:mapping");
        assertEquals("minecraft:plains", mapping.getAsJsonArray("biomes").get(0).getAsJsonObject().get("biome").getAsString());
        assertEquals(0, VillagerAPI.getPackData().get(VillagerPackLoader.DataType.TRADES).size());

        List<VillagerPackLoader.VillagerPack> packs = VillagerAPI.getPackLoader().getDiscoveredPacks();
        packs.forEach(VillagerPackLoader.VillagerPack::close);
        assertEquals(List.of("alpha", "beta"), packs.stream().map(VillagerPackLoader.VillagerPack::getName).toList());

        assertEquals(class_2960.method_60655("shared", "maps/x"), VillagerAPI.getRL("shared", "maps/x"));

        // The PlatformMethods of this build (1.21.11) names the loader its jar was made for.
        assertEquals("neoforge", architectury_inject_villagerapi_common_a3265851ae4b454695a68830ce46821b_aac96d08ef5f43616762f399f7ea7aed90faee02471ab04a83cd6a2e0b6f76faVillagerAPI12111common126112devjar.PlatformMethods.getCurrentTarget());
    }
}
