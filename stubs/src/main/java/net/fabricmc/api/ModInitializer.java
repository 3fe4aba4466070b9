/*
 * Stand-in for Fabric Loader's main entrypoint interface, written for this project's build; not
 * Fabric's code. The host calls onInitialize on each mod's "main" entrypoint.
 */
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
