/*
 * Stand-in for Minecraft's structure set: weighted structures placed together. Written for this
 * project's build; not the game's code. The structures field stays assignable for the mod's
 * accessor mixin.
 */
package net.minecraft;

import java.util.List;

public class class_7059 {
    private List<class_7060> structures;

    public class_7059(List<class_7060> structures) {
        this.structures = List.copyOf(structures);
    }

    public List<class_7060> comp_510() {
        return structures;
    }

    public static class_7060 method_41146(class_6880<class_3195> structure, int weight) {
        return new class_7060(structure, weight);
    }

    /** One structure of the set and its weight. */
    public record class_7060(class_6880<class_3195> comp_512, int weight) {
        public class_7060 {
            if (weight <= 0) {
                throw new IllegalArgumentException("Weight must be positive: " + weight);
            }
        }
    }
}
