/*
 * Maps a resource identifier to raw bytes plus an origin tag by probing a fixed chain of sources
 * and returning the first hit, and readJson parses that result as JSON. The vanilla pack is opened
 * once, in the constructor. Archive roots are opened only when first needed and cached per path,
 * failures included, so each root is tried at most once. Zip file systems created here are tracked
 * and closed by close(), while ones already registered are reused but left open, so the reader
 * should be closed after its last read.
 */
package com.ixrolio.villagerapi.villagerpack.village;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.villagerpack.ModPackIndex;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.ServerPacksSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Reads a source village's data files, trying villager packs first, then the vanilla pack,
 * then mod data roots and finally the classpath. Used to copy a source village's config
 * into a derived village.
 */
final class VillageSourceReader implements AutoCloseable {

    static final String VANILLA_ORIGIN = "vanilla";

    private final List<VillagerPackLoader.VillagerPack> packs;
    /**
     * Null when opening failed; read then skips the vanilla step and close skips it.
     */
    private final PackResources vanilla;
    /**
     * Empty Optionals are cached too, so a root that failed to open is neither retried nor logged
     * again.
     */
    private final Map<Path, Optional<Path>> openedRoots = new HashMap<>();
    /**
     * Holds only file systems this reader created, so close never shuts one opened elsewhere.
     */
    private final List<FileSystem> ownedFileSystems = new ArrayList<>();

    VillageSourceReader(List<VillagerPackLoader.VillagerPack> packs) {
        this.packs = packs;
        this.vanilla = openVanilla();
    }

    private static PackResources openVanilla() {
        try {
            // Any exception is caught, so a broken vanilla pack disables only that source rather
            // than failing construction.
            return ServerPacksSource.createVanillaPackSource().fullResources();
        } catch (Exception e) {
            VillagerAPI.LOGGER.error(
                    "Could not open the vanilla data pack for copying villages, vanilla village types can't be used with copy_from", e);
            return null;
        }
    }

    /** Opens a mod root lazily, caching the result per root. */
    private Path open(Path root) {
        // openRoot runs only on the first lookup of a root; a cached empty result becomes null for
        // the caller.
        return openedRoots.computeIfAbsent(root, this::openRoot).orElse(null);
    }

    private Optional<Path> openRoot(Path root) {
        try {
            if (Files.isDirectory(root)) return Optional.of(root);
            // getFileName is null for a bare root such as "/", so the extension checks then see an
            // empty name and fail.
            String fileName = root.getFileName() != null ? root.getFileName().toString() : "";
            if (Files.isRegularFile(root) && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
                URI uri = URI.create("jar:" + root.toUri());
                FileSystem fs;
                try {
                    // Reuses a file system already open for this archive, because newFileSystem
                    // would throw for it.
                    fs = FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                    ownedFileSystems.add(fs);
                }
                return Optional.of(fs.getPath("/"));
            }
        } catch (Exception e) {
            VillagerAPI.LOGGER.debug("Could not open mod root {} for village copying", root, e);
        }
        return Optional.empty();
    }

    /** Reads the data file backing a resource, or null if no data source provides it. */
    Source read(Identifier resource) {
        // For example, minecraft:village/x.json becomes data/minecraft/village/x.json, the
        // relative path used for every source below.
        String relative = "data/" + resource.getNamespace() + "/" + resource.getPath();

        // villager packs take precedence over vanilla
        for (VillagerPackLoader.VillagerPack pack : packs) {
            // Packs are checked in list order, so the first pack holding the file wins.
            byte[] bytes = readFile(pack.getRootPath().resolve(relative));
            if (bytes != null) return new Source(bytes, "villagerpack:" + pack.getName());
        }

        // then the vanilla pack itself
        if (vanilla != null && "minecraft".equals(resource.getNamespace())) {
            try {
                // A null supplier means vanilla lacks the resource, and the search falls through
                // to mod roots.
                IoSupplier<InputStream> supplier = vanilla.getResource(PackType.SERVER_DATA, resource);
                if (supplier != null) {
                    try (InputStream in = supplier.get()) {
                        return new Source(in.readAllBytes(), VANILLA_ORIGIN);
                    }
                }
            } catch (IOException e) {
                VillagerAPI.LOGGER.warn("Failed to read {} from the vanilla data pack", resource, e);
            }
        }

        // then mod data roots
        for (Path modRoot : ModPackIndex.dataRoots(resource.getNamespace())) {
            Path root = open(modRoot);
            // An unopenable root is skipped rather than ending the search.
            if (root == null) continue;
            byte[] bytes = readFile(root.resolve(relative));
            if (bytes != null) return new Source(bytes, "mod");
        }

        // last resort: plain classpath
        for (ClassLoader loader : new ClassLoader[]{VillageSourceReader.class.getClassLoader(), Thread.currentThread().getContextClassLoader()}) {
            if (loader == null) continue;
            try (InputStream in = loader.getResourceAsStream(relative)) {
                if (in != null) return new Source(in.readAllBytes(), "classpath");
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    /** Parses a resource as a JSON object, or null if it can't be found or isn't an object. */
    JsonObject readJson(Identifier resource) {
        Source source = read(resource);
        if (source == null) return null;
        try {
            // Malformed JSON is logged and yields null, and so does valid JSON whose top level
            // isn't an object, such as an array.
            JsonElement element = JsonParser.parseString(new String(source.bytes(), StandardCharsets.UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to parse {}", resource, e);
            return null;
        }
    }

    private static byte[] readFile(Path path) {
        try {
            // A missing file returns null silently, while an unreadable one is logged; both fall
            // through to the next source.
            return Files.exists(path) ? Files.readAllBytes(path) : null;
        } catch (IOException e) {
            VillagerAPI.LOGGER.warn("Failed to read {}", path, e);
            return null;
        }
    }

    @Override
    public void close() {
        // Close failures are swallowed so one failure doesn't stop the rest from closing.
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
     * origin is "vanilla", "mod", "classpath", or "villagerpack:" followed by the pack name.
     */
    record Source(byte[] bytes, String origin) {}
}
