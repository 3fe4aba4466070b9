/*
 * Stand-in for Fabric Loader's loader handle, written for this project's build; not Fabric's code.
 * The game directory is the "fabric.gameDir" system property, else the current directory. The mods
 * are the owners of every fabric.mod.json on the class path, "minecraft" (this stand-in's own
 * class path root) and the jars in <game>/mods that hold a fabric.mod.json, read once on first use.
 * Entrypoints are instances of the classes that the class path's fabric.mod.json files name.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();
    private static final String MOD_JSON = "fabric.mod.json";

    private Map<String, ModContainer> mods;

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    public Collection<ModContainer> getAllMods() {
        return mods().values();
    }

    /**
     * Makes one instance of each class named under "entrypoints" / key in every fabric.mod.json on
     * the class path (a name, or an object with a "value"), in class path order.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        try {
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources(MOD_JSON);
            while (urls.hasMoreElements()) {
                JsonObject json;
                try (Reader reader = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    json = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject all = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
                JsonArray names = all.has(key) ? all.getAsJsonArray(key) : new JsonArray();
                for (JsonElement name : names) {
                    String className = name.isJsonObject() ? name.getAsJsonObject().get("value").getAsString() : name.getAsString();
                    Class<?> entrypoint = Class.forName(className, true, FabricLoader.class.getClassLoader());
                    entrypoints.add(type.cast(entrypoint.getDeclaredConstructor().newInstance()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the '" + key + "' entrypoints", e);
        }
        return entrypoints;
    }

    private synchronized Map<String, ModContainer> mods() {
        if (mods != null) {
            return mods;
        }
        Map<String, ModContainer> found = new LinkedHashMap<>();
        try {
            add(found, "minecraft", Path.of(FabricLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
            Enumeration<URL> urls = FabricLoader.class.getClassLoader().getResources(MOD_JSON);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                String id;
                try (InputStream in = url.openStream()) {
                    id = readId(in);
                }
                String text = url.toString();
                // jar:file:/x.jar!/fabric.mod.json names the archive; file:/dir/fabric.mod.json the folder.
                Path root = text.startsWith("jar:")
                        ? Path.of(URI.create(text.substring(4, text.indexOf("!/"))))
                        : Path.of(url.toURI()).getParent();
                add(found, id, root);
            }
            Path modsDir = getGameDir().resolve("mods");
            if (Files.isDirectory(modsDir)) {
                try (Stream<Path> files = Files.list(modsDir)) {
                    for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                        // An archive that cannot be opened is no mod; the others still count.
                        try (FileSystem fs = FileSystems.newFileSystem(jar);
                             InputStream in = Files.newInputStream(fs.getPath(MOD_JSON))) {
                            add(found, readId(in), jar);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not list the mods", e);
        }
        mods = found;
        return mods;
    }

    private static void add(Map<String, ModContainer> found, String id, Path root) {
        if (id != null) {
            found.putIfAbsent(id, new ModContainer(id, root));
        }
    }

    private static String readId(InputStream in) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            return json.has("id") ? json.get("id").getAsString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
