/*
 * A villagerpacks_order.json that is not a JSON object: discovery falls back to alphabetical order
 * with manual ordering off, and the file is left as it was. No game is started.
 */
package com.ixrolio.villagerapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ixrolio.villagerapi.villagerpack.VillagerPackLoader;
import com.ixrolio.villagerapi.villagerpack.VillagerPackOrderConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackOrderUnreadableTest {
    @TempDir
    static Path dir;

    @Test
    void notAnObjectTurnsManualOrderingOffAndKeepsTheFile() throws Exception {
        System.setProperty("fabric.gameDir", dir.toString());
        TestGame game = new TestGame(dir);
        game.pack("a", null);
        game.pack("b", null);
        // The object wrapped in a list by mistake.
        String text = "[{'packOrder':['b','a'],'manualOrderingEnabled':true}]";
        TestGame.write(dir.resolve("villagerpacks"), VillagerPackOrderConfig.FILE_NAME, text);

        List<VillagerPackLoader.VillagerPack> found = new VillagerPackLoader(dir).getDiscoveredPacks();
        found.forEach(VillagerPackLoader.VillagerPack::close);
        assertEquals(List.of("a", "b"), found.stream().map(VillagerPackLoader.VillagerPack::getName).toList());
        assertFalse(VillagerPackOrderConfig.isManualOrderingEnabled());
        assertEquals(text.replace('\'', '"'),
                Files.readString(dir.resolve("villagerpacks").resolve(VillagerPackOrderConfig.FILE_NAME)));
    }
}
