/*
 * Stand-in for Minecraft's resource manager over a list of enabled packs of one type: a file is
 * served by the last pack that has it. Written for this project's build; not the game's code.
 */
package net.minecraft;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

public class class_3300 implements AutoCloseable {
    private final class_3264 type;
    private final List<class_3262> packs;

    public class_3300(class_3264 type, List<class_3262> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    public Optional<class_3298> method_14486(class_2960 id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            class_7367<InputStream> supplier = packs.get(i).method_14405(type, id);
            if (supplier != null) {
                return Optional.of(new class_3298(packs.get(i), supplier));
            }
        }
        return Optional.empty();
    }

    /** Every file under a folder of every namespace, each from the last pack that has it. */
    public Map<class_2960, class_3298> listResources(String path, Predicate<class_2960> filter) {
        Map<class_2960, class_3298> found = new TreeMap<>();
        for (class_3262 pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, supplier) -> {
                    if (filter.test(id)) {
                        found.put(id, new class_3298(pack, supplier));
                    }
                });
            }
        }
        return found;
    }

    public List<class_3262> packs() {
        return packs;
    }

    @Override
    public void close() {
        packs.forEach(class_3262::close);
    }
}
