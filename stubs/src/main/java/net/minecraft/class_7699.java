/*
 * Stand-in for Minecraft's feature flag set, written for this project's build; not the game's code. A plain set of the
 * enabled flags.
 */
package net.minecraft;

import java.util.Set;

public final class class_7699 {
    private final Set<class_7696> flags;

    private class_7699(Set<class_7696> flags) {
        this.flags = Set.copyOf(flags);
    }

    public static class_7699 of(class_7696... flags) {
        return new class_7699(Set.of(flags));
    }

    /** contains(flag) */
    public boolean method_45403(class_7696 flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        return flags.toString();
    }
}
