/*
 * Stand-in for Minecraft's pack resources: the files of one pack, by pack type and id. Written for
 * this project's build; not the game's code.
 */
package net.minecraft;

import java.io.InputStream;
import java.util.Set;
import java.util.function.BiConsumer;

public interface class_3262 extends AutoCloseable {
    /** A file at the root of the pack, such as pack.mcmeta, or null when there is none. */
    class_7367<InputStream> getRootResource(String... path);

    /** The file of a resource under assets/ or data/, or null when the pack has none. */
    class_7367<InputStream> method_14405(class_3264 type, class_2960 id);

    /** Gives every file under <type>/<namespace>/<path>/ with its id (namespace:path/...). */
    void listResources(class_3264 type, String namespace, String path, BiConsumer<class_2960, class_7367<InputStream>> output);

    Set<String> getNamespaces(class_3264 type);

    class_9224 location();

    default String packId() {
        return location().id();
    }

    @Override
    void close();
}
