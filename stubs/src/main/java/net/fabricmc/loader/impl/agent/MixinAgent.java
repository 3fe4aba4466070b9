/*
 * Stand-in for Fabric Loader's mixin start-up, written for this project's build; not Fabric
 * Loader's code. Run with -javaagent: it reads every fabric.mod.json on the class path, boots the
 * real sponge-mixin (through AgentMixinService) with their mixin configs, boots MixinExtras, and
 * then passes every class that loads through mixin's transformer. Injectors that inject nowhere
 * count as failures, and a class whose mixins fail to apply stops the JVM with the error, since a
 * ClassFileTransformer cannot throw to the class loader.
 */
package net.fabricmc.loader.impl.agent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class MixinAgent {
    /** Packages of the JDK, of the mixin machinery and of the libraries it reads with; never mixin targets. */
    private static final String[] SKIPPED = {
        "java/", "javax/", "jdk/", "sun/", "com/sun/",
        "org/spongepowered/", "com/llamalad7/mixinextras/", "org/objectweb/asm/",
        "com/google/", "org/slf4j/", "net/fabricmc/loader/impl/agent/"
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws Exception {
        if (System.getProperty("mixin.service") == null) {
            System.setProperty("mixin.service", AgentMixinService.class.getName());
        }
        // Every injector must inject at least once, even where its config sets no defaultRequire.
        if (System.getProperty("mixin.debug.countInjections") == null) {
            System.setProperty("mixin.debug.countInjections", "true");
        }
        Map<String, String> configs = readMixinConfigs(MixinAgent.class.getClassLoader());

        MixinBootstrap.init();
        for (String config : configs.keySet()) {
            Mixins.addConfiguration(config);
        }
        // Named after their mod, so that mixin's errors say whose mixin failed.
        for (Config config : Mixins.getConfigs()) {
            String modId = configs.get(config.getName());
            if (modId != null) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        MixinExtrasBootstrap.init();

        IMixinTransformer transformer = AgentMixinService.getTransformer();
        if (transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer to " + AgentMixinService.class.getName());
        }
        instrumentation.addTransformer(new Transformer(transformer));
    }

    /**
     * The "mixins" entries of every fabric.mod.json (plain strings, or objects with a "config"),
     * each mapped to the id of the mod naming it.
     */
    private static Map<String, String> readMixinConfigs(ClassLoader loader) throws Exception {
        Map<String, String> configs = new LinkedHashMap<>();
        Enumeration<URL> mods = loader.getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            URL url = mods.nextElement();
            JsonObject mod;
            try (InputStream in = url.openStream()) {
                mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            if (!mod.has("mixins")) {
                continue;
            }
            String modId = mod.has("id") ? mod.get("id").getAsString() : url.toString();
            for (JsonElement entry : mod.getAsJsonArray("mixins")) {
                if (entry.isJsonPrimitive()) {
                    configs.putIfAbsent(entry.getAsString(), modId);
                } else {
                    configs.putIfAbsent(entry.getAsJsonObject().get("config").getAsString(), modId);
                }
            }
        }
        return configs;
    }

    private record Transformer(IMixinTransformer mixin) implements ClassFileTransformer {
        @Override
        public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                ProtectionDomain domain, byte[] bytes) {
            if (loader == null || className == null || classBeingRedefined != null) {
                return null;
            }
            for (String prefix : SKIPPED) {
                if (className.startsWith(prefix)) {
                    return null;
                }
            }
            String name = className.replace('/', '.');
            try {
                byte[] transformed = mixin.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable t) {
                // The JVM would drop anything thrown here and load the class unchanged.
                System.err.println("Mixin transformation of " + name + " failed; stopping.");
                t.printStackTrace();
                System.err.flush();
                Runtime.getRuntime().halt(1);
                return null;
            }
        }
    }
}
