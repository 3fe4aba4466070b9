/*
 * Stand-in for Minecraft's loot context parameter set, written for this project's build; not the game's code. It names the
 * parameters a context must carry and those it may carry.
 */
package net.minecraft;

import java.util.Set;

public record class_176(Set<class_169<?>> required, Set<class_169<?>> optional) {
    public boolean allows(class_169<?> param) {
        return required.contains(param) || optional.contains(param);
    }
}
