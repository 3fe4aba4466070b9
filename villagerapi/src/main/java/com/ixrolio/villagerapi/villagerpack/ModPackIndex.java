/*
 * Scans the mod roots reported by the platform helper, recording which carry a villagerapi config
 * file and which namespaces each one's data directory holds. Jar and zip roots are read through a
 * zip file system, and directory roots are read directly. The static fields are filled only once a
 * non-empty mod list arrives, so queries before that return empty results and the next query tries
 * again. A separate map, independent of that build, remembers mods already inspected and found to
 * hold no pack, keyed by a file stamp. All public methods are synchronized on the class, which
 * guards this shared static state.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Indexes every mod root once for villagerpack content and data namespaces.
 *
 * <p>The index is built lazily on the first query; all access is synchronized.
 */
public final class ModPackIndex {

    private static final String CONFIG_FILE = "villagerapi_config.json";

    /** modid → owning mod root, for every mod shipping villagerpack content. */
    private static Map<String, Path> packRoots;
    /** Mod roots with a non-empty {@code data/} directory, {@code minecraft} last. */
    private static List<DataRoot> dataRoots;

    /**
     * Paths recorded as holding no villagerpack content. Each entry is stamped with the
     * file's size and mtime, so an edited file is no longer treated as known.
     */
    private static final Map<Path, FileStamp> NOT_PACKS = new HashMap<>();

    private ModPackIndex() {
    }

    /** modid → content root for every mod carrying a {@code villagerapi_config.json}. */
    public static synchronized Map<String, Path> packRoots() {
        ensureBuilt();
        // packRoots stays null only when the platform reported no mods yet, so this returns an
        // empty map and the next call rescans.
        return packRoots != null ? packRoots : Map.of();
    }

    /**
     * The mod roots whose {@code data/} directory holds the given namespace, with
     * {@code minecraft} last. Empty until built.
     */
    public static synchronized List<Path> dataRoots(String namespace) {
        ensureBuilt();
        if (dataRoots == null) {
            return List.of();
        }
        // Filtering keeps the stored order, so the minecraft root, if it holds the namespace,
        // stays last in the returned list.
        List<Path> roots = new ArrayList<>();
        for (DataRoot root : dataRoots) {
            if (root.namespaces().contains(namespace)) {
                roots.add(root.root());
            }
        }
        return roots;
    }

    /**
     * Whether the mod at this path was already inspected and found to carry no pack.
     * True only while the path's file stamp is unchanged.
     */
    public static synchronized boolean isKnownNonPack(Path path) {
        FileStamp known = NOT_PACKS.get(path);
        // A fresh stamp is read on every query; a changed size or mtime, or a now unreadable path
        // giving a null stamp, makes equals fail.
        return known != null && known.equals(FileStamp.of(path));
    }

    /** Records that the mod at this path was inspected and found empty, stamping it against edits. */
    public static synchronized void rememberNonPack(Path path) {
        FileStamp stamp = FileStamp.of(path);
        // Directories and unreadable paths yield no stamp, so they are never stored and
        // isKnownNonPack always reports false for them.
        if (stamp != null) {
            NOT_PACKS.put(path, stamp);
        }
    }

