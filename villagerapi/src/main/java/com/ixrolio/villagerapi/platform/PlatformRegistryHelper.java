/*
 * Declares the registration hooks that each platform subclass must implement: workstation blocks
 * and items, villager types, map decoration types, professions and POI types, each registered
 * under a mod id and path and handed back as a Supplier. It also declares checks for loaded mods
 * and for the game directory. The protected helpers are shared by those subclasses: they build
 * identifiers, test whether an id resolves to a usable block or item, and build a POI type from a
 * set of block states.
 */
package com.ixrolio.villagerapi.platform;

import java.nio.file.Path;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3852;
import net.minecraft.class_3854;
import net.minecraft.class_4158;
import net.minecraft.class_7923;
import net.minecraft.class_9428;

public abstract class PlatformRegistryHelper {

    public abstract Supplier<class_2248> registerWorkstationBlock(String modId, String path, Supplier<class_2248> blockSupplier);

    public abstract Supplier<class_1792> registerWorkstationItem(String modId, String path, Supplier<class_1792> itemSupplier);

    public abstract Supplier<class_3854> registerVillagerType(String modId, String path, Supplier<class_3854> villagerTypeSupplier);

    public abstract Supplier<class_9428> registerMapDecorationType(String modId, String name, Supplier<class_9428> mapDecorationTypeSupplier);

    // Platform-specific profession registration
    public abstract Supplier<class_3852> registerProfession(String modId, String path, Supplier<class_3852> professionSupplier);

    // Platform-specific POI type registration
    public abstract Supplier<class_4158> registerPoiType(String modId, String path, Supplier<Set<class_2680>> workstationStatesSupplier);

    public abstract boolean isModLoaded(String modId);

    public abstract Path getGameDirectory();


    protected class_2960 createResourceLocation(String namespace, String path) {
        return class_2960.method_60655(namespace, path);
    }

    /**
     * Returns false both when the lookup yields null and when it yields the same entry as the id
     * built from "air".
     */
    protected boolean isValidBlock(class_2960 resourceLocation) {
        class_2248 block = class_7923.field_41175.method_63535(resourceLocation);
        if (block == null || block.equals(class_7923.field_41175.method_63535(class_2960.method_60656("air")))) {
            return false;
        }
        return true;
    }

    /**
     * Applies the same test as isValidBlock, but against field_41178 instead of field_41175.
     */
    protected boolean isValidItem(class_2960 resourceLocation) {
        class_1792 item = class_7923.field_41178.method_63535(resourceLocation);
        if (item == null || item.equals(class_7923.field_41178.method_63535(class_2960.method_60656("air")))) {
            return false;
        }
        return true;
    }

    /**
     * Every state in workstationStates becomes a workstation of the new type; the set is passed
     * straight to the constructor.
     */
    protected class_4158 createPoiType(Set<class_2680> workstationStates) {
        // One ticket per workstation, search distance 1
        return new class_4158(workstationStates, 1, 1);
    }
}
