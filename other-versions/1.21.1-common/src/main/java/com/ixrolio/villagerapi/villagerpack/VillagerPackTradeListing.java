/*
 * Turns one villagerpack trade JSON object into a reusable trade listing, then builds a merchant
 * offer from it each time a villager rolls trades. parse works on a deep copy: it reads wants,
 * additional_wants and gives through ItemSpec.parse, reads the offer numbers with defaults, and
 * renames "type" keys through normalizeFunction and normalizeCondition before codec decoding. It
 * also namespaces exploration map settings through adjustExplorationMap. getOffer runs server-side
 * only: it tests the merchant predicate, builds the given stack, applies the modifiers in order
 * and rolls the costs, so counts are re-rolled on every call. Any parse failure is logged and
 * yields null instead of a listing.
 */
package com.ixrolio.villagerapi.villagerpack;

import com.ixrolio.villagerapi.VillagerAPI;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.VillagerTrades;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctions;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;
import net.minecraft.world.level.storage.loot.providers.number.NumberProviders;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A trade resolved from a villagerpack definition: a resolved {@code wants} (optional
 * {@code additional_wants}) and a {@code gives} item-spec, the offer parameters, and the loot-function
 * modifiers run against the generated item. The offer is optionally gated by a {@code merchant_predicate},
 * evaluated against the trading villager.
 *
 * <p>The {@code wants} and {@code gives} item-specs support an {@code id}, an optional {@code count},
 * and optional {@code components}.
 */
public final class VillagerPackTradeListing implements VillagerTrades.ItemListing {

    /**
     * Defaults used when the JSON omits max_uses, xp, or both reputation_discount and
     * price_multiplier.
     */
    private static final int DEFAULT_MAX_USES = 12;
    private static final int DEFAULT_XP = 1;
    private static final float DEFAULT_REDUCTION_PRICE_MULTIPLIER = 0.05f;

    private final ItemSpec wants;
    @Nullable private final ItemSpec additionalWants; // second cost; null if no additional_wants was set
    private final ItemSpec gives; // the offered result (count rolled per trade)
    private final int maxUses;
    private final int xp;
    private final float priceMultiplier;
    @Nullable private final LootItemCondition merchantPredicate; // gates whether the offer exists for a villager
    private final List<LootItemFunction> modifiers;
    /**
     * Set when at least one exploration_map modifier was kept, which enables the plain-map check
     * at the end of getOffer.
     */
    private final boolean hasExplorationMapModifier;
    private final String description;

    private VillagerPackTradeListing(
        final ItemSpec wants,
        @Nullable final ItemSpec additionalWants,
        final ItemSpec gives,
        final int maxUses,
        final int xp,
        final float priceMultiplier,
        @Nullable final LootItemCondition merchantPredicate,
        final List<LootItemFunction> modifiers,
        final boolean hasExplorationMapModifier,
        final String description
    ) {
        this.wants = wants;
        this.additionalWants = additionalWants;
        this.gives = gives;
        this.maxUses = maxUses;
        this.xp = xp;
        this.priceMultiplier = priceMultiplier;
        this.merchantPredicate = merchantPredicate;
        this.modifiers = modifiers;
        this.hasExplorationMapModifier = hasExplorationMapModifier;
        this.description = description;
    }

    /**
     * Whether {@code json} uses the trade format with a top-level {@code wants} or {@code gives}.
     */
    public static boolean isNewFormat(final JsonObject json) {
        // One key is enough here, whereas parse rejects an entry lacking either, so an object with
        // only gives passes this check but parse then logs an error and returns null.
        return json.has("wants") || json.has("gives");
    }

