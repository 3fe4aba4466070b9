/*
 * Stand-in for Fabric Loader's client entrypoint interface, written for this project's build; not
 * Fabric's code. A client host calls onInitializeClient on each mod's "client" entrypoint.
 */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
