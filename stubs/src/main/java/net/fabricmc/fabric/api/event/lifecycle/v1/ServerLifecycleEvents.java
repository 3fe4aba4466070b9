/*
 * Stand-in for Fabric API's server lifecycle events, written for this project's build; not
 * Fabric's code. The stand-in server fires SERVER_STARTING once its registries are loaded.
 */
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<ServerStarting> SERVER_STARTING = new Event<>(listeners -> server -> {
        for (ServerStarting listener : listeners) {
            listener.onServerStarting(server);
        }
    });

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ServerStarting {
        void onServerStarting(MinecraftServer server);
    }
}
