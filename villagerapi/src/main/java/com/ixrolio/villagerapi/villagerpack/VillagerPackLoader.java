/*
 * Finds the villagerpacks of a game directory: every folder and .zip file in <game>/villagerpacks,
 * then every mod whose root carries villagerapi_config.json (ModPackIndex). A folder or archive is
 * a pack when its root holds a villagers folder or a pack.mcmeta; archives found to hold none are
 * remembered in ModPackIndex and skipped until they change. Each call of getDiscoveredPacks opens
 * the packs afresh (a zip or jar through its own zip file system) in the order that
 * VillagerPackOrderConfig gives, and the caller closes them. DataType names the pack data folders
 * under villagers/.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class VillagerPackLoader {

    private static final String PACKS_FOLDER = "villagerpacks";
    private static final String CONFIG_FILE = "villagerapi_config.json";

    private final Path gameDirectory;

    public VillagerPackLoader(Path gameDirectory) {
        this.gameDirectory = gameDirectory;
    }

    /** The packs in load order, newly opened; close each one when done. */
    public List<VillagerPack> getDiscoveredPacks() {
        // Keyed by pack name: the first pack of a name wins, folder and zip packs before mods.
        Map<String, VillagerPack> packs = new LinkedHashMap<>();
        Path folder = gameDirectory.resolve(PACKS_FOLDER);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> entries = Files.list(folder)) {
                for (Path entry : entries.sorted().toList()) {
                    String fileName = entry.getFileName().toString();
                    if (Files.isDirectory(entry)) {
                        add(packs, open(entry, fileName, fileName));
                    } else if (fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                        add(packs, open(entry, fileName.substring(0, fileName.length() - 4), fileName));
                    }
                }
            } catch (IOException e) {
                VillagerAPI.LOGGER.error("Failed to list the villagerpacks in {}", folder, e);
            }
        }
        for (Map.Entry<String, Path> mod : ModPackIndex.packRoots().entrySet()) {
            add(packs, open(mod.getValue(), mod.getKey(), mod.getKey()));
        }

        VillagerPackOrderConfig.sync(packs.keySet());
        List<VillagerPack> sorted = VillagerPackOrderConfig.sort(packs.values(), VillagerPack::getName);
        VillagerAPI.LOGGER.debug("Discovered {} villagerpack(s): {}", sorted.size(),
                sorted.stream().map(VillagerPack::getName).toList());
        return sorted;
    }

    private static void add(Map<String, VillagerPack> packs, VillagerPack pack) {
        if (pack == null) {
            return;
        }
        if (packs.putIfAbsent(pack.getName(), pack) != null) {
            VillagerAPI.LOGGER.warn("Villagerpack '{}' at {} is ignored, another villagerpack already has that name",
                    pack.getName(), pack.getPath());
            pack.close();
        }
    }

    /** Opens one folder or archive, or returns null when it holds no pack or cannot be read. */
    private static VillagerPack open(Path path, String name, String displayName) {
        boolean archive = Files.isRegularFile(path);
        if (archive && ModPackIndex.isKnownNonPack(path)) {
            return null;
        }
        FileSystem fileSystem = null;
        try {
            Path root = path;
            if (archive) {
                // A file system of its own, so closing this pack never closes one that someone
                // else opened on the same file.
                fileSystem = FileSystems.newFileSystem(path);
                root = fileSystem.getPath("/");
            }
            if (!Files.isDirectory(root.resolve("villagers")) && !Files.exists(root.resolve("pack.mcmeta"))) {
                VillagerAPI.LOGGER.debug("Skipping {}, it holds no villagerpack", path);
                if (archive) {
                    ModPackIndex.rememberNonPack(path);
                    fileSystem.close();
                }
                return null;
            }
            return new VillagerPack(path, name, displayName, root, fileSystem);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to open villagerpack {}", path, e);
            if (fileSystem != null) {
                try {
                    fileSystem.close();
                } catch (IOException ignored) {
                }
            }
            return null;
        }
    }

    /** The pack data folders, villagers/<folder> in each pack. */
    public enum DataType {
        TRADES("trades"),
        BIOME_TRADES("biome_trades"),
        WANDERING_TRADER("wandering_trader"),
        BIOME_MAPPINGS("biome_mappings"),
        VILLAGE_TYPES("village_types"),
        VILLAGE_STRUCTURES("village_structures"),
        MAPS("maps");

        private final String folder;

        DataType(String folder) {
            this.folder = folder;
        }

        /** The folder under the pack root, e.g. villagers/trades. */
        public String getFolder() {
            return "villagers/" + folder;
        }
    }

    public static final class VillagerPack implements AutoCloseable {
        private final Path path;
        private final String name;
        private final String displayName;
        private final Path rootPath;
        private final FileSystem fileSystem;
        private final boolean hasConfig;
        private final String namespace;

        private VillagerPack(Path path, String name, String displayName, Path rootPath, FileSystem fileSystem) {
            this.path = path;
            this.name = name;
            this.displayName = displayName;
            this.rootPath = rootPath;
            this.fileSystem = fileSystem;
            Path config = rootPath.resolve(CONFIG_FILE);
            this.hasConfig = Files.exists(config);
            this.namespace = hasConfig ? namespaceFromConfig(config, name) : toNamespace(name);
        }

        /** The pack folder or archive file. */
        public Path getPath() {
            return path;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        /** The root that pack files are read from: the folder, or the archive's root. */
        public Path getRootPath() {
            return rootPath;
        }

        public String getNamespace() {
            return namespace;
        }

        public boolean hasConfig() {
            return hasConfig;
        }

        /** Closes the archive's file system; nothing to do for a folder. */
        @Override
        public void close() {
            if (fileSystem != null && fileSystem.isOpen()) {
                try {
                    fileSystem.close();
                } catch (IOException e) {
                    VillagerAPI.LOGGER.debug("Could not close villagerpack {}: {}", path, e.getMessage());
                }
            }
        }

        private static String namespaceFromConfig(Path config, String name) {
            try (Reader reader = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                if (json.isJsonObject() && json.getAsJsonObject().has("namespace")) {
                    String namespace = json.getAsJsonObject().get("namespace").getAsString().trim();
                    if (namespace.matches("[a-z0-9_.-]+")) {
                        return namespace;
                    }
                    VillagerAPI.LOGGER.warn("Villagerpack '{}' has an invalid namespace '{}' in {}, using '{}'",
                            name, namespace, CONFIG_FILE, toNamespace(name));
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("Failed to read {} of villagerpack '{}'", CONFIG_FILE, name, e);
            }
            return toNamespace(name);
        }

        /** The pack name made into a valid namespace, e.g. "My Pack" gives "my_pack". */
        private static String toNamespace(String name) {
            String namespace = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
            return namespace.isEmpty() ? VillagerAPI.MOD_ID : namespace;
        }
    }
}
