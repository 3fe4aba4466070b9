/*
 * Fabric client entry point whose initialiser performs no client setup.
 */
package com.ixrolio.villagerapi.fabric.client;

import net.fabricmc.api.ClientModInitializer;

public final class VillagerAPIFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
    }
}
