/*
 * Runs the two stages of villagerpack initialisation. The early stage, at mod initialisation,
 * discovers the packs, reads every JSON file of each data folder (DataType) into the pack data map
 * and registers the map items that the packs' map files declare, since items can only be added
 * while the game is starting. The server-starting stage applies the packs' biome mappings and
 * patches the villages of the starting server. The loader and the data read early are kept for
 * VillagerAPI's getters.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.ixrolio.villagerapi.registry.VAPIMaps;
import com.ixrolio.villagerapi.villagerpack.village.VillageRuntime;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

public final class PackInitializationOrchestrator {

    private static volatile VillagerPackLoader packLoader;
    private static volatile Map<VillagerPackLoader.DataType, Map<String, JsonObject>> packData = Map.of();

    private PackInitializationOrchestrator() {
    }

    public static synchronized void initializeEarly() {
        VAPIMaps.init();
        VillagerPackLoader loader = new VillagerPackLoader(CommonPlatformHelper.getGameDirectory());
        packLoader = loader;
        Map<VillagerPackLoader.DataType, Map<String, JsonObject>> data = new EnumMap<>(VillagerPackLoader.DataType.class);
        List<VillagerPackLoader.VillagerPack> packs = loader.getDiscoveredPacks();
        try {
            for (VillagerPackLoader.DataType type : VillagerPackLoader.DataType.values()) {
                Map<String, JsonObject> files = new LinkedHashMap<>();
                for (VillagerPackLoader.VillagerPack pack : packs) {
                    readFolder(pack, type, files);
                }
                data.put(type, Collections.unmodifiableMap(files));
            }
        } finally {
            for (VillagerPackLoader.VillagerPack pack : packs) {
                pack.close();
            }
        }
        packData = Collections.unmodifiableMap(data);
        VillagerAPI.LOGGER.info("Loaded villagerpack data from {} pack(s): {}", packs.size(),
                data.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue().size()).toList());

        data.getOrDefault(VillagerPackLoader.DataType.MAPS, Map.of()).forEach(VAPIMaps::registerFromPack);
    }

    public static void onServerStarting(MinecraftServer server) {
        try {
            VillagerPackBiomeMapper.registerBiomeMappings(server);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to register villagerpack biome mappings", e);
        }
        try {
            VillageRuntime.onServerStarting(server);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to apply villagerpack villages to the starting server", e);
        }
    }

    /** Data type → "namespace:path" of each file (its path in the folder, without .json) → its JSON. */
    public static Map<VillagerPackLoader.DataType, Map<String, JsonObject>> getPackData() {
        return packData;
    }

    public static VillagerPackLoader getPackLoader() {
        return packLoader;
    }

    /**
     * Reads the JSON objects of one pack folder, recursively and in path order. Packs come in load
     * order, so a file name already read from an earlier pack keeps the earlier file.
     */
    private static void readFolder(VillagerPackLoader.VillagerPack pack, VillagerPackLoader.DataType type,
                                   Map<String, JsonObject> files) {
        Path folder = pack.getRootPath().resolve(type.getFolder());
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(folder)) {
            paths = walk.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).sorted().toList();
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to list {} of villagerpack '{}'", type.getFolder(), pack.getName(), e);
            return;
        }
        for (Path file : paths) {
            String relative = folder.relativize(file).toString().replace('\\', '/');
            String name = pack.getNamespace() + ":" + relative.substring(0, relative.length() - ".json".length());
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                if (!json.isJsonObject()) {
                    VillagerAPI.LOGGER.warn("Skipping {} in villagerpack '{}', it is not a JSON object", relative, pack.getName());
                } else if (files.putIfAbsent(name, json.getAsJsonObject()) != null) {
                    VillagerAPI.LOGGER.debug("{} from villagerpack '{}' is overridden by an earlier villagerpack", name, pack.getName());
                }
            } catch (Exception e) {
                VillagerAPI.LOGGER.error("Failed to parse {} in villagerpack '{}'", relative, pack.getName(), e);
            }
        }
    }
}
