/*
 * Stand-in for Minecraft's server packs source: offers the vanilla data pack, whose files are this
 * stand-in's own resources under data/minecraft/ (read from its class folder or jar). Written for
 * this project's build; not the game's code.
 */
package net.minecraft;

import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;

public class class_3286 implements class_3285 {
    public static final String VANILLA_ID = "vanilla";
    private static final class_9224 VANILLA_LOCATION = new class_9224(VANILLA_ID, class_2561.method_43470("Default"),
            class_5352.field_25347, Optional.of(new class_9226("minecraft", "core", "1.21.11")));

    /** The vanilla data pack's files. */
    public static class_3262 method_45287() {
        Path root = findRoot();
        return Files.isDirectory(root) ? new class_3259(VANILLA_LOCATION, root) : new class_3255(VANILLA_LOCATION, root);
    }

    /** The folder or jar holding data/minecraft/: this class's own, else wherever the class path has it. */
    private static Path findRoot() {
        try {
            Path own = Path.of(class_3286.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (!Files.isDirectory(own) || Files.isDirectory(own.resolve("data/minecraft"))) {
                return own;
            }
            URL data = class_3286.class.getClassLoader().getResource("data/minecraft");
            if (data != null && "file".equals(data.getProtocol())) {
                return Path.of(data.toURI()).getParent().getParent();
            }
            return own;
        } catch (URISyntaxException | RuntimeException e) {
            throw new IllegalStateException("Cannot locate the vanilla data of the stand-in", e);
        }
    }

    @Override
    public void method_14453(Consumer<class_3288> consumer) {
        consumer.accept(new class_3288(VANILLA_LOCATION, location -> method_45287(), "The default data for Minecraft",
                class_3264.field_14190, new class_9225(true, class_3288.class_3289.field_14280, false)));
    }
}
