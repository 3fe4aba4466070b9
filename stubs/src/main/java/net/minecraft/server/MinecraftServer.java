/*
 * Stand-in for Minecraft's server, written for this project's build; not the game's code. For now
 * it only holds the server's registries and its data resource manager.
 */
package net.minecraft.server;

import net.minecraft.class_3300;
import net.minecraft.class_5455;

public class MinecraftServer {
    private final class_5455.class_6890 registryAccess;
    private class_3300 resourceManager;

    public MinecraftServer(class_5455.class_6890 registryAccess, class_3300 resourceManager) {
        this.registryAccess = registryAccess;
        this.resourceManager = resourceManager;
    }

    public class_5455.class_6890 method_30611() {
        return registryAccess;
    }

    public class_3300 method_34864() {
        return resourceManager;
    }

    /** After a reload: the resource manager over the packs enabled now. */
    public void setResources(class_3300 resourceManager) {
        this.resourceManager = resourceManager;
    }
}
