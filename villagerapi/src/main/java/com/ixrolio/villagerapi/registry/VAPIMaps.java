/*
 * Builds map items from pack JSON. The structure tag is turned into a namespace and item name, the
 * item is created through the platform helper, and its supplier is stored in a dynamic registry
 * named "maps" that the two getters read back by item name.
 */
package com.ixrolio.villagerapi.registry;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.class_9334;
import net.minecraft.class_7924;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_1792;
import net.minecraft.class_1806;
import net.minecraft.class_9292;

public class VAPIMaps {

    private static final RegistryHelper.DynamicRegistry<class_1792> MAPS =
            new RegistryHelper.DynamicRegistry<>("maps");

    public static void init() {}

    /** Register a map item whose name is derived from a pack's structure tag. */
    public static void registerFromPack(String name, JsonObject json) {
        try {
            // JSON without a tag registers nothing and logs nothing.
            if (!json.has("tag")) return;

            String rawTag = json.get("tag").getAsString();
            // The namespace defaults to "villagerapi" unless given explicitly, and a namespaced
            // tag overrides both.
            String namespace = json.has("namespace") ? json.get("namespace").getAsString() : "villagerapi";
            String tag = rawTag;

            if (rawTag.contains(":")) {
                // Only the first two segments are used, so a tag like "a:b:c" yields namespace a
                // and tag b.
                String[] split = rawTag.split(":");
                namespace = split[0];
                tag = split[1];
            }

            String itemName = tag;
            if (itemName.startsWith("on_")) {
                itemName = itemName.substring(3);
            }

            String suffixForExplorerMapsRemoved = "explorer_maps";
            String suffixForMapsRemoved = "maps";

            // Example: "on_ocean_explorer_maps" loses "on_" to give "ocean_explorer_maps", then
            // the "_explorer_maps" suffix to give "ocean", and becomes "ocean_map".
            // "on_desert_maps" becomes "desert_map". At most one suffix is removed.
            if (itemName.endsWith("_" + suffixForExplorerMapsRemoved)) {
                itemName = itemName.substring(0, itemName.length() - (suffixForExplorerMapsRemoved.length() + 1));
            } else if (itemName.endsWith("_" + suffixForMapsRemoved)) {
                itemName = itemName.substring(0, itemName.length() - (suffixForMapsRemoved.length() + 1));
            }

            itemName = itemName + "_map";

            var id = class_2960.method_60655(namespace, itemName);
            var resourceKeyItem = class_5321.method_29179(class_7924.field_41197, id);

            var mapItem = CommonPlatformHelper.registerMapItem(namespace, itemName,
                    () -> new class_1806(
                            new class_1792.class_1793()
                                    .method_63686(resourceKeyItem)
                                    .method_57349(class_9334.MAP_DECORATIONS, class_9292.field_49347)
                    ));

            // The registry key is the item name alone, without its namespace.
            MAPS.register(itemName, mapItem);
            VillagerAPI.LOGGER.info("Registered map item from pack structure tag: {}", itemName);
        } catch (Exception e) {
            // Any exception is logged with the caller-supplied name, since the derived item name
            // may not exist yet.
            VillagerAPI.LOGGER.error("Failed to register map item from pack structure tag: {}", name, e);
        }
    }

    public static Supplier<class_1792> getDynamicMap(String name) {
        return MAPS.get(name);
    }

    public static Map<String, Supplier<class_1792>> getDynamicMaps() {
        return MAPS.getAll();
    }
}
