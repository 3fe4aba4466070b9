/*
 * Test helper: a game directory holding villager packs that a test writes, and the stand-in server
 * started on it with the mod, as the README's start command starts it. Each test class runs in its
 * own JVM (the game's state is static), so a class starts one game.
 */
package com.ixrolio.villagerapi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_1266;
import net.minecraft.class_1646;
import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3730;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.server.Main;

public final class TestGame {
    public final Path dir;
    private Main main;
    private class_3218 level;

    public TestGame(Path dir) {
        this.dir = dir;
    }

    /** A folder pack in villagerpacks with a pack.mcmeta and, when namespace is set, a config naming it. */
    public Path pack(String name, String namespace) throws IOException {
        Path root = dir.resolve("villagerpacks").resolve(name);
        write(root, "pack.mcmeta", "{\"pack\":{\"pack_format\":61,\"description\":\"" + name + "\"}}");
        if (namespace != null) {
            write(root, "villagerapi_config.json", "{\"namespace\":\"" + namespace + "\"}");
        }
        return root;
    }

    public static void write(Path root, String relative, String text) throws IOException {
        Path file = root.resolve(relative);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text.replace('\'', '"'), StandardCharsets.UTF_8);
    }

    /** Zips a folder into <folder>.zip beside it and removes the folder. */
    public static Path zip(Path folder) throws IOException {
        Path zip = folder.resolveSibling(folder.getFileName() + ".zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out);
             var files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().toList()) {
                zipOut.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                zipOut.write(Files.readAllBytes(file));
                zipOut.closeEntry();
            }
        }
        try (var files = Files.walk(folder)) {
            for (Path path : files.sorted((a, b) -> b.compareTo(a)).toList()) {
                Files.delete(path);
            }
        }
        return zip;
    }

    public Main start() throws IOException {
        main = Main.start(dir);
        level = new class_3218(main.server().method_30611(), biome("plains"), 1L);
        return main;
    }

    public class_3218 level() {
        return level;
    }

    public class_6880<class_1959> biome(String name) {
        return main.server().method_30611().method_30530(class_7924.field_41236)
                .method_46747(class_5321.method_29179(class_7924.field_41236, class_2960.method_60654(name)));
    }

    /** A villager spawned in the biome, given the profession, levelled up to the level. */
    public class_1646 villager(String profession, int tradeLevel, String biome, class_3730 reason) {
        level.setDefaultBiome(biome(biome));
        class_1646 villager = new class_1646(level);
        villager.finalizeSpawn(level, new class_1266(1.0F), reason, null);
        villager.method_7195(villager.method_7231().withProfession(
                class_7923.field_41195.method_10223(class_2960.method_60654(profession)).orElseThrow()));
        villager.method_8264();
        while (villager.method_7231().comp_3522() < tradeLevel) {
            villager.increaseMerchantCareer();
        }
        return villager;
    }
}
