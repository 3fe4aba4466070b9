/*
 * Finds the raw JSON source of a village type from several places and returns the first match,
 * with a label saying where it came from. The constructor opens the vanilla pack and collects mod
 * roots, opening jar and zip files as file systems. read then searches villager packs, vanilla,
 * mod roots and the classpath in that fixed order, and readJson parses the result. Only file
 * systems the reader itself created are closed in close, so close should run after the last read.
 */
package com.ixrolio.villagerapi.villagerpack.village;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.ixrolio.villagerapi.villagerpack.VillagerPackLoader;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.class_2960;
import net.minecraft.class_3262;
import net.minecraft.class_3264;
import net.minecraft.class_3286;
import net.minecraft.class_7367;

/**
 * Reads the source file of a village type by resource location, so that a copied village type
 * ({@code "copy_from"}) can inherit from another village type no matter which pack defines it
 * or whether it is a mod (data-driven) or vanilla village type.
 *
 * <p>Reads from, in order:
 * <ol>
 *   <li>every installed VillagerPack</li>
 *   <li>the vanilla data pack (for {@code minecraft:} village types)</li>
 *   <li>every installed mod root (jar, zip, or development directory) - this covers village
 *       types other mods ship</li>
 *   <li>the classpath, as a last fallback</li>
 * </ol>
 */
final class VillageSourceReader implements AutoCloseable {

    /** Origin label used for village types defined by vanilla. */
    static final String VANILLA_ORIGIN = "vanilla";

    /**
     * Searched in list order, so when two packs define the same file, the earlier pack wins.
     */
    private final List<VillagerPackLoader.VillagerPack> packs;
    /**
     * Null when opening failed; this turns off the vanilla step in read, and close checks for it.
     */
    private final class_3262 vanilla;

    /**
     * Directories or archive roots, in the order read searches them.
     */
    private final List<Path> modRoots = new ArrayList<>();
    /**
     * Only file systems created here, never ones that were already open, so close never shuts a
     * file system something else opened.
     */
    private final List<FileSystem> ownedFileSystems = new ArrayList<>();

    VillageSourceReader(List<VillagerPackLoader.VillagerPack> packs) {
        this.packs = packs;
        this.vanilla = openVanilla();

        // Collect every mod root except the Minecraft root itself (handled separately as a
        // low priority fallback, since it holds all of vanilla's resources).
        Map<String, Path> roots = new TreeMap<>(CommonPlatformHelper.getAllModRootPaths());
        // The TreeMap sorts the other roots by key, so "alpha" is searched before "beta", and the
        // removed "minecraft" root is appended last.
        Path minecraftRoot = roots.remove("minecraft");
        for (Path root : roots.values()) {
            addRoot(root);
        }
        if (minecraftRoot != null) {
            addRoot(minecraftRoot);
        }
    }

    /**
     * A failure here is logged and leaves vanilla null instead of failing the whole reader.
     */
    private static class_3262 openVanilla() {
        try {
            return class_3286.method_45287();
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Could not open the vanilla data pack for copying villages, vanilla village types can't be used with copy_from", e);
            return null;
        }
    }

    private void addRoot(Path root) {
        try {
            if (Files.isDirectory(root)) {
                modRoots.add(root);
                return;
            }
            // A path with no file name ends with neither extension, so it is skipped.
            String fileName = root.getFileName() != null ? root.getFileName().toString() : "";
            if (Files.isRegularFile(root) && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
                // Wrapping the file URI in "jar:" selects the zip file system provider, which
                // serves both .jar and .zip.
                URI uri = URI.create("jar:" + root.toUri());
                FileSystem fs;
                try {
                    fs = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                    // Recorded only on the creation path, because close must not shut a file
                    // system that was already open.
                    ownedFileSystems.add(fs);
                }
                // Using the archive root lets read resolve the same relative path inside an
                // archive as inside a directory.
                modRoots.add(fs.getPath("/"));
            }
        } catch (Exception e) {
            // An unreadable root is only skipped, and the other roots still load.
            VillagerAPI.LOGGER.debug("Could not open mod root {} for village copying", root, e);
        }
    }

    /**
     * Reads the raw bytes of a village type source file.
     *
     * @return the file bytes and a human-readable origin label, or null if not found
     */
    Source read(class_2960 resource) {
        // If method_12836 returns "foo" and method_12832 returns "bar.json", this gives
        // "data/foo/bar.json".
        String relative = "data/" + resource.method_12836() + "/" + resource.method_12832();
        // 1. Installed villager packs
        for (VillagerPackLoader.VillagerPack pack : packs) {
            byte[] bytes = readFile(pack.getRootPath().resolve(relative));
            if (bytes != null) {
                return new Source(bytes, "villagerpack:" + pack.getName());
            }
        }
        // 2. Vanilla data pack
        if (vanilla != null && "minecraft".equals(resource.method_12836())) {
            try {
                // A null supplier, or an IOException while reading, falls through to the mod
                // roots.
                class_7367<InputStream> supplier = vanilla.method_14405(class_3264.field_14190, resource);
                if (supplier != null) {
                    try (InputStream in = supplier.get()) {
                        return new Source(in.readAllBytes(), VANILLA_ORIGIN);
                    }
                }
            } catch (IOException e) {
                VillagerAPI.LOGGER.warn("Failed to read {} from the vanilla data pack", resource, e);
            }
        }
        // 3. Mod roots
        for (Path root : modRoots) {
            byte[] bytes = readFile(root.resolve(relative));
            if (bytes != null) {
                return new Source(bytes, "mod");
            }
        }
        // 4. Classpath (last resort)
        ClassLoader[] loaders = {
                VillageSourceReader.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader()
        };
        // A null context class loader is skipped rather than queried.
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            // An IOException here is ignored and the next loader is tried.
            try (InputStream in = loader.getResourceAsStream(relative)) {
                if (in != null) {
                    return new Source(in.readAllBytes(), "classpath");
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /**
     * Reads and parses a village type source file.
     *
     * @return the JSON object, or null if not found / invalid
     */
    JsonObject readJson(class_2960 resource) {
        Source source = read(resource);
        if (source == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(new String(source.bytes(), StandardCharsets.UTF_8));
            // Valid JSON that is not an object, such as an array, returns null without any log
            // message.
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to parse {}", resource, e);
            return null;
        }
    }

    private static byte[] readFile(Path path) {
        try {
            // A missing file returns null without a log message, while a read error is logged and
            // also returns null, so read moves on to the next location either way.
            return Files.exists(path) ? Files.readAllBytes(path) : null;
        } catch (IOException e) {
            VillagerAPI.LOGGER.warn("Failed to read {}", path, e);
            return null;
        }
    }

    @Override
    public void close() {
        // Errors while closing are swallowed so that one failure never stops the remaining file
        // systems from closing.
        if (vanilla != null) {
            try {
                vanilla.close();
            } catch (Exception ignored) {
            }
        }
        for (FileSystem fs : ownedFileSystems) {
            try {
                fs.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * origin is "villagerpack:" plus the pack name, or "vanilla", "mod" or "classpath".
     */
    record Source(byte[] bytes, String origin) {
    }
}
