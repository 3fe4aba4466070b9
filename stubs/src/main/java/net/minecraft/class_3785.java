/*
 * Stand-in for Minecraft's structure template pool: weighted pool elements, also kept as a flat
 * list holding each element once per weight. Written for this project's build; not the game's code.
 */
package net.minecraft;

import com.mojang.datafixers.util.Pair;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;

public class class_3785 {
    private final class_2960 fallback;
    private List<Pair<class_3784, Integer>> rawTemplates;
    private final ObjectArrayList<class_3784> templates;

    public class_3785(class_2960 fallback, List<Pair<class_3784, Integer>> rawTemplates) {
        this.fallback = fallback;
        this.rawTemplates = List.copyOf(rawTemplates);
        this.templates = new ObjectArrayList<>();
        for (Pair<class_3784, Integer> pair : rawTemplates) {
            for (int i = 0; i < pair.getSecond(); i++) {
                templates.add(pair.getFirst());
            }
        }
    }

    public class_2960 getFallback() {
        return fallback;
    }

    public List<Pair<class_3784, Integer>> getRawTemplates() {
        return rawTemplates;
    }

    /** Number of entries in the flat list. */
    public int size() {
        return templates.size();
    }

    /** How a pool element is placed against the terrain. */
    public enum class_3786 {
        field_16686("terrain_matching"),
        field_16687("rigid");

        private final String name;

        class_3786(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
