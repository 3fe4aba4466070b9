/*
 * Stand-in for Minecraft's path pack resources: a pack read from a folder (or any Path root, such
 * as the root of an open zip file system). Written for this project's build; not the game's code.
 */
package net.minecraft;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Serves pack files straight from a folder tree under a Path root. Every sub-folder of the pack
 * type counts as a namespace here, whereas Minecraft skips names that are not valid namespaces and
 * logs a warning.
 */
public class class_3259 implements class_3262 {
    private final class_9224 location;
    private final Path root;

    public class_3259(class_9224 location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public class_7367<InputStream> getRootResource(String... path) {
        Path file = root;
        for (String part : path) {
            file = file.resolve(part);
        }
        return Files.isRegularFile(file) ? class_7367.create(file) : null;
    }

    @Override
    public class_7367<InputStream> method_14405(class_3264 type, class_2960 id) {
        Path file = root.resolve(type.getDirectory()).resolve(id.method_12836()).resolve(id.method_12832());
        return Files.isRegularFile(file) ? class_7367.create(file) : null;
    }

    @Override
    public void listResources(class_3264 type, String namespace, String path, BiConsumer<class_2960, class_7367<InputStream>> output) {
        Path namespaceDir = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = namespaceDir.resolve(path);
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                String relative = namespaceDir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                class_2960 id = class_2960.method_12829(namespace + ":" + relative);
                if (id != null) {
                    output.accept(id, class_7367.create(file));
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(class_3264 type) {
        Set<String> namespaces = new TreeSet<>();
        try (Stream<Path> dirs = Files.list(root.resolve(type.getDirectory()))) {
            dirs.filter(Files::isDirectory).forEach(dir -> namespaces.add(dir.getFileName().toString().replace("/", "")));
        } catch (IOException ignored) {
            // no folder of this type: no namespaces
        }
        return namespaces;
    }

    @Override
    public class_9224 location() {
        return location;
    }

    @Override
    public void close() {
    }

    /** Opens a folder as pack resources. */
    public static class class_8619 implements class_3288.class_7679 {
        private final Path content;

        public class_8619(Path content) {
            this.content = content;
        }

        @Override
        public class_3262 openPrimary(class_9224 location) {
            return new class_3259(location, content);
        }
    }
}
