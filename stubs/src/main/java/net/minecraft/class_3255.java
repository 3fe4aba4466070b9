/*
 * Stand-in for Minecraft's file pack resources: a pack read from a zip file. Written for this
 * project's build; not the game's code.
 */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves pack files from a zip that is opened lazily on first use and shared by every stream
 * supplier until close; a later call opens it again. A zip that cannot be opened throws
 * UncheckedIOException in this stub, whereas Minecraft logs the failure and serves no files from
 * that pack.
 */
public class class_3255 implements class_3262 {
    private final class_9224 location;
    private final Path file;
    private ZipFile zip;

    public class_3255(class_9224 location, Path file) {
        this.location = location;
        this.file = file;
    }

    private synchronized ZipFile zip() {
        if (zip == null) {
            try {
                zip = new ZipFile(file.toFile());
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to open pack " + file, e);
            }
        }
        return zip;
    }

    private class_7367<InputStream> entry(String name) {
        ZipFile zipFile = zip();
        ZipEntry entry = zipFile.getEntry(name);
        return entry == null || entry.isDirectory() ? null : () -> zipFile.getInputStream(entry);
    }

    @Override
    public class_7367<InputStream> getRootResource(String... path) {
        return entry(String.join("/", path));
    }

    @Override
    public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
        return entry(type.getDirectory() + "/" + id.method_12836() + "/" + id.method_12832());
    }

    @Override
    public void listResources(class_3264 type, String namespace, String path, BiConsumer<class_2960, class_7367<InputStream>> output) {
        String namespacePrefix = type.getDirectory() + "/" + namespace + "/";
        String prefix = namespacePrefix + (path.isEmpty() || path.endsWith("/") ? path : path + "/");
        ZipFile zipFile = zip();
        Collections.list(zipFile.entries()).stream()
                .filter(entry -> !entry.isDirectory() && entry.getName().startsWith(prefix))
                .sorted((a, b) -> a.getName().compareTo(b.getName()))
                .forEach(entry -> {
                    class_2960 id = class_2960.method_12829(namespace + ":" + entry.getName().substring(namespacePrefix.length()));
                    if (id != null) {
                        output.accept(id, () -> zipFile.getInputStream(entry));
                    }
                });
    }

    @Override
    public Set<String> getNamespaces(class_3264 type) {
        String prefix = type.getDirectory() + "/";
        Set<String> namespaces = new TreeSet<>();
        Collections.list(zip().entries()).forEach(entry -> {
            String name = entry.getName();
            int slash = name.indexOf('/', prefix.length());
            if (name.startsWith(prefix) && slash > prefix.length()) {
                namespaces.add(name.substring(prefix.length(), slash));
            }
        });
        return namespaces;
    }

    @Override
    public class_9224 location() {
        return location;
    }

    @Override
    public synchronized void close() {
        if (zip != null) {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
            zip = null;
        }
    }

    /** Opens a zip file as pack resources. */
    public static class class_8615 implements class_3288.class_7679 {
        private final Path content;

        public class_8615(Path content) {
            this.content = content;
        }

        @Override
        public class_3262 openPrimary(class_9224 location) {
            return new class_3255(location, content);
        }
    }
}
