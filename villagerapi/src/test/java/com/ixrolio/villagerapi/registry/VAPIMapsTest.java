/*
 * A pack's map files register map items in the game's item registry and in VAPIMaps as the
 * game starts, and VillagerPackTextureGenerator tints the map base and draws a decoration on it.
 */
package com.ixrolio.villagerapi.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.ixrolio.villagerapi.TestGame;
import com.ixrolio.villagerapi.villagerpack.VillagerPackTextureGenerator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.class_1806;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VAPIMapsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        TestGame game = new TestGame(dir);
        Path pack = game.pack("maps", "mp");
        TestGame.write(pack, "villagers/maps/treasure.json", "{'tag':'mtest:on_treasure_explorer_maps'}");
        TestGame.write(pack, "villagers/maps/desert.json", "{'tag':'desert_maps','namespace':'dz'}");
        game.start();
    }

    @Test
    void packMapFilesRegisterMapItems() {
        // The item name drops on_ and the _explorer_maps or _maps suffix of the tag.
        Map<String, String> items = Map.of("treasure_map", "mtest:treasure_map", "desert_map", "dz:desert_map");
        assertEquals(items.keySet(), VAPIMaps.getDynamicMaps().keySet());
        items.forEach((name, id) -> assertSame(assertInstanceOf(class_1806.class,
                class_7923.field_41178.method_63535(class_2960.method_60654(id))), VAPIMaps.getDynamicMap(name).get()));
    }

    static BufferedImage image(byte[] png) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(png));
    }

    @Test
    void mapTextureIsTintedWithTheDecorationOnTop() throws Exception {
        BufferedImage decoration = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
        decoration.setRGB(0, 0, 0xFF0000FF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(decoration, "png", png);
        BufferedImage texture = image(VillagerPackTextureGenerator.generateMapItemTexture(png.toByteArray(), "#FF0000"));

        BufferedImage base = ImageIO.read(VillagerPackTextureGenerator.class.getResource("/assets/villagerapi/textures/map/map_base.png"));
        assertEquals(0xFFFFFFFF, base.getRGB(0, 0)); // a white base, blended 20% towards red
        assertEquals(0xFFFFCCCC, texture.getRGB(0, 0));
        assertEquals(0xFF0000FF, texture.getRGB(5, 5)); // the decoration, drawn at (5, 5)
        assertEquals(0xFFFFCCCC, texture.getRGB(6, 6)); // its transparent pixel shows the base

        BufferedImage untinted = image(VillagerPackTextureGenerator.getTintedMapBasePng("#12"));
        for (int y = 0; y < base.getHeight(); y++) {
            for (int x = 0; x < base.getWidth(); x++) {
                assertEquals(base.getRGB(x, y), untinted.getRGB(x, y));
            }
        }
    }
}
