/*
 * Fabric entrypoint of the mod: hands the Fabric registry helper to CommonPlatformHelper, runs the
 * early pack stage through VillagerAPI.init, and registers for server start so that the pack
 * mappings and village patches are applied to the starting server's registries.
 */
package com.ixrolio.villagerapi.fabric;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class VillagerAPIFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        CommonPlatformHelper.setPlatform(new FabricPlatformRegistryHelper());
        VillagerAPI.init();
        ServerLifecycleEvents.SERVER_STARTING.register(VillagerAPI::registerBiomeMappingsFromPacks);
    }
}
