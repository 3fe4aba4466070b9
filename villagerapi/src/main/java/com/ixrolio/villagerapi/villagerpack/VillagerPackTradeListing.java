/*
 * Turns one pack trade entry in JSON into a listing that builds offers on demand. parse works on
 * copies of the JSON. It reads the three item specs through ItemSpec.parse and the numeric
 * settings with their defaults. It then decodes an optional merchant predicate and a list of
 * modifier functions, after renaming their "type" keys. Any exception while parsing is logged and
 * turns the whole entry into null. At offer time method_7246 builds one loot context around the
 * trader, tests the predicate, builds the result through the functions and only then rolls the
 * costs. getDisplayOffer builds a fixed version of the offer without any context.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.class_117;
import net.minecraft.class_1297;
import net.minecraft.class_131;
import net.minecraft.class_173;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_181;
import net.minecraft.class_1914;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3853;
import net.minecraft.class_44;
import net.minecraft.class_47;
import net.minecraft.class_5341;
import net.minecraft.class_5658;
import net.minecraft.class_5659;
import net.minecraft.class_5662;
import net.minecraft.class_5819;
import net.minecraft.class_6880;
import net.minecraft.class_6903;
import net.minecraft.class_7923;
import net.minecraft.class_8567;
import net.minecraft.class_9306;
import net.minecraft.class_9326;
import net.minecraft.class_9329;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A trade listing added by a resource pack, written with {@code wants}/{@code additional_wants}/{@code gives}.
 * Trades in the legacy format ({@code buy_a}/{@code buy_b}/{@code sell}) can be converted with
 * {@link #fromLegacy(JsonObject)}.
 */
public final class VillagerPackTradeListing implements class_3853.class_1652 {

    /**
     * Defaults used by parse when max_uses, xp, or both reputation_discount and price_multiplier
     * are absent from the entry.
     */
    private static final int DEFAULT_MAX_USES = 12;
    private static final int DEFAULT_XP = 1;
    private static final float DEFAULT_REPUTATION_DISCOUNT = 0.05F;

    private final ItemSpec wants;
    /**
     * Null when the entry has no additional_wants; method_7246 and getDisplayOffer then pass
     * Optional.empty() as the second cost.
     */
    private final ItemSpec additionalWants;
    private final ItemSpec gives;
    private final int maxUses;
    private final int xp;
    private final float reputationDiscount;
    /**
     * Null means every trader passes; otherwise method_7246 returns no offer when the test fails.
     */
    private final class_5341 merchantPredicate;
    private final List<class_117> functions;
    /**
     * True when any modifier is minecraft:exploration_map. method_7246 then refuses a result that
     * is still class_1802.field_8895, and getDisplayOffer shows class_1802.field_8204 instead of
     * the given item.
     */
    private final boolean needsExplorationMap;
    private final String description;

    private VillagerPackTradeListing(ItemSpec wants, ItemSpec additionalWants, ItemSpec gives, int maxUses, int xp,
            float reputationDiscount, class_5341 merchantPredicate, List<class_117> functions,
            boolean needsExplorationMap, String description) {
        this.wants = wants;
        this.additionalWants = additionalWants;
        this.gives = gives;
        this.maxUses = maxUses;
        this.xp = xp;
        this.reputationDiscount = reputationDiscount;
        this.merchantPredicate = merchantPredicate;
        this.functions = functions;
        this.needsExplorationMap = needsExplorationMap;
        this.description = description;
    }

    /**
     * Either key alone is enough to count as the new format. parse still rejects an entry that
     * lacks one of the two.
     */
    public static boolean isNewFormat(JsonObject source) {
        return source.has("wants") || source.has("gives");
    }

    /**
     * True only for a legacy entry with buy_a and sell whose sell is not an object carrying
     * item_type, and which has modifiers or a merchant_predicate. For example,
     * {"buy_a":…,"sell":"minecraft:emerald"} gives false, and adding "merchant_predicate" makes it
     * true.
     */
    public static boolean needsListing(JsonObject source) {
        if (!(source.has("buy_a") && source.has("sell"))) {
            return false;
        }
        JsonElement sellRef = source.get("sell");
        if (sellRef.isJsonObject() && sellRef.getAsJsonObject().has("item_type")) {
            return false;
        }
        return source.has("given_item_modifiers") || source.has("given_item_modifier") || source.has("merchant_predicate");
    }

