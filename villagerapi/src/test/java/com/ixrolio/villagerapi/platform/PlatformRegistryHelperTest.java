/*
 * The Fabric registry helper, as another mod calls it, puts a villager type, a profession,
 * a POI type, a workstation block and item and a map decoration type in the game's registries;
 * then its id checks (this package reaches the protected isValidBlock and isValidItem).
 */
package com.ixrolio.villagerapi.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixrolio.villagerapi.TestGame;
import com.ixrolio.villagerapi.fabric.FabricPlatformRegistryHelper;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_4158;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9428;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformRegistryHelperTest {
    @TempDir
    static Path dir;
    /**
     * Built once when the class loads, before start runs, and shared by both tests, which call it
     * the way another mod would.
     */
    static final FabricPlatformRegistryHelper helper = new FabricPlatformRegistryHelper();
    /**
     * One id for the workstation block and its item; the item's settings get a key in the item
     * registry built from this same id, matching the name it is registered under.
     */
    static final class_2960 BENCH = class_2960.method_60655("rtest", "bench");
    static class_2248 block;
    static class_1792 item;

    @BeforeAll
    static void start() throws Exception {
        // The game starts first so registration has the game's registries to write into; the block
        // and item are registered here, once, because both tests look them up by BENCH.
        new TestGame(dir).start();
        // get() hands back the instance the supplier built, kept so the tests can compare identity
        // rather than equality.
        block = helper.registerWorkstationBlock("rtest", "bench", class_2248::new).get();
        item = helper.registerWorkstationItem("rtest", "bench",
                () -> new class_1792(new class_1792.class_1793().method_63686(class_5321.method_29179(class_7924.field_41197, BENCH)))).get();
    }

    static class_2960 id(String path) {
        return class_2960.method_60655("rtest", path);
    }

    @Test
    void registersInTheGamesRegistries() {
        // assertSame: a lookup by id must return the very object registered in start, not an equal
        // copy.
        assertSame(block, class_7923.field_41175.method_63535(BENCH));
        assertSame(item, class_7923.field_41178.method_63535(BENCH));
        class_3854 type = helper.registerVillagerType("rtest", "moon", class_3854::new).get();
        assertSame(type, class_7923.field_41194.method_63535(id("moon")));
        class_3852 smith = helper.registerProfession("rtest", "smith", () -> new class_3852(class_2561.method_43470("smith"))).get();
        assertSame(smith, class_7923.field_41195.method_63535(id("smith")));
        // The POI type is built from the default state of the block registered in start, which is
        // why is(...) on that state holds.
        class_4158 poi = helper.registerPoiType("rtest", "smith", () -> Set.of(block.method_9564())).get();
        assertSame(poi, class_7923.field_41128.method_63535(id("smith")));
        assertTrue(poi.is(block.method_9564()));
        class_9428 tower = helper.registerMapDecorationType("rtest", "tower", () -> new class_9428(id("tower"), 0x123456, true)).get();
        assertSame(tower, class_7923.field_50078.method_63535(id("tower")));

        assertTrue(helper.isModLoaded("villagerapi"));
        assertFalse(helper.isModLoaded("no_such_mod"));
        // The helper's game directory is the temp dir in absolute, normalized form.
        assertEquals(dir.toAbsolutePath().normalize(), helper.getGameDirectory());
    }

    @Test
    void airAndUnknownIdsAreNotValidBlocksOrItems() {
        // air exists in the registries yet counts as invalid; an id never registered is invalid
        // too, while BENCH, registered in start, is valid for both block and item.
        class_2960 air = class_2960.method_60656("air");
        assertFalse(helper.isValidBlock(air));
        assertFalse(helper.isValidItem(air));
        assertTrue(helper.isValidBlock(BENCH));
        assertTrue(helper.isValidItem(BENCH));
        assertFalse(helper.isValidBlock(id("nothing")));
        assertFalse(helper.isValidItem(id("nothing")));
    }
}
