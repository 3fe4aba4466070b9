package com.ixrolio.villagerapi.registry;

import com.ixrolio.villagerapi.VillagerAPI;
import com.ixrolio.villagerapi.platform.CommonPlatformHelper;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.MapDecorations;

public class VAPIMaps {

    private static final RegistryHelper.DynamicRegistry<Item> MAPS =
            new RegistryHelper.DynamicRegistry<>("maps");

    public static void init() {}

    /** Register a map item whose name is derived from a pack's structure tag. */
    public static void registerFromPack(String name, JsonObject json) {
        try {
            if (!json.has("tag")) return;

            String rawTag = json.get("tag").getAsString();
            String namespace = json.has("namespace") ? json.get("namespace").getAsString() : "villagerapi";
            String tag = rawTag;

            if (rawTag.contains(":")) {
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

            if (itemName.endsWith("_" + suffixForExplorerMapsRemoved)) {
                itemName = itemName.substring(0, itemName.length() - (suffixForExplorerMapsRemoved.length() + 1));
            } else if (itemName.endsWith("_" + suffixForMapsRemoved)) {
                itemName = itemName.substring(0, itemName.length() - (suffixForMapsRemoved.length() + 1));
            }

            itemName = itemName + "_map";

            var id = Identifier.fromNamespaceAndPath(namespace, itemName);
            var resourceKeyItem = ResourceKey.create(Registries.ITEM, id);

            var mapItem = CommonPlatformHelper.registerMapItem(namespace, itemName,
                    () -> new MapItem(
                            new Item.Properties()
                                    .setId(resourceKeyItem)
                                    .component(DataComponents.MAP_DECORATIONS, MapDecorations.EMPTY)
                    ));

            MAPS.register(itemName, mapItem);
            VillagerAPI.LOGGER.info("Registered map item from pack structure tag: {}", itemName);
        } catch (Exception e) {
            VillagerAPI.LOGGER.error("Failed to register map item from pack structure tag: {}", name, e);
        }
    }

    public static Supplier<Item> getDynamicMap(String name) {
        return MAPS.get(name);
    }

    public static Map<String, Supplier<Item>> getDynamicMaps() {
        return MAPS.getAll();
    }
}
