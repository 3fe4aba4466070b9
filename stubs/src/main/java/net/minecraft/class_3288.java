/*
 * Stand-in for Minecraft's pack (an entry of a pack repository): where it comes from, how to open
 * its files, its pack.mcmeta description, type and selection config. Written for this project's
 * build; not the game's code.
 */
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class class_3288 {
    private static final Logger LOGGER = LoggerFactory.getLogger("Pack");

    private final class_9224 location;
    private final class_7679 resources;
    private final String description;
    private final class_3264 packType;
    private final class_9225 selectionConfig;

    public class_3288(class_9224 location, class_7679 resources, String description, class_3264 packType, class_9225 selectionConfig) {
        this.location = location;
        this.resources = resources;
        this.description = description;
        this.packType = packType;
        this.selectionConfig = selectionConfig;
    }

    /** Reads the pack's pack.mcmeta and makes the pack, or gives null when it has no valid one. */
    public static class_3288 method_45275(class_9224 location, class_7679 resources, class_3264 packType, class_9225 selectionConfig) {
        String description = readDescription(location, resources);
        return description == null ? null : new class_3288(location, resources, description, packType, selectionConfig);
    }

    private static String readDescription(class_9224 location, class_7679 resources) {
        try (class_3262 pack = resources.openPrimary(location)) {
            class_7367<InputStream> meta = pack.getRootResource("pack.mcmeta");
            if (meta == null) {
                LOGGER.warn("Missing metadata in pack {}", location.id());
                return null;
            }
            JsonObject root;
            try (InputStreamReader reader = new InputStreamReader(meta.get(), StandardCharsets.UTF_8)) {
                root = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject section = root.getAsJsonObject("pack");
            if (section == null || !section.has("description")
                    || !(section.has("pack_format") || section.has("min_format"))) {
                LOGGER.warn("Invalid pack section in pack.mcmeta of pack {}", location.id());
                return null;
            }
            JsonElement text = section.get("description");
            return text.isJsonPrimitive() ? text.getAsString()
                    : text.isJsonObject() && text.getAsJsonObject().has("text") ? text.getAsJsonObject().get("text").getAsString()
                    : text.toString();
        } catch (Exception e) {
            LOGGER.warn("Failed to read pack.mcmeta of pack {}", location.id(), e);
            return null;
        }
    }

    public String getId() {
        return location.id();
    }

    public class_2561 getTitle() {
        return location.title();
    }

    public String getDescription() {
        return description;
    }

    public class_9224 location() {
        return location;
    }

    public class_3264 getPackType() {
        return packType;
    }

    public class_9225 selectionConfig() {
        return selectionConfig;
    }

    /** Opens the pack's files; the caller closes them. */
    public class_3262 open() {
        return resources.openPrimary(location);
    }

    @Override
    public String toString() {
        return "Pack[" + getId() + "]";
    }

    /** Where a pack is placed in the list of enabled packs. */
    public enum class_3289 {
        field_14281,
        field_14280
    }

    /** Opens the files of a pack. */
    public interface class_7679 {
        class_3262 openPrimary(class_9224 location);
    }
}
