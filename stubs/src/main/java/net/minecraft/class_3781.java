/*
 * Stand-in for Minecraft's single pool element: one structure template (by id, or loaded) placed
 * with a processor list. The legacy flag marks the legacy form. Written for this project's build;
 * not the game's code.
 */
package net.minecraft;

import com.mojang.datafixers.util.Either;

public class class_3781 extends class_3784 {
    private final Either<class_2960, class_3499> template;
    private final class_6880<class_5497> processors;
    private final boolean legacy;

    public class_3781(Either<class_2960, class_3499> template, class_6880<class_5497> processors,
                      class_3785.class_3786 projection, boolean legacy) {
        super(projection);
        this.template = template;
        this.processors = processors;
        this.legacy = legacy;
    }

    public boolean isLegacy() {
        return legacy;
    }

    @Override
    public String toString() {
        return (legacy ? "LegacySingle[" : "Single[") + template + " processors "
                + processors.method_40230().map(key -> key.method_29177().toString()).orElseGet(() -> String.valueOf(processors.comp_349())) + "]";
    }
}
