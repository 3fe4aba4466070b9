/*
 * Turns one villagerpack (a folder or a .zip file) into a class_3288 of the given pack type, with
 * the id 'villagerpack:<name>' and the display name as its title. The pack is built the same way
 * as the generated village packs in VillagerPackRepositorySource: a built-in, required pack placed
 * on top. A folder is read through class_3259 and a file through the zip form class_3255. The
 * result is null when the pack has no valid pack.mcmeta, and the caller then logs a warning.
 */
package com.ixrolio.villagerapi.villagerpack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.class_2561;
import net.minecraft.class_3255;
import net.minecraft.class_3259;
import net.minecraft.class_3264;
import net.minecraft.class_3288;
import net.minecraft.class_5352;
import net.minecraft.class_9224;
import net.minecraft.class_9225;

public final class VillagerPackHelper {

    private VillagerPackHelper() {
    }

    public static class_3288 createPack(Path path, String name, String displayName, class_3264 packType) {
        class_9224 location = new class_9224(
            "villagerpack:" + name,
            class_2561.method_43470(displayName),
            class_5352.field_25347,
            Optional.empty()
        );
        // A zip file system root counts as a directory, so only a plain archive file takes the
        // zip form.
        class_3288.class_7679 resources = Files.isDirectory(path)
            ? new class_3259.class_8619(path)
            : new class_3255.class_8615(path);
        return class_3288.method_45275(
            location,
            resources,
            packType,
            new class_9225(true, class_3288.class_3289.field_14281, false)
        );
    }
}
