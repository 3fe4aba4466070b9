/*
 * Holds named registries that the mod fills at run time, such as the map items made from
 * villagerpacks. A DynamicRegistry keeps each entry's Supplier under its name in registration order;
 * registering a name again replaces the earlier entry with a warning.
 */
package com.ixrolio.villagerapi.registry;

import com.ixrolio.villagerapi.VillagerAPI;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class RegistryHelper {

    private RegistryHelper() {
    }

    public static class DynamicRegistry<T> {
        private final String name;
        private final Map<String, Supplier<T>> entries = Collections.synchronizedMap(new LinkedHashMap<>());

        public DynamicRegistry(String name) {
            this.name = name;
        }

        public void register(String id, Supplier<T> supplier) {
            if (entries.put(id, supplier) != null) {
                VillagerAPI.LOGGER.warn("Replaced '{}' in the dynamic registry '{}'", id, name);
            }
        }

        /** The supplier registered under id, or null. */
        public Supplier<T> get(String id) {
            return entries.get(id);
        }

        /** A read-only snapshot of every entry, in registration order. */
        public Map<String, Supplier<T>> getAll() {
            synchronized (entries) {
                return Collections.unmodifiableMap(new LinkedHashMap<>(entries));
            }
        }
    }
}
