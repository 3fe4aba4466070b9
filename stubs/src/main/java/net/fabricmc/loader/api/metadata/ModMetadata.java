/*
 * Stand-in for Fabric Loader's mod metadata, written for this project's build; not Fabric's code.
 * Only the mod id is offered.
 */
package net.fabricmc.loader.api.metadata;

public interface ModMetadata {
    String getId();
}
