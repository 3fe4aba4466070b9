/*
 * Gives other code one static entry point to the mod: a shared mod id and logger, plus thin
 * forwards to PackInitializationOrchestrator, which holds the pack loader and the loaded pack
 * data. init drives the early initialisation stage and registerBiomeMappingsFromPacks drives the
 * server-starting stage. The two getters hand back whatever the orchestrator holds at the moment
 * they are called.
 */
package com.ixrolio.villagerapi;

import com.ixrolio.villagerapi.villagerpack.PackInitializationOrchestrator;
import com.ixrolio.villagerapi.villagerpack.VillagerPackLoader;
import com.google.gson.JsonObject;

import java.util.Map;

import net.minecraft.class_2960;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared constants and helper methods for the Villager API mod.
 */
public class VillagerAPI {
    public static final String MOD_ID = "villagerapi";
    /**
     * Logger named by MOD_ID, so all mod output shares one logger name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** Runs the early stage of villager pack initialisation. */
    public static void init() {
        PackInitializationOrchestrator.initializeEarly();
    }

    /** Registers the biome mappings defined by villager packs for the starting server. */
    public static void registerBiomeMappingsFromPacks(MinecraftServer mcServer) {
        PackInitializationOrchestrator.onServerStarting(mcServer);
    }

    /** Pack data loaded by the pack initialisation orchestrator. */
    public static Map<VillagerPackLoader.DataType, Map<String, JsonObject>> getPackData() {
        // The map is keyed first by data type and then by a string name. It is returned as the
        // orchestrator gives it, with no copy made here.
        return PackInitializationOrchestrator.getPackData();
    }

    /** The current VillagerPackLoader. */
    public static VillagerPackLoader getPackLoader() {
        return PackInitializationOrchestrator.getPackLoader();
    }

    /**
     * @deprecated use
     * {@link class_2960#method_60655(String, String)}
     *             or {@link class_2960#method_60654(String)} instead.
     */
    @Deprecated
    public static class_2960 getRL(String modid, String location) {
        // A pure forward, so it accepts and rejects exactly the inputs fromNamespaceAndPath does.
        return class_2960.method_60655(modid, location);
    }
}