    private static void ensureBuilt() {
        // packRoots is assigned only after the whole scan, so a non-null value means the build
        // finished.
        if (packRoots != null) {
            return;
        }
        // The TreeMap sorts by mod id, which fixes the scan order and therefore the order of
        // packRoots and of the non-minecraft data roots.
        Map<String, Path> all = new TreeMap<>(CommonPlatformHelper.getAllModRootPaths());
        if (all.isEmpty()) {
            // Nothing reported yet: leave the index unbuilt so the next call retries.
            return;
        }

        long started = System.nanoTime();
        Map<String, Path> packs = new LinkedHashMap<>();
        List<DataRoot> data = new ArrayList<>();
        DataRoot minecraft = null;
        for (Map.Entry<String, Path> entry : all.entrySet()) {
            Path platformRoot = entry.getValue();
            // owned stays null when the zip file system was already mounted, so the finally block
            // closes only mounts created in this iteration.
            FileSystem owned = null;
            try {
                Path root = platformRoot;
                // getFileName is null for a file-system root; the empty name then fails the
                // extension check and the path is read as a directory.
                String fileName = platformRoot.getFileName() != null
                        ? platformRoot.getFileName().toString() : "";
                if (Files.isRegularFile(platformRoot)
                        && (fileName.endsWith(".jar") || fileName.endsWith(".zip"))) {
                    // Jar and zip mods are mounted as a zip file system; one opened
                    // here is closed again below.
                    URI uri = URI.create("jar:" + platformRoot.toUri());
                    FileSystem fs;
                    try {
                        // Reusing an existing mount avoids a second newFileSystem call on the same
                        // URI, which would fail.
                        fs = FileSystems.getFileSystem(uri);
                    } catch (FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(uri, Collections.emptyMap());
                        owned = fs;
                    }
                    root = fs.getPath("/");
                }

                // Only the file's presence is checked, not its contents. The stored value is the
                // platform path, which stays valid after the mount is closed.
                if (Files.exists(root.resolve(CONFIG_FILE))) {
                    packs.put(entry.getKey(), platformRoot);
                }
                Set<String> namespaces = dataNamespaces(root);
                if (!namespaces.isEmpty()) {
                    DataRoot dataRoot = new DataRoot(platformRoot, namespaces);
                    if ("minecraft".equals(entry.getKey())) {
                        // The minecraft root is added after all other mods.
                        minecraft = dataRoot;
                    } else {
                        data.add(dataRoot);
                    }
                }
            } catch (Exception e) {
                // A failure skips the remaining checks for this mod only; a pack entry already
                // added for it is kept.
                VillagerAPI.LOGGER.debug("Could not look inside mod {} for villagerpack content: {}",
                        entry.getKey(), e.getMessage());
            } finally {
                if (owned != null) {
                    try {
                        owned.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (minecraft != null) {
            // Appending minecraft after the loop puts it last, whatever position its id sorts to.
            data.add(minecraft);
        }

        // The map is wrapped read-only and List.copyOf makes an immutable copy, so callers cannot
        // alter the index.
        packRoots = Collections.unmodifiableMap(packs);
        dataRoots = List.copyOf(data);
        VillagerAPI.LOGGER.info("Indexed {} mod(s) in {} ms: {} villagerpack mod(s) {}",
                all.size(), (System.nanoTime() - started) / 1_000_000L, packs.size(), packs.keySet());
    }

    private static Set<String> dataNamespaces(Path root) {
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) {
            return Set.of();
        }
        Set<String> namespaces = new HashSet<>();
        // The listing is shallow: each direct child of data, whether a file or a directory, counts
        // as one namespace.
        try (Stream<Path> children = Files.list(data)) {
            children.forEach(child -> {
                Path name = child.getFileName();
                if (name != null) {
                    // Every '/' is removed from the name, so an entry named "foo/" is recorded as
                    // "foo".
                    namespaces.add(name.toString().replace("/", ""));
                }
            });
        } catch (IOException e) {
            // On a listing failure, the names gathered so far are returned, possibly none, and the
            // mod's scan continues.
            VillagerAPI.LOGGER.debug("Could not list the data namespaces in {}: {}", root, e.getMessage());
        }
        return namespaces;
    }

    /**
     * root holds the platform path, not the mounted "/" path, so it stays usable after a zip mount
     * is closed.
     */
    private record DataRoot(Path root, Set<String> namespaces) {
    }

    /**
     * A file identity stamp: size plus last-modified time. Anything that is not a
     * regular file, or cannot be read, has no stamp.
     */
    private record FileStamp(long size, long modified) {
        static FileStamp of(Path path) {
            try {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
                if (!attributes.isRegularFile()) {
                    return null;
                }
                // The mtime is truncated to milliseconds, so an edit in the same millisecond that
                // keeps the size yields an equal stamp.
                return new FileStamp(attributes.size(), attributes.lastModifiedTime().toMillis());
            } catch (IOException e) {
                return null;
            }
        }
    }
}
