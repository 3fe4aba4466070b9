/*
 * Turns one villagerpack trade JSON into an offer factory. parse validates and decodes the JSON
 * once, rewriting short "type" keys into the "function" and "condition" keys the codecs expect,
 * giving exploration-map destinations a namespace, and storing the decoded parts in final fields.
 * When an offer is needed, method_7246 builds a loot context around the villager, tests the
 * merchant predicate, creates the given stack, runs the item modifiers in order and rolls the
 * costs. It returns null whenever the offer should not exist. getDisplayOffer builds the same
 * offer without any context, and fromLegacy renames legacy keys so parse can read them.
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
 * A trade listing built from a villagerpack trade JSON. Short function and condition keys are normalized into
 * vanilla's loot format, and the result is handed to vanilla's own codecs for item modifiers, conditions, number
 * providers and item components.
 */
public final class VillagerPackTradeListing implements class_3853.class_1652 {
    /**
     * Defaults used when max_uses or xp is missing or not a primitive, and when neither
     * reputation_discount nor price_multiplier is present.
     */
    private static final int DEFAULT_MAX_USES = 12;
    private static final int DEFAULT_XP = 1;
    private static final float DEFAULT_REPUTATION_DISCOUNT = 0.05F;

    /**
     * wants and gives are never null after parse; additionalWants is null when the JSON has no
     * additional_wants, which gives the offer an empty second cost.
     */
    private final ItemSpec wants;
    private final ItemSpec additionalWants;
    private final ItemSpec gives;
    private final int maxUses;
    private final int xp;
    private final float reputationDiscount;
    /**
     * Null when the JSON had no merchant_predicate; then no villager is filtered out by it.
     */
    private final class_5341 merchantPredicate;
    /**
     * Immutable copy made in parse; the functions run in list order, each one receiving the stack
     * returned by the previous one.
     */
    private final List<class_117> functions;
    /**
     * Set when any modifier is minecraft:exploration_map. At trade time it drops a result that is
     * still class_1802.field_8895, and for display it swaps in a fixed item.
     */
    private final boolean needsExplorationMap;
    /**
     * Used in log messages and returned by getDescription.
     */
    private final String description;