    /**
     * Parses a villagerpack trade into a listing. Returns {@code null} on a malformed entry.
     *
     * <p>{@code ops} resolves item ids, functions, and predicates against registry codecs. Exploration map
     * destinations and decorations without a namespace are resolved through {@code tagRewrites}, falling
     * back to {@code packNamespace}.
     */
    @Nullable
    public static VillagerPackTradeListing parse(
        final JsonObject source,
        final RegistryOps<JsonElement> ops,
        final String packNamespace,
        final Map<String, String> tagRewrites,
        final String description
    ) {
        try {
            // ItemSpec.parse only reads this copy. The predicate and each modifier are copied
            // again before being rewritten in place, so source is never changed.
            final JsonObject normalized = source.deepCopy();

            if (!normalized.has("wants") || !normalized.has("gives")) {
                VillagerAPI.LOGGER.error("{} needs both 'wants' and 'gives', skipping it", description);
                return null;
            }

            // wants and additional_wants are parsed in cost form, where components become a
            // predicate, and gives in result form, where components become a patch. Any throw from
            // these lands in the catch at the bottom.
            final ItemSpec wants = ItemSpec.parse(normalized.get("wants"), ops, true);
            @Nullable final ItemSpec additionalWants = normalized.has("additional_wants")
                ? ItemSpec.parse(normalized.get("additional_wants"), ops, true)
                : null;
            final ItemSpec gives = ItemSpec.parse(normalized.get("gives"), ops, false);

            // readInt rounds fractional numbers, so "max_uses": 7.6 becomes 8.
            final int maxUses = readInt(normalized, "max_uses", DEFAULT_MAX_USES);
            final int xp = readInt(normalized, "xp", DEFAULT_XP);
            // reputation_discount wins when both keys are present: 0.2 and 0.1 give 0.2. A
            // non-numeric value makes getAsFloat throw, which rejects the whole trade.
            final float priceMultiplier = normalized.has("reputation_discount")
                ? normalized.get("reputation_discount").getAsFloat()
                : normalized.has("price_multiplier")
                    ? normalized.get("price_multiplier").getAsFloat()
                    : DEFAULT_REDUCTION_PRICE_MULTIPLIER;

            @Nullable LootItemCondition merchantPredicate = null;
            if (normalized.has("merchant_predicate")) {
                final JsonElement predicate = normalized.get("merchant_predicate").deepCopy();
                // Entries written with "type" are renamed to "condition" before decoding,
                // including nested terms, so both spellings decode the same.
                normalizeCondition(predicate);
                merchantPredicate = LootItemCondition.DIRECT_CODEC.parse(ops, predicate)
                    .getOrThrow(error -> new IllegalArgumentException("invalid merchant_predicate: " + error));
            }

            final List<LootItemFunction> modifiers = new ArrayList<>();
            boolean hasExplorationMapModifier = false;

            // The plural key wins, and a singular key beside it is ignored. Either a single object
            // or an array is accepted, and non-object array entries are skipped silently.
            final @Nullable JsonElement modifierEntry = normalized.has("given_item_modifiers")
                ? normalized.get("given_item_modifiers")
                : normalized.get("given_item_modifier");
            if (modifierEntry != null) {
                final List<JsonElement> entries = new ArrayList<>();
                if (modifierEntry.isJsonArray()) {
                    modifierEntry.getAsJsonArray().forEach(entries::add);
                } else {
                    entries.add(modifierEntry);
                }
                for (final JsonElement entry : entries) {
                    if (!entry.isJsonObject()) continue;
                    final JsonObject modifier = entry.getAsJsonObject().deepCopy();
                    normalizeFunction(modifier);
                    // An entry without a function key gets an empty id, matches none of the
                    // special cases below and is left to the codec to decode.
                    final String functionId = modifier.has("function") ? modifier.get("function").getAsString() : "";
                    // skip discard modifiers and filtered modifiers without a nested modifier
                    if (functionId.equals("minecraft:discard")) continue;
                    if (functionId.equals("minecraft:filtered") && !modifier.has("modifier")) {
                        VillagerAPI.LOGGER.debug(
                            "{}: skipping a minecraft:filtered modifier written for newer Minecraft versions",
                            description
                        );
                        continue;
                    }
                    if (functionId.equals("minecraft:exploration_map")) {
                        // Namespaces are filled in before decoding, so the codec sees full ids.
                        adjustExplorationMap(modifier, packNamespace, tagRewrites);
                        hasExplorationMapModifier = true;
                    }
                    // getOrThrow throws on a bad modifier and the catch below discards the whole
                    // trade, not just this modifier.
                    final LootItemFunction function = LootItemFunctions.ROOT_CODEC.parse(ops, modifier)
                        .getOrThrow(error -> new IllegalArgumentException("invalid " + functionId + ": " + error));
                    modifiers.add(function);
                }
            }

            // List.copyOf makes the modifier list unmodifiable for the listing's lifetime.
            return new VillagerPackTradeListing(
                wants,
                additionalWants,
                gives,
                maxUses,
                xp,
                priceMultiplier,
                merchantPredicate,
                List.copyOf(modifiers),
                hasExplorationMapModifier,
                description
            );
        } catch (final Exception exception) {
            // Only the exception message is logged, not the stack trace.
            VillagerAPI.LOGGER.error("Failed to parse {}: {}", description, exception.getMessage());
            return null;
        }
    }