    /**
     * Converts a legacy trade to the new key names. All other keys are copied unchanged.
     */
    public static JsonObject fromLegacy(JsonObject legacy) {
        // Works on a deep copy, so the caller's object keeps its legacy keys.
        JsonObject converted = legacy.deepCopy();
        // Without buy_a (or, below, sell), remove returns null, so the new key holds JSON null,
        // which ItemSpec.parse rejects as neither an id nor an object.
        converted.add("wants", converted.remove("buy_a"));
        // buy_b is moved only when present, so no null additional_wants is created; parse treats
        // the key's presence as a second cost.
        if (converted.has("buy_b")) {
            converted.add("additional_wants", converted.remove("buy_b"));
        }
        converted.add("gives", converted.remove("sell"));
        return converted;
    }

    public static VillagerPackTradeListing parse(JsonObject source, class_6903<JsonElement> ops, String packNamespace,
            Map<String, String> tagNamespaceMap, String description) {
        try {
            JsonObject json = source.deepCopy();
            if (!json.has("wants") || !json.has("gives")) {
                VillagerAPI.LOGGER.error("{} needs both 'wants' and 'gives', skipping it", description);
                return null;
            }
            // Costs are parsed with cost=true, so their components become a match predicate. The
            // result uses false, so its components become a patch applied to the created stack.
            ItemSpec wants = ItemSpec.parse(json.get("wants"), ops, true);
            ItemSpec additionalWants = json.has("additional_wants")
                    ? ItemSpec.parse(json.get("additional_wants"), ops, true) : null;
            ItemSpec gives = ItemSpec.parse(json.get("gives"), ops, false);

            // readInt rounds numbers and falls back on a missing or non-primitive value; max_uses
            // 2.6 becomes 3.
            int maxUses = readInt(json, "max_uses", DEFAULT_MAX_USES);
            int xp = readInt(json, "xp", DEFAULT_XP);
            // reputation_discount wins when both keys are present. price_multiplier is read only
            // without it, and 0.05 is used when neither is given.
            float reputationDiscount = json.has("reputation_discount") ? json.get("reputation_discount").getAsFloat()
                    : (json.has("price_multiplier") ? json.get("price_multiplier").getAsFloat() : DEFAULT_REPUTATION_DISCOUNT);

            class_5341 merchantPredicate = null;
            if (json.has("merchant_predicate")) {
                // The predicate is copied before its "type" keys are renamed, then decoded. A
                // decode error throws and is caught below, dropping the whole listing.
                JsonElement predicateJson = json.get("merchant_predicate").deepCopy();
                normalizeCondition(predicateJson);
                merchantPredicate = class_5341.field_51809.parse(ops, predicateJson)
                        .getOrThrow(message -> new IllegalArgumentException("invalid merchant_predicate: " + message));
            }

            List<class_117> functions = new ArrayList<>();
            boolean needsExplorationMap = false;
            // The plural key takes priority; the singular one is read only when the plural is
            // absent. With neither key present, modifierRef is null and the listing has no
            // functions.
            JsonElement modifierRef = json.has("given_item_modifiers") ? json.get("given_item_modifiers")
                    : json.get("given_item_modifier");
            if (modifierRef != null) {
                List<JsonElement> modifierEntries = new ArrayList<>();
                // Accepts an array of modifiers or a single one; non-object entries are skipped
                // without a log line.
                if (modifierRef.isJsonArray()) {
                    modifierRef.getAsJsonArray().forEach(modifierEntries::add);
                } else {
                    modifierEntries.add(modifierRef);
                }
                for (JsonElement modifierElement : modifierEntries) {
                    if (!modifierElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject modifierJson = modifierElement.getAsJsonObject().deepCopy();
                    normalizeFunction(modifierJson);
                    // A modifier without a function key gets an empty id, which matches none of
                    // the special cases below.
                    String functionId = modifierJson.has("function") ? modifierJson.get("function").getAsString() : "";
                    // minecraft:discard modifiers are dropped here and never decoded.
                    if (functionId.equals("minecraft:discard")) {
                        continue;
                    }
                    // a minecraft:filtered modifier without a nested "modifier" is written for newer Minecraft versions
                    if (functionId.equals("minecraft:filtered") && !modifierJson.has("modifier")) {
                        VillagerAPI.LOGGER.debug("{}: skipping a minecraft:filtered modifier written for newer Minecraft versions", description);
                        continue;
                    }
                    // Namespaces are filled in before decoding, so bare destination or decoration
                    // paths reach the decoder fully qualified.
                    if (functionId.equals("minecraft:exploration_map")) {
                        adjustExplorationMap(modifierJson, packNamespace, tagNamespaceMap);
                        needsExplorationMap = true;
                    }
                    // One undecodable modifier throws and fails the whole listing, not just that
                    // entry.
                    class_117 function = class_131.field_50023.parse(ops, modifierJson)
                            .getOrThrow(message -> new IllegalArgumentException("invalid " + functionId + ": " + message));
                    functions.add(function);
                }
            }
            // List.copyOf makes the stored function list unmodifiable.
            return new VillagerPackTradeListing(wants, additionalWants, gives, maxUses, xp, reputationDiscount,
                    merchantPredicate, List.copyOf(functions), needsExplorationMap, description);
        } catch (Exception e) {
            // Also catches JSON type errors, such as getAsFloat on a non-numeric
            // reputation_discount.
            VillagerAPI.LOGGER.error("Failed to parse {}: {}", description, e.getMessage());
            return null;
        }
    }

    /**
     * Returns null without a level, when the predicate fails, when any function empties the stack,
     * or when an exploration map found nothing. The selector's pick loop then draws another
     * listing.
     */
    @Override
    public @Nullable class_1914 method_7246(@Nullable class_3218 level, @NotNull class_1297 trader, @NotNull class_5819 random) {
        if (level == null) {
            return null;
        }
        // A single context, carrying the trader and the value of trader.method_73189() under
        // class_173.field_1179, is shared by the predicate, every count provider and every
        // function in this call.
        class_8567 params = new class_8567.class_8568(level)
                .method_51874(class_181.field_24424, trader.method_73189())
                .method_51874(class_181.field_1226, trader)
                .method_51875(class_173.field_1179);
        class_47 context = new class_47.class_48(params).method_309(Optional.empty());

        if (merchantPredicate != null && !merchantPredicate.test(context)) {
            return null;
        }
        // The result is built and modified before the costs are rolled, so an early null return
        // never rolls cost counts.
        class_1799 sell = gives.createStack(context);
        // Functions run in JSON order, each receiving the previous one's output; as soon as one
        // leaves an empty stack, no offer is made.
        for (class_117 function : functions) {
            sell = function.apply(sell, context);
            if (sell.method_7960()) {
                return null;
            }
        }
        // the exploration map function leaves a plain map when it finds no destination
        if (needsExplorationMap && sell.method_31574(class_1802.field_8895)) {
            return null;
        }
        // Cost counts are rolled again on every call, so two offers from the same listing can
        // differ. Each count is capped by costCount.
        class_9306 costA = wants.toCost(context);
        Optional<class_9306> costB = additionalWants != null ? Optional.of(additionalWants.toCost(context)) : Optional.empty();
        return new class_1914(costA, costB, sell, maxUses, xp, reputationDiscount);
    }

    /**
     * A representative offer built without a loot context: fixed counts and no functions.
     * Returns null if it can't be built.
     */
    public @Nullable class_1914 getDisplayOffer() {
        try {
            // Functions are not run here, so an exploration-map listing shows a fixed
            // class_1802.field_8204 stack rather than its given item.
            class_1799 sell = needsExplorationMap ? new class_1799(class_1802.field_8204) : gives.createDisplayStack();
            class_9306 costA = wants.toDisplayCost();
            Optional<class_9306> costB = additionalWants != null ? Optional.of(additionalWants.toDisplayCost()) : Optional.empty();
            // Any runtime failure, for example from a stack or cost constructor, makes the result
            // null instead of propagating.
            return new class_1914(costA, costB, sell, maxUses, xp, reputationDiscount);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * Gives the destination tag and the decoration a namespace, looking bare tag paths up in the
     * pack's tag namespace map.
     */
    private static void adjustExplorationMap(JsonObject modifier, String packNamespace, Map<String, String> tagNamespaceMap) {
        // The decoration defaults to the pack namespace, or to the mapped namespace of the
        // destination's path when the map has that path. For example, destination "#village" with
        // map {village→foo} becomes "foo:village", and decoration "banner" becomes "foo:banner". A
        // destination "minecraft:village" keeps minecraft, but the decoration still takes foo from
        // the map.
        String defaultNamespace = packNamespace;
        if (modifier.has("destination")) {
            String destination = modifier.get("destination").getAsString().trim();
            if (destination.startsWith("#")) {
                destination = destination.substring(1);
            }
            // The leading '#' has already been removed, so the written destination never starts
            // with '#'.
            String path = destination.contains(":") ? destination.substring(destination.indexOf(':') + 1) : destination;
            String namespace;
            if (destination.contains(":")) {
                namespace = destination.substring(0, destination.indexOf(':'));
            } else {
                namespace = tagNamespaceMap.getOrDefault(path, packNamespace);
            }
            if (tagNamespaceMap.containsKey(path)) {
                defaultNamespace = tagNamespaceMap.get(path);
            }
            modifier.addProperty("destination", namespace + ":" + path);
        }
        if (modifier.has("decoration")) {
            String decoration = modifier.get("decoration").getAsString().trim();
            // A decoration that already has a namespace is left as written.
            if (!decoration.contains(":")) {
                modifier.addProperty("decoration", defaultNamespace + ":" + decoration);
            }
        }
    }

    /** Renames a "type" key to "function", also inside nested conditions and modifiers. */
    private static void normalizeFunction(JsonObject function) {
        // When both keys exist, "function" is kept and "type" is left in place untouched.
        if (function.has("type") && !function.has("function")) {
            function.addProperty("function", function.remove("type").getAsString());
        }
        // Conditions are normalized only when given as an array; a single object under
        // "conditions" is left as is.
        if (function.has("conditions") && function.get("conditions").isJsonArray()) {
            for (JsonElement condition : function.getAsJsonArray("conditions")) {
                normalizeCondition(condition);
            }
        }
        // Recursion covers the nested "modifier" that minecraft:filtered entries carry, at any
        // depth.
        if (function.has("modifier") && function.get("modifier").isJsonObject()) {
            normalizeFunction(function.getAsJsonObject("modifier"));
        }
    }

    /** Same idea for conditions: a "type" key becomes "condition", also inside "term" and "terms". */
    private static void normalizeCondition(JsonElement element) {
        // Edits the JSON in place; both callers pass copies. Arrays are walked element by element,
        // which covers "terms" lists as well as a single "term" object.
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement entry : element.getAsJsonArray()) {
                normalizeCondition(entry);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject condition = element.getAsJsonObject();
        if (condition.has("type") && !condition.has("condition")) {
            condition.addProperty("condition", condition.remove("type").getAsString());
        }
        if (condition.has("term")) {
            normalizeCondition(condition.get("term"));
        }
        if (condition.has("terms")) {
            normalizeCondition(condition.get("terms"));
        }
    }

    /**
     * Math.round gives a long, which is cast to int. A primitive that is not numeric makes
     * getAsDouble throw, and parse's catch drops the listing.
     */
    private static int readInt(JsonObject object, String key, int fallback) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive()) {
            return fallback;
        }
        return (int) Math.round(object.get(key).getAsDouble());
    }

    /** An item with its count and components, used for the costs and the result of a trade. */
    private record ItemSpec(class_6880<class_1792> item, class_5658 count, class_9326 patch, class_9329 predicate) {

        /**
         * Accepts a bare id string, or an object with "id" (or "item", read only when "id" is
         * missing), an optional "count" number provider and optional "components". count defaults
         * to class_44.method_32448(1.0F).
         */
        static ItemSpec parse(JsonElement element, class_6903<JsonElement> ops, boolean cost) {
            String idText;
            class_5658 count = class_44.method_32448(1.0F);
            JsonElement componentsJson = null;
            if (element.isJsonPrimitive()) {
                idText = element.getAsString();
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                if (object.has("id")) {
                    idText = object.get("id").getAsString();
                } else if (object.has("item")) {
                    idText = object.get("item").getAsString();
                } else {
                    throw new IllegalArgumentException("item is missing 'id'");
                }
                if (object.has("count")) {
                    count = class_5659.field_45888.parse(ops, object.get("count"))
                            .getOrThrow(message -> new IllegalArgumentException("invalid count for '" + idText + "': " + message));
                }
                componentsJson = object.get("components");
            } else {
                throw new IllegalArgumentException("item must be an id or an object");
            }

            class_2960 itemId = class_2960.method_60654(idText.trim());
            // An id that is not in class_7923.field_41178 throws, which fails the listing in
            // parse.
            class_6880<class_1792> item = class_7923.field_41178.method_10223(itemId)
                    .orElseThrow(() -> new IllegalArgumentException("unknown item '" + itemId + "'"));
            // air is treated as an unknown item
            if (item.comp_349() == class_1802.field_8162) {
                throw new IllegalArgumentException("unknown item '" + itemId + "'");
            }

            class_9326 patch = null;
            class_9329 predicate = null;
            // An empty components object counts as no components. Costs decode to a predicate and
            // results to a patch, so at most one of the two fields is ever non-null.
            if (componentsJson != null && !(componentsJson.isJsonObject() && componentsJson.getAsJsonObject().size() == 0)) {
                if (cost) {
                    predicate = class_9329.field_49595.parse(ops, componentsJson)
                            .getOrThrow(message -> new IllegalArgumentException("invalid components for '" + itemId + "': " + message));
                } else {
                    patch = class_9326.field_49589.parse(ops, componentsJson)
                            .getOrThrow(message -> new IllegalArgumentException("invalid components for '" + itemId + "': " + message));
                }
            }
            return new ItemSpec(item, count, patch, predicate);
        }

        int rollCount(class_47 context) {
            // A rolled count of zero or less still yields 1.
            return Math.max(1, count.method_366(context));
        }

        class_1799 createStack(class_47 context) {
            class_1799 stack = new class_1799(item, rollCount(context));
            if (patch != null) {
                stack.method_57366(patch);
            }
            return stack;
        }

        class_9306 toCost(class_47 context) {
            // A cost without components uses class_9329.field_49597 as its predicate.
            return new class_9306(item, costCount(rollCount(context)), predicate != null ? predicate : class_9329.field_49597);
        }

        class_1799 createDisplayStack() {
            class_1799 stack = new class_1799(item, displayCount(count));
            if (patch != null) {
                stack.method_57366(patch);
            }
            return stack;
        }

        class_9306 toDisplayCost() {
            return new class_9306(item, costCount(displayCount(count)), predicate != null ? predicate : class_9329.field_49597);
        }

        private int costCount(int count) {
            // Caps a count at the item's method_7882(); for example, a roll of 80 on an item
            // returning 64 gives 64.
            return Math.min(count, item.comp_349().method_7882());
        }

        /**
         * Constant providers are rounded with a minimum of 1, so 2.6 gives 3 and 0.2 gives 1. A
         * class_5662 uses its comp_1900 provider recursively, and any other provider type shows 1.
         */
        private static int displayCount(class_5658 provider) {
            if (provider instanceof class_44 constant) {
                return Math.max(1, Math.round(constant.comp_1895()));
            }
            if (provider instanceof class_5662 uniform) {
                return displayCount(uniform.comp_1900());
            }
            return 1;
        }
    }
}
