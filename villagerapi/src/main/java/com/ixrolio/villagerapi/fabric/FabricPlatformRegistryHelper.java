/*
 * The Fabric side of the registration hooks: each value is created once, registered in the game's
 * built-in registry under modId:path, and handed back as a Supplier of that registered value. Mod
 * presence and the game directory come from Fabric Loader.
 */
package com.ixrolio.villagerapi.fabric;

import com.ixrolio.villagerapi.platform.PlatformRegistryHelper;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2378;
import net.minecraft.class_2680;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_4158;
import net.minecraft.class_7923;
import net.minecraft.class_9428;

/**
 * Each hook calls its supplier at once, while the hook runs, and registers the result in the
 * class_7923 registry it names. It then hands back a Supplier of that one registered instance, so
 * no registration is deferred until a later get().
 */
public final class FabricPlatformRegistryHelper extends PlatformRegistryHelper {

    @Override
    public Supplier<class_2248> registerWorkstationBlock(String modId, String path, Supplier<class_2248> blockSupplier) {
        return register(class_7923.field_41175, modId, path, blockSupplier.get());
    }

    @Override
    public Supplier<class_1792> registerWorkstationItem(String modId, String path, Supplier<class_1792> itemSupplier) {
        return register(class_7923.field_41178, modId, path, itemSupplier.get());
    }

    @Override
    public Supplier<class_3854> registerVillagerType(String modId, String path, Supplier<class_3854> villagerTypeSupplier) {
        return register(class_7923.field_41194, modId, path, villagerTypeSupplier.get());
    }

    @Override
    public Supplier<class_9428> registerMapDecorationType(String modId, String name, Supplier<class_9428> mapDecorationTypeSupplier) {
        return register(class_7923.field_50078, modId, name, mapDecorationTypeSupplier.get());
    }

    @Override
    public Supplier<class_3852> registerProfession(String modId, String path, Supplier<class_3852> professionSupplier) {
        return register(class_7923.field_41195, modId, path, professionSupplier.get());
    }

    @Override
    public Supplier<class_4158> registerPoiType(String modId, String path, Supplier<Set<class_2680>> workstationStatesSupplier) {
        // Unlike the other hooks, the supplier here gives the workstation block states rather than
        // the value itself. The POI type is built from those states by the inherited createPoiType
        // before it is registered.
        return register(class_7923.field_41128, modId, path, createPoiType(workstationStatesSupplier.get()));
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public Path getGameDirectory() {
        return FabricLoader.getInstance().getGameDir();
    }

    /**
     * The id comes from the inherited createResourceLocation(modId, path). The returned lambda
     * holds the object the registry call gave back, so each get() returns that same object without
     * a lookup.
     */
    private <T> Supplier<T> register(class_2378<T> registry, String modId, String path, T value) {
        T registered = class_2378.method_10230(registry, createResourceLocation(modId, path), value);
        return () -> registered;
    }
}