    @Override
    public @Nullable MerchantOffer getOffer(final @NotNull Entity entity, final @NotNull RandomSource random) {
        // Loot parameters need a ServerLevel, so a client-side level never yields an offer.
        if (!(entity.level() instanceof ServerLevel level)) return null;

        // The villager is passed as THIS_ENTITY and its position as ORIGIN, so predicates and
        // modifiers can refer to the trading villager.
        final LootParams params = new LootParams.Builder(level)
            .withParameter(LootContextParams.ORIGIN, entity.position())
            .withParameter(LootContextParams.THIS_ENTITY, entity)
            .create(LootContextParamSets.CHEST);
        // With no random sequence id, count rolls and loot functions draw from this context, not
        // from the random argument.
        final LootContext context = new LootContext.Builder(params).create(Optional.empty());

        // The predicate is tested before anything is rolled, so a gated-off villager costs no item
        // or cost rolls.
        if (this.merchantPredicate != null && !this.merchantPredicate.test(context)) {
            return null; // gated off for this villager
        }

        // Each modifier receives the previous one's output, in declared order. Returning null at
        // the first empty stack skips the rest.
        ItemStack result = this.gives.createStack(context);
        for (final LootItemFunction function : this.modifiers) {
            result = function.apply(result, context);
            if (result.isEmpty()) {
                return null; // a modifier emptied the stack
            }
        }

        // an exploration map whose structure could not be found yields no offer
        if (this.hasExplorationMapModifier && result.is(Items.MAP)) {
            return null;
        }

        // Both costs are rolled independently after the result, each at least 1 through rollCount.
        final ItemCost firstCost = this.wants.toCost(context);
        final Optional<ItemCost> secondCost = this.additionalWants != null
            ? Optional.of(this.additionalWants.toCost(context))
            : Optional.empty();

        return new MerchantOffer(firstCost, secondCost, result, this.maxUses, this.xp, this.priceMultiplier);
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Prepares an {@code minecraft:exploration_map} loot function for this pack: the {@code destination}
     * is given a namespace (from {@code tagRewrites} or the pack namespace) when it has none, and a
     * {@code decoration} without a namespace is prefixed with the matching one.
     */
    private static void adjustExplorationMap(final JsonObject modifier, final String packNamespace, final Map<String, String> tagRewrites) {
        // The decoration namespace starts as the pack namespace and changes only when the
        // destination path has a tag rewrite.
        String decorationNamespace = packNamespace;

        if (modifier.has("destination")) {
            String destination = modifier.get("destination").getAsString().trim();
            // The leading '#' is dropped and never restored, so the written destination is always
            // "namespace:path". For example, "#ruins" with tagRewrites {ruins → "other"} becomes
            // "other:ruins", and a decoration "red_x" becomes "other:red_x".
            if (destination.startsWith("#")) destination = destination.substring(1);
            final String path = destination.contains(":") ? destination.substring(destination.indexOf(':') + 1) : destination;
            final String namespace = destination.contains(":")
                ? destination.substring(0, destination.indexOf(':'))
                : tagRewrites.getOrDefault(path, packNamespace);
            // This applies even when the destination already had a namespace: "#mine:ruins" keeps
            // "mine" for the destination, but the decoration still takes the rewrite for "ruins".
            if (tagRewrites.containsKey(path)) decorationNamespace = tagRewrites.get(path);
            modifier.addProperty("destination", namespace + ":" + path);
        }

        if (modifier.has("decoration")) {
            final String decoration = modifier.get("decoration").getAsString().trim();
            // A decoration that already contains ':' is left untouched.
            if (!decoration.contains(":")) modifier.addProperty("decoration", decorationNamespace + ":" + decoration);
        }
    }

    /**
     * Normalizes a loot-function json object in place and recursively:
     * <ul>
     *   <li>a {@code "type"} discriminator is renamed to {@code "function"} when no {@code "function"}
     *       is present;</li>
     *   <li>the loot conditions in a function's {@code conditions} array are normalized (see
     *       {@link #normalizeCondition});</li>
     *   <li>a nested {@code modifier} object is normalized the same way.</li>
     * </ul>
     */
    private static void normalizeFunction(final JsonObject function) {
        // When both keys are present, "type" is left in place and "function" is used.
        if (function.has("type") && !function.has("function")) {
            // remove returns the removed element. A non-string value makes getAsString throw,
            // which rejects the trade in parse.
            function.addProperty("function", function.remove("type").getAsString());
        }

        // The array holds the same condition objects, so normalizing each one in place updates the
        // function.
        if (function.has("conditions") && function.get("conditions").isJsonArray()) {
            for (final JsonElement condition : function.getAsJsonArray("conditions")) {
                normalizeCondition(condition);
            }
        }

        // The recursion covers wrapping functions such as minecraft:filtered, whose inner function
        // sits under "modifier".
        if (function.has("modifier") && function.get("modifier").isJsonObject()) {
            normalizeFunction(function.getAsJsonObject("modifier"));
        }
    }

    /**
     * Normalizes a loot-condition json element in place and recursively:
     * <ul>
     *   <li>a {@code "type"} discriminator is renamed to {@code "condition"} when no {@code "condition"}
     *       is present;</li>
     *   <li>arrays and the nested {@code term}/{@code terms} entries are processed the same way.</li>
     * </ul>
     */
    private static void normalizeCondition(@Nullable final JsonElement element) {
        // Guards the callers that pass a JsonElement read straight from the JSON.
        if (element == null) return;

        // Arrays are walked element by element. This handles both a function's conditions list and
        // a condition's "terms" list.
        if (element.isJsonArray()) {
            for (final JsonElement term : element.getAsJsonArray()) {
                normalizeCondition(term);
            }
            return;
        }
        if (!element.isJsonObject()) return;

        final JsonObject condition = element.getAsJsonObject();

        // As in normalizeFunction, "type" is renamed only when no "condition" key exists.
        if (condition.has("type") && !condition.has("condition")) {
            condition.addProperty("condition", condition.remove("type").getAsString());
        }
        // "term" holds the single nested condition, as in minecraft:inverted, and "terms" holds a
        // list, as in any_of and all_of. Both are normalized recursively.
        if (condition.has("term")) {
            normalizeCondition(condition.get("term"));
        }
        if (condition.has("terms")) {
            normalizeCondition(condition.get("terms"));
        }
    }

    private static int readInt(final JsonObject json, final String key, final int defaultValue) {
        // Objects, arrays and JSON null fall back to the default. A non-numeric string makes
        // getAsDouble throw, which rejects the trade. Math.round returns a long, so a value
        // outside the int range wraps on the cast.
        if (json.has(key) && json.get(key).isJsonPrimitive()) {
            return (int) Math.round(json.get(key).getAsDouble());
        }
        return defaultValue;
    }

    /**
     * An item reference shared by a trade's {@code wants} (a cost) and {@code gives} (a result stack).
     * Carries the item, a per-trade count, and an optional component patch/predicate.
     */
    private record ItemSpec(
        Holder<Item> item,
        NumberProvider count,
        @Nullable DataComponentPatch components,
        @Nullable DataComponentPredicate predicate
    ) {

        /**
         * Parses {@code json} into an item-spec. {@code requirePredicate} selects the cost form
         * (component <em>predicate</em>, used by {@code wants}); otherwise components are a patch applied
         * to the result stack ({@code gives}).
         *
         * <p>Accepts either a bare id string, or an object with {@code id} (or {@code item}) and optional
         * {@code count} and {@code components}. Without a {@code count}, a single item is assumed.
         */
        static ItemSpec parse(final JsonElement json, final RegistryOps<JsonElement> ops, final boolean requirePredicate) {
            final String rawId;
            // Without a count, the spec always yields exactly one item.
            NumberProvider count = ConstantValue.exactly(1.0f);
            @Nullable JsonElement componentsJson = null;

            if (json.isJsonPrimitive()) {
                rawId = json.getAsString();
            } else if (json.isJsonObject()) {
                final JsonObject object = json.getAsJsonObject();
                // "id" takes precedence over "item" when both are present.
                if (object.has("id")) {
                    rawId = object.get("id").getAsString();
                } else if (object.has("item")) {
                    // the id may also be given under "item"
                    rawId = object.get("item").getAsString();
                } else {
                    throw new IllegalArgumentException("item is missing 'id'");
                }
                if (object.has("count")) {
                    count = NumberProviders.CODEC.parse(ops, object.get("count"))
                        .getOrThrow(error -> new IllegalArgumentException("invalid count for '" + rawId + "': " + error));
                }
                componentsJson = object.get("components");
            } else {
                throw new IllegalArgumentException("item must be an id or an object");
            }

            // An id without a namespace resolves under "minecraft". Malformed ids throw and reject
            // the trade.
            final ResourceLocation id = ResourceLocation.parse(rawId.trim());

            // The registry hands back a Holder.Reference, which is widened to Holder<Item> for the
            // record.
            final Holder<Item> item = BuiltInRegistries.ITEM.getHolder(id)
                .orElseThrow(() -> new IllegalArgumentException("unknown item '" + id + "'"));
            // Air is rejected too, since an air stack or cost is empty and cannot form a trade.
            if (item.value() == Items.AIR) {
                throw new IllegalArgumentException("unknown item '" + id + "'");
            }

            @Nullable DataComponentPatch components = null;
            @Nullable DataComponentPredicate predicate = null;
            // An empty object "{}" is treated like absent components, so both fields stay null.
            if (componentsJson != null && !(componentsJson.isJsonObject() && componentsJson.getAsJsonObject().size() == 0)) {
                // At most one of predicate and components is ever non-null: cost specs get a
                // predicate and result specs get a patch.
                if (requirePredicate) {
                    predicate = DataComponentPredicate.CODEC.parse(ops, componentsJson)
                        .getOrThrow(error -> new IllegalArgumentException("invalid components for '" + id + "': " + error));
                } else {
                    components = DataComponentPatch.CODEC.parse(ops, componentsJson)
                        .getOrThrow(error -> new IllegalArgumentException("invalid components for '" + id + "': " + error));
                }
            }

            return new ItemSpec(item, count, components, predicate);
        }

        /** Rolls a per-trade count, clamped to a positive amount. */
        int rollCount(final LootContext context) {
            // Only the lower bound is clamped. A provider rolling 0 or -2 yields 1, while a roll
            // of 80 stays 80 even beyond the item's stack size.
            return Math.max(1, this.count.getInt(context));
        }

        ItemStack createStack(final LootContext context) {
            final ItemStack stack = new ItemStack(this.item, rollCount(context));
            if (this.components != null) {
                // The patch is applied after the stack is created, so it can override the item's
                // default components.
                stack.applyComponents(this.components);
            }
            return stack;
        }

        ItemCost toCost(final LootContext context) {
            // Without a predicate, the cost uses DataComponentPredicate.EMPTY, so any components
            // on the offered item match.
            return new ItemCost(this.item, rollCount(context),
                this.predicate != null ? this.predicate : DataComponentPredicate.EMPTY);
        }
    }
}
