/*
 * Stand-in for Minecraft's registry, written for this project's build; not the game's code. A
 * registry is a map from ids to values kept in registration order, with a holder for each entry
 * and tags that name lists of entries.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class class_2378<T> implements Iterable<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, class_6880.class_6883<T>> byId = new LinkedHashMap<>();
    private final Map<T, class_6880.class_6883<T>> byValue = new IdentityHashMap<>();
    private final Map<class_6862<T>, List<class_6880<T>>> tags = new LinkedHashMap<>();

    public class_2378(class_5321<? extends class_2378<T>> key) {
        this.key = key;
    }

    public class_5321<? extends class_2378<T>> method_46765() {
        return key;
    }

    /** Registers a value under an id and gives the value back. */
    public static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        registry.register(id, value);
        return value;
    }

    /** Registers a value under a key and gives the value back. */
    public static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) {
        registry.register(key.method_29177(), value);
        return value;
    }

    public synchronized class_6880.class_6883<T> register(class_2960 id, T value) {
        // Only a repeated id throws here. Minecraft's registry also rejects a value registered
        // twice and any registration after the registry is frozen, while this one never freezes. A
        // second id for the same value here just points the value's byValue entry at the newer
        // holder.
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.method_29177());
        }
        class_6880.class_6883<T> holder = new class_6880.class_6883<>(class_5321.method_29179(key, id), value);
        byId.put(id, holder);
        byValue.put(value, holder);
        return holder;
    }

    /** Binds a tag to the entries it names, in the order given. */
    public synchronized void bindTag(class_6862<T> tag, List<class_2960> ids) {
        List<class_6880<T>> holders = new ArrayList<>();
        for (class_2960 id : ids) {
            class_6880.class_6883<T> holder = byId.get(id);
            if (holder != null && !holders.contains(holder)) {
                holders.add(holder);
                holder.tags.add(tag);
            }
        }
        tags.put(tag, holders);
    }

    public class_2960 method_10221(T value) {
        class_6880.class_6883<T> holder = byValue.get(value);
        return holder == null ? null : holder.method_40237().method_29177();
    }

    public Optional<class_5321<T>> method_29113(T value) {
        return Optional.ofNullable(byValue.get(value)).map(class_6880.class_6883::method_40237);
    }

    public Optional<class_6880.class_6883<T>> method_10223(class_2960 id) {
        return Optional.ofNullable(byId.get(id));
    }

    public T method_63535(class_2960 id) {
        class_6880.class_6883<T> holder = byId.get(id);
        return holder == null ? null : holder.comp_349();
    }

    public boolean method_10250(class_2960 id) {
        return byId.containsKey(id);
    }

    public boolean method_35842(class_5321<T> entryKey) {
        return entryKey.method_41185().equals(key.method_29177()) && byId.containsKey(entryKey.method_29177());
    }

    public Optional<class_6880.class_6883<T>> method_46746(class_5321<T> entryKey) {
        return method_35842(entryKey) ? Optional.of(byId.get(entryKey.method_29177())) : Optional.empty();
    }

    public class_6880.class_6883<T> method_46747(class_5321<T> entryKey) {
        return method_46746(entryKey).orElseThrow(() -> new IllegalStateException("Missing key in " + key.method_29177() + ": " + entryKey));
    }

    public class_6880<T> method_47983(T value) {
        class_6880.class_6883<T> holder = byValue.get(value);
        return holder != null ? holder : class_6880.method_40223(value);
    }

    public Optional<class_6885.class_6888<T>> method_46733(class_6862<T> tag) {
        List<class_6880<T>> holders = tags.get(tag);
        return holders == null ? Optional.empty() : Optional.of(new class_6885.class_6888<>(tag, holders));
    }

    public Set<class_2960> method_10235() {
        return byId.keySet();
    }

    public Set<class_6862<T>> tagKeys() {
        return tags.keySet();
    }

    public int size() {
        return byId.size();
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(class_6880.class_6883::comp_349).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.method_29177() + "]";
    }
}