    private VillagerPackTradeListing(
            ItemSpec wants,
            ItemSpec additionalWants,
            ItemSpec gives,
            int maxUses,
            int xp,
            float reputationDiscount,
            class_5341 merchantPredicate,
            List<class_117> functions,
            boolean needsExplorationMap,
            String description
    ) {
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

    /** True when the JSON uses the new format (wants/gives) rather than the legacy format (buy_a/sell). */
    public static boolean isNewFormat(JsonObject json) {
        return json.has("wants") || json.has("gives");
    }

    /**
     * True when a legacy trade (buy_a/sell) carries item modifiers or a merchant predicate, unless its sell is
     * given as an {@code item_type} object.
     */
    public static boolean needsListing(JsonObject json) {
        // Both legacy keys must be present; otherwise the JSON is not a legacy trade this class
        // handles.
        if (!json.has("buy_a") || !json.has("sell")) {
            return false;
        }
        JsonElement sell = json.get("sell");
        // A sell written as an object with item_type is always left to other handling, even when
        // modifiers or a predicate are present.
        if (sell.isJsonObject() && sell.getAsJsonObject().has("item_type")) {
            return false;
        }
        return json.has("given_item_modifiers")
                || json.has("given_item_modifier")
                || json.has("merchant_predicate");
    }

    /**
     * Works on a deep copy, so the caller's object is never changed. Keys other than buy_a, buy_b
     * and sell are carried over unchanged, so modifiers and counts keep their names for parse.
     */
    public static JsonObject fromLegacy(JsonObject legacy) {
        JsonObject json = legacy.deepCopy();
        json.add("wants", json.remove("buy_a"));
        if (json.has("buy_b")) {
            json.add("additional_wants", json.remove("buy_b"));
        }
        json.add("gives", json.remove("sell"));
        return json;
    }

    /** Parses a trade, logging what is wrong and returning null instead of breaking the pack load. */
    @Nullable
    public static VillagerPackTradeListing parse(
            JsonObject source,
            class_6903<JsonElement> ops,
            String packNamespace,
            Map<String, String> tagNamespaceMap,
            String description
    ) {
        try {
            // Copy so that normalizing nested conditions and modifiers never changes the caller's
            // JSON.
            JsonObject json = source.deepCopy();
            if (!json.has("wants") || !json.has("gives")) {
                VillagerAPI.LOGGER.error("{} needs both 'wants' and 'gives', skipping it", description);
                return null;
            }

            // Costs are parsed with cost=true, so their components become a match predicate; the
            // given item's components become a patch applied to the stack.
            ItemSpec wants = ItemSpec.parse(json.get("wants"), ops, true);
            ItemSpec additionalWants = json.has("additional_wants")
                    ? ItemSpec.parse(json.get("additional_wants"), ops, true) : null;
            ItemSpec gives = ItemSpec.parse(json.get("gives"), ops, false);

            // readInt rounds fractional numbers, so "max_uses": 2.6 becomes 3.
            int maxUses = readInt(json, "max_uses", DEFAULT_MAX_USES);
            int xp = readInt(json, "xp", DEFAULT_XP);
            // When both keys are present, reputation_discount wins and price_multiplier is
            // ignored.
            float reputationDiscount = json.has("reputation_discount")
                    ? json.get("reputation_discount").getAsFloat()
                    // alternative key for the same value
                    : json.has("price_multiplier")
                    ? json.get("price_multiplier").getAsFloat()
                    : DEFAULT_REPUTATION_DISCOUNT;

            class_5341 merchantPredicate = null;
            if (json.has("merchant_predicate")) {
                // Normalized on a copy before decoding, so a condition written with "type" reaches
                // the codec under "condition".
                JsonElement predicateJson = json.get("merchant_predicate").deepCopy();
                normalizeCondition(predicateJson);
                merchantPredicate = class_5341.field_51809.parse(ops, predicateJson)
                        .getOrThrow(message -> new IllegalArgumentException("invalid merchant_predicate: " + message));
            }

            List<class_117> functions = new ArrayList<>();
            boolean needsExplorationMap = false;
            // The plural key wins when both are present; when neither is present, modifiers is
            // null and the offer has no functions.
            JsonElement modifiers = json.has("given_item_modifiers")
                    ? json.get("given_item_modifiers")
                    : json.get("given_item_modifier");
            if (modifiers != null) {
                List<JsonElement> entries = new ArrayList<>();
                // A single object is handled as a one-element list, so both spellings go through
                // the same loop.
                if (modifiers.isJsonArray()) {
                    modifiers.getAsJsonArray().forEach(entries::add);
                } else {
                    entries.add(modifiers);
                }

                for (JsonElement entry : entries) {
                    // Entries that are not objects, such as strings or numbers, are skipped
                    // without a log line.
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    JsonObject modifier = entry.getAsJsonObject().deepCopy();
                    normalizeFunction(modifier);
                    // An entry with neither function nor type gets an empty type, so none of the
                    // special cases match and the codec decides whether it parses.
                    String type = modifier.has("function") ? modifier.get("function").getAsString() : "";

                    // discard modifiers are dropped
                    if (type.equals("minecraft:discard")) {
                        continue;
                    }

                    if (type.equals("minecraft:filtered")
                            && !modifier.has("modifier")) {
                        // a filtered modifier without a nested 'modifier' cannot be parsed here
                        VillagerAPI.LOGGER.debug(
                                "{}: skipping a minecraft:filtered modifier written for newer Minecraft versions",
                                description);
                        continue;
                    }

                    if (type.equals("minecraft:exploration_map")) {
                        // Runs before decoding so the codec receives namespaced destination and
                        // decoration ids.
                        adjustExplorationMap(modifier, packNamespace, tagNamespaceMap);
                        // an offer whose map was not turned into an exploration map is dropped
                        needsExplorationMap = true;
                    }

                    // A decoding error throws and is caught below, so one bad modifier makes the
                    // whole trade fail to parse, not just that modifier.
                    class_117 function = class_131.field_50023.parse(ops, modifier)
                            .getOrThrow(message -> new IllegalArgumentException("invalid " + type + ": " + message));
                    functions.add(function);
                }
            }

            // List.copyOf makes the stored function list unmodifiable.
            return new VillagerPackTradeListing(wants, additionalWants, gives, maxUses, xp, reputationDiscount,
                    merchantPredicate, List.copyOf(functions), needsExplorationMap, description);
        } catch (Exception e) {
            // Only the exception message is logged, not the stack trace; the caller receives null
            // and the pack load goes on.
            VillagerAPI.LOGGER.error("Failed to parse {}: {}", description, e.getMessage());
            return null;
        }
    }

    @Override
    @Nullable
    public class_1914 method_7246(@NotNull class_1297 entity, @NotNull class_5819 random) {
        // The loot context builder needs a class_3218, so on any other level no offer is made.
        if (!(entity.method_37908() instanceof class_3218 level)) {
            return null;
        }

        // loot context with the villager as this entity, at its position
        class_8567 params = new class_8567.class_8568(level)
                .method_51874(class_181.field_24424, entity.method_19538())
                .method_51874(class_181.field_1226, entity)
                .method_51875(class_173.field_1179);
        class_47 context = new class_47.class_48(params).method_309(Optional.empty());

        // The predicate is tested against the same context the modifiers later use, with the
        // villager as the entity and its position as origin.
        if (merchantPredicate != null && !merchantPredicate.test(context)) {
            // not offered at all, so another listing can take its slot
            return null;
        }

        // The count is rolled from the context and raised to at least 1 by rollCount.
        class_1799 result = gives.createStack(context);
        for (class_117 function : functions) {
            result = function.apply(result, context);
            // Checked after every modifier, so later modifiers never receive an empty stack.
            if (result.method_7960()) {
                // a modifier decided this trade grants nothing: do not sell something for free
                return null;
            }
        }

        // A result that is still class_1802.field_8895 after all modifiers means the
        // exploration-map modifier left it unchanged, so the offer is not made.
        if (needsExplorationMap && result.method_31574(class_1802.field_8895)) {
            return null;
        }

        // Costs are rolled after the result and each is capped at one stack of its item; for
        // example, a roll of 70 for an item that stacks to 64 asks for 64.
        class_9306 costA = wants.toCost(context);
        Optional<class_9306> costB = additionalWants != null
                ? Optional.of(additionalWants.toCost(context))
                : Optional.empty();
        // The same maxUses, xp and reputationDiscount are used for every offer this listing
        // creates.
        return new class_1914(costA, costB, result, maxUses, xp, reputationDiscount);
    }

    /**
     * Builds an offer for display without a loot context: the merchant predicate is not checked, the item modifiers
     * do not run, counts use their display value, and a fixed map item stands in for an exploration map. Null if the
     * offer cannot be built.
     */
    @Nullable
    public class_1914 getDisplayOffer() {
        try {
            // When an exploration map is expected, class_1802.field_8204 is shown instead of the
            // given stack, because no modifier runs here.
            class_1799 result = needsExplorationMap
                    ? new class_1799(class_1802.field_8204)
                    : gives.createDisplayStack();
            // Display costs use the same one-stack cap as real costs, with the count from
            // displayCount instead of a roll.
            class_9306 costA = wants.toDisplayCost();
            Optional<class_9306> costB = additionalWants != null
                    ? Optional.of(additionalWants.toDisplayCost())
                    : Optional.empty();
            return new class_1914(costA, costB, result, maxUses, xp, reputationDiscount);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Gives the map destination and decoration a namespace when they have none, taken from the tag namespace map or
     * else the pack namespace.
     */
    private static void adjustExplorationMap(
            JsonObject modifier,
            String packNamespace,
            Map<String, String> tagNamespaceMap
    ) {
        // The decoration namespace starts as the pack namespace and changes only when the
        // destination's path is a key in tagNamespaceMap.
        String decorationNamespace = packNamespace;
        if (modifier.has("destination")) {
            String destination = modifier.get("destination").getAsString().trim();
            // A leading # is removed and is not written back, so "#village" is stored as a plain
            // namespaced id.
            if (destination.startsWith("#")) {
                destination = destination.substring(1);
            }
            // Example with tagNamespaceMap {village: ns}: "#village" becomes "ns:village", and a
            // decoration "banner" becomes "ns:banner". With "minecraft:village", the destination
            // keeps minecraft, but the decoration namespace still becomes ns.
            String destinationPath = destination.contains(":")
                    ? destination.substring(destination.indexOf(':') + 1) : destination;
            String destinationNamespace = destination.contains(":")
                    ? destination.substring(0, destination.indexOf(':'))
                    : tagNamespaceMap.getOrDefault(destinationPath, packNamespace);
            if (tagNamespaceMap.containsKey(destinationPath)) {
                decorationNamespace = tagNamespaceMap.get(destinationPath);
            }
            modifier.addProperty("destination", destinationNamespace + ":" + destinationPath);
        }
        if (modifier.has("decoration")) {
            String decoration = modifier.get("decoration").getAsString().trim();
            // A decoration that already has a namespace is left as written.
            if (!decoration.contains(":")) {
                modifier.addProperty("decoration", decorationNamespace + ":" + decoration);
            }
        }
    }

    /** {@code type} becomes vanilla's {@code function}; nested conditions and modifiers are normalized too. */
    private static void normalizeFunction(JsonObject function) {
        // When both keys are present, function wins and type stays in the object as it is.
        if (function.has("type") && !function.has("function")) {
            function.addProperty("function", function.remove("type").getAsString());
        }
        if (function.has("conditions") && function.get("conditions").isJsonArray()) {
            for (JsonElement condition : function.getAsJsonArray("conditions")) {
                normalizeCondition(condition);
            }
        }
        // Recursion lets a nested modifier, such as the one inside minecraft:filtered, use the
        // short type key too.
        if (function.has("modifier") && function.get("modifier").isJsonObject()) {
            normalizeFunction(function.getAsJsonObject("modifier"));
        }
    }

    /**
     * Rewrites type to condition in place and recurses into term and terms, whether each is a
     * single object or an array. Null, primitive and other non-object input is ignored.
     */
    private static void normalizeCondition(JsonElement element) {
        if (element == null) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                normalizeCondition(child);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject condition = element.getAsJsonObject();
        // An existing condition key wins, and type is then left untouched.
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

    private static int readInt(JsonObject json, String key, int fallback) {
        // Arrays, objects and JSON null fall back to the default. A non-numeric string throws from
        // getAsDouble and makes parse fail.
        if (!json.has(key) || !json.get(key).isJsonPrimitive()) {
            return fallback;
        }
        // Math.round rounds halves up, so 12.5 becomes 13 and 0.4 becomes 0; a value of 0 or below
        // is kept as read.
        return (int) Math.round(json.get(key).getAsDouble());
    }

    /**
     * One side of a trade. patch is set only for the given item and predicate only for costs,
     * chosen by the cost flag in parse; count stays a number provider so each offer can roll its
     * own amount.
     */
    private record ItemSpec(
            class_6880<class_1792> item,
            class_5658 count,
            @Nullable class_9326 patch,
            @Nullable class_9329 predicate
    ) {

        static ItemSpec parse(JsonElement element, class_6903<JsonElement> ops, boolean cost) {
            String id;
            // A bare id, or an object without count, uses a constant count of 1.
            class_5658 count = class_44.method_32448(1.0F);
            JsonElement components = null;
            if (element.isJsonPrimitive()) {
                id = element.getAsString();
            } else if (element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                // When both keys are present, id wins over item.
                if (object.has("id")) {
                    id = object.get("id").getAsString();
                } else if (object.has("item")) {
                    id = object.get("item").getAsString();
                } else {
                    throw new IllegalArgumentException("item is missing 'id'");
                }
                if (object.has("count")) {
                    count = class_5659.field_45888.parse(ops, object.get("count"))
                            .getOrThrow(message -> new IllegalArgumentException(
                                    "invalid count for '" + id + "': " + message));
                }
                // May be null, or an empty object; both mean no components are applied or
                // required.
                components = object.get("components");
            } else {
                throw new IllegalArgumentException("item must be an id or an object");
            }

            // The id is trimmed first, so " minecraft:stick " resolves like "minecraft:stick".
            class_2960 itemId = class_2960.method_60654(id.trim());
            class_6880<class_1792> item = class_7923.field_41178.method_55841(itemId)
                    .orElseThrow(() -> new IllegalArgumentException("unknown item '" + itemId + "'"));
            // An id that resolves to class_1802.field_8162 is also reported as unknown, so that
            // item can never be traded.
            if (item.comp_349() == class_1802.field_8162) {
                throw new IllegalArgumentException("unknown item '" + itemId + "'");
            }

            class_9326 patch = null;
            class_9329 predicate = null;
            // An empty components object is treated like no components, leaving both patch and
            // predicate null.
            if (components != null && !(components.isJsonObject() && components.getAsJsonObject().size() == 0)) {
                if (cost) {
                    predicate = class_9329.field_49595.parse(ops, components)
                            .getOrThrow(message -> new IllegalArgumentException(
                                    "invalid components for '" + itemId + "': " + message));
                } else {
                    patch = class_9326.field_49589.parse(ops, components)
                            .getOrThrow(message -> new IllegalArgumentException(
                                    "invalid components for '" + itemId + "': " + message));
                }
            }
            return new ItemSpec(item, count, patch, predicate);
        }

        int rollCount(class_47 context) {
            // A roll of 0 or a negative roll becomes 1, so a stack or cost is never empty because
            // of its count.
            return Math.max(1, this.count.method_366(context));
        }

        class_1799 createStack(class_47 context) {
            class_1799 stack = new class_1799(this.item, rollCount(context));
            if (this.patch != null) {
                stack.method_57366(this.patch);
            }
            return stack;
        }

        class_9306 toCost(class_47 context) {
            // Without a predicate, class_9329.field_49597 is used, so no component requirement
            // comes from this spec.
            return new class_9306(this.item, costCount(rollCount(context)),
                    this.predicate != null ? this.predicate : class_9329.field_49597);
        }

        class_1799 createDisplayStack() {
            class_1799 stack = new class_1799(this.item, displayCount(this.count));
            if (this.patch != null) {
                stack.method_57366(this.patch);
            }
            return stack;
        }

        class_9306 toDisplayCost() {
            return new class_9306(this.item, costCount(displayCount(this.count)),
                    this.predicate != null ? this.predicate : class_9329.field_49597);
        }

        /**
         * Example: wanting 80 of an item whose method_7882 returns 16 gives a cost of 16.
         */
        private int costCount(int wanted) {
            // a price is capped at one stack of the item
            return Math.min(wanted, this.item.comp_349().method_7882());
        }

        /**
         * Count used for display: a constant is rounded, a uniform range is resolved through one of its bounds,
         * anything else shows 1.
         */
        private static int displayCount(class_5658 count) {
            // A constant is rounded and raised to at least 1, so 2.6 shows 3 and 0.2 shows 1.
            if (count instanceof class_44 constant) {
                return Math.max(1, Math.round(constant.comp_1895()));
            }
            if (count instanceof class_5662 uniform) {
                // A uniform range shows the count of its comp_1900 bound, resolved by the same
                // rules.
                return displayCount(uniform.comp_1900());
            }
            return 1;
        }
    }
}
