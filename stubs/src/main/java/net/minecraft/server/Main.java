/*
 * Stand-in for Minecraft's dedicated server, written for this project's build; not the game's code.
 * Usage: Main <game directory>. It calls the mods' "main" entrypoints, builds the data pack
 * repository (the vanilla source plus whatever the mods' mixins add), enables every pack, serves a
 * resource manager over them, loads the worldgen registries from their data, fires
 * SERVER_STARTING, then reads console commands from standard input, one per line, until "stop" or
 * the end of input. Commands are a map from the first word to a handler.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_3264;
import net.minecraft.class_3283;
import net.minecraft.class_3286;
import net.minecraft.class_3288;
import net.minecraft.class_3300;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    static {
        // The console log goes to standard output, with the time, unless set otherwise.
        System.setProperty("org.slf4j.simpleLogger.logFile", System.getProperty("org.slf4j.simpleLogger.logFile", "System.out"));
        System.setProperty("org.slf4j.simpleLogger.showDateTime", System.getProperty("org.slf4j.simpleLogger.showDateTime", "true"));
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", System.getProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss"));
    }

    private static final Logger LOGGER = LoggerFactory.getLogger("Server");

    /** A console command: gets the words after the command word. */
    @FunctionalInterface
    interface Command {
        void run(List<String> args) throws Exception;
    }

    private final Map<String, Command> commands = new TreeMap<>();
    private final class_3283 packRepository;
    private MinecraftServer server;
    private boolean running = true;

    private Main() {
        this.packRepository = new class_3283(new class_3286());
        commands.put("help", args -> LOGGER.info("Commands: {}", String.join(", ", commands.keySet())));
        commands.put("datapack", this::datapack);
        commands.put("reload", args -> reload());
        commands.put("stop", args -> running = false);
        GameCommands.register(commands, () -> server);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java net.minecraft.server.Main <game directory>");
            System.exit(2);
        }
        start(Path.of(args[0])).runConsole();
    }

    /** Starts the server in that game directory, up to the point where it takes commands. */
    public static Main start(Path directory) throws IOException {
        long start = System.nanoTime();
        Path gameDir = directory.toAbsolutePath().normalize();
        Files.createDirectories(gameDir);
        System.setProperty("fabric.gameDir", gameDir.toString());
        LOGGER.info("Starting stand-in server for Minecraft 1.21.11 in {}", gameDir);

        LOGGER.info("Loading {} mod(s): {}", FabricLoader.getInstance().getAllMods().size(),
                FabricLoader.getInstance().getAllMods().stream().map(ModContainer::id).collect(Collectors.joining(", ")));
        for (ModInitializer initializer : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) {
            initializer.onInitialize();
        }

        Main main = new Main();
        main.loadResources();
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(main.server);
        LOGGER.info("Done ({}s)! For help, type \"help\"", String.format("%.3f", (System.nanoTime() - start) / 1e9));
        return main;
    }

    public MinecraftServer server() {
        return server;
    }

    public class_3283 packRepository() {
        return packRepository;
    }

    /**
     * Scans the pack sources, enables every pack, and builds the resource manager over them. The
     * worldgen registries are loaded from the packs once, at start, as the game does; a reload
     * keeps them.
     */
    private void loadResources() {
        packRepository.reload();
        packRepository.setSelected(packRepository.getAvailableIds());
        class_3300 resources = new class_3300(class_3264.field_14190, packRepository.openAllSelected());
        if (server == null) {
            server = new MinecraftServer(WorldgenLoader.load(resources), resources);
        } else {
            class_3300 old = server.method_34864();
            server.setResources(resources);
            old.close();
        }
        LOGGER.info("Enabled {} data pack(s): {}", packRepository.getSelectedPacks().size(), packList());
    }

    private void runConsole() throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (running && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.startsWith("/")) {
                line = line.substring(1);
            }
            if (line.isEmpty()) {
                continue;
            }
            List<String> words = Arrays.asList(line.split("\\s+"));
            Command command = commands.get(words.get(0));
            if (command == null) {
                LOGGER.info("Unknown command: {}", line);
                continue;
            }
            try {
                command.run(words.subList(1, words.size()));
            } catch (Exception e) {
                LOGGER.error("Command '{}' failed", line, e);
            }
        }
        LOGGER.info("Stopping the server");
        server.method_34864().close();
    }

    private void datapack(List<String> args) {
        if (args.equals(List.of("list"))) {
            LOGGER.info("There are {} data pack(s) enabled: {}", packRepository.getSelectedPacks().size(), packList());
        } else {
            LOGGER.info("Unknown command: datapack {}", String.join(" ", args));
        }
    }

    private String packList() {
        return packRepository.getSelectedPacks().stream().map(class_3288::getId).map(id -> "[" + id + "]")
                .collect(Collectors.joining(", "));
    }

    private void reload() {
        LOGGER.info("Reloading!");
        loadResources();
    }
}
