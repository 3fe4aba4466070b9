/*
 * Stand-in for Minecraft's resource: one file served by a resource manager, with the pack it
 * comes from. Written for this project's build; not the game's code.
 */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;

public class class_3298 {
    private final class_3262 source;
    private final class_7367<InputStream> streamSupplier;

    public class_3298(class_3262 source, class_7367<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public InputStream method_14482() throws IOException {
        return streamSupplier.get();
    }

    /** The id of the pack that serves this file. */
    public String method_14480() {
        return source.packId();
    }

    public class_3262 source() {
        return source;
    }
}
