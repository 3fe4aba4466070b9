/*
 * Stand-in for Fabric Loader's mod container, written for this project's build; not Fabric's code.
 * A mod is its id and its root: the class path folder or the archive file that holds its
 * fabric.mod.json.
 */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.metadata.ModMetadata;

public record ModContainer(String id, Path root) {

    public ModMetadata getMetadata() {
        return () -> id;
    }

    public List<Path> getRootPaths() {
        return List.of(root);
    }
}
