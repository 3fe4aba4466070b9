/*
 * Stand-in for Minecraft's pack repository, written for this project's build; not the game's code.
 * It asks its sources for their packs (in source order), keeps them as the available packs by id,
 * and keeps a list of enabled packs: the bottom-placed ones (vanilla) first, then the others in the
 * order they were offered, so later packs win in a resource manager over them.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class class_3283 {
    private final Set<class_3285> sources;
    private Map<String, class_3288> available = Map.of();
    private List<class_3288> selected = List.of();

    public class_3283(class_3285... sources) {
        this.sources = new LinkedHashSet<>(List.of(sources));
    }

    /** Scans every source again; enabled packs that are gone are dropped. */
    public void reload() {
        Map<String, class_3288> found = new LinkedHashMap<>();
        for (class_3285 source : sources) {
            source.method_14453(pack -> found.put(pack.getId(), pack));
        }
        available = found;
        setSelected(selected.stream().map(class_3288::getId).toList());
    }

    /** Enables the available packs of those ids, bottom-placed packs first, each group in offer order. */
    public void setSelected(Collection<String> ids) {
        List<class_3288> bottom = new ArrayList<>();
        List<class_3288> top = new ArrayList<>();
        for (class_3288 pack : available.values()) {
            if (ids.contains(pack.getId())) {
                (pack.selectionConfig().defaultPosition() == class_3288.class_3289.field_14280 ? bottom : top).add(pack);
            }
        }
        bottom.addAll(top);
        selected = List.copyOf(bottom);
    }

    public Collection<String> getAvailableIds() {
        return available.keySet();
    }

    public Collection<class_3288> getAvailablePacks() {
        return available.values();
    }

    public Collection<class_3288> getSelectedPacks() {
        return selected;
    }

    /** Opens the enabled packs, in order; the caller closes them. */
    public List<class_3262> openAllSelected() {
        return selected.stream().map(class_3288::open).toList();
    }
}
