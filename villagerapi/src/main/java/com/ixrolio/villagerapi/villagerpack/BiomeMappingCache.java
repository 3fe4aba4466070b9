/*
 * Keeps the current table of villager-type candidates per biome and picks a type for a biome by a
 * weighted random draw. VillagerPackBiomeMapper builds the table and hands it to set, which swaps
 * in an immutable copy with one volatile write, so every reader sees one whole snapshot without
 * locking. pick looks up the biome's candidates and may add the original type as an extra option
 * before the draw. It falls back to the original whenever no candidate applies or the chosen key
 * fails the class_7923 check.
 */
package com.ixrolio.villagerapi.villagerpack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1959;
import net.minecraft.class_3854;
import net.minecraft.class_5321;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

public final class BiomeMappingCache {

    private static final String VANILLA_NAMESPACE = "minecraft";

    private static volatile Map<class_5321<class_1959>, Candidates> mappings = Map.of();

    private BiomeMappingCache() {
    }

    public static void set(Map<class_5321<class_1959>, Candidates> newMappings) {
        // Map.copyOf rejects null keys and values, and later changes to the caller's map are not
        // seen here.
        mappings = Map.copyOf(newMappings);
    }

    public static void clear() {
        mappings = Map.of();
    }

    public static int size() {
        return mappings.size();
    }

    /**
     * Returns the live immutable snapshot; a later set or clear replaces the field, not this map.
     */
    public static Map<class_5321<class_1959>, Candidates> getAllMappings() {
        return mappings;
    }

    public static boolean hasMapping(class_6880<class_1959> biome) {
        return candidatesFor(biome) != null;
    }

    public static class_5321<class_3854> pick(class_6880<class_1959> biome, class_5321<class_3854> original) {
        Candidates candidates = candidatesFor(biome);
        if (candidates == null) {
            return original;
        }

        Optional<class_5321<class_3854>> originalKey = Optional.ofNullable(original);
        List<WeightedType> options = new ArrayList<>(candidates.types());
        // The original joins the draw only when the candidates allow it, it is non-null, it lies
        // outside the minecraft namespace and it is not already listed; it always weighs 1.
        if (candidates.includeOriginal()
            && originalKey.isPresent()
            && !isVanilla(originalKey.get())
            && options.stream().noneMatch(option -> option.type().equals(originalKey.get()))) {
            options.add(new WeightedType(originalKey.get(), 1));
        }

        class_5321<class_3854> chosen = choose(options);
        // If the draw gives nothing or the key fails this check, the caller's original is kept.
        if (chosen != null && class_7923.field_41194.method_35842(chosen)) {
            return chosen;
        }
        return original;
    }

    private static class_5321<class_3854> choose(List<WeightedType> options) {
        if (options.isEmpty()) {
            return null;
        }
        // One option is returned without a roll, so its weight never matters.
        if (options.size() == 1) {
            return options.get(0).type();
        }

        int total = 0;
        for (WeightedType option : options) {
            total += option.weight();
        }

        // With weights 3 and 1 the total is 4; rolls 0 to 2 go negative on the first option, and
        // roll 3 reaches 0 there and -1 on the second, giving a 3:1 split.
        int roll = ThreadLocalRandom.current().nextInt(total);
        for (WeightedType option : options) {
            roll -= option.weight();
            if (roll < 0) {
                return option.type();
            }
        }
        return options.get(options.size() - 1).type();
    }

    private static boolean isVanilla(class_5321<class_3854> type) {
        return VANILLA_NAMESPACE.equals(type.method_29177().method_12836());
    }

    private static Candidates candidatesFor(class_6880<class_1959> biome) {
        Optional<class_5321<class_1959>> biomeKey = biome.method_40230();
        if (biomeKey.isEmpty()) {
            return null;
        }
        Candidates candidates = mappings.get(biomeKey.get());
        // A mapping with an empty type list counts as no mapping, so hasMapping and pick treat it
        // like an absent biome.
        return (candidates == null || candidates.types().isEmpty()) ? null : candidates;
    }

    public record WeightedType(class_5321<class_3854> type, int weight) {
    }

    public record Candidates(List<WeightedType> types, boolean includeOriginal) {
    }
}
