/*
 * Stand-in for Minecraft's structure pool element, written for this project's build; not the
 * game's code. Every element has a projection; the factories give a function from projection to
 * element, as the game's do.
 */
package net.minecraft;

import com.mojang.datafixers.util.Either;

import java.util.function.Function;

public abstract class class_3784 {
    private final class_3785.class_3786 projection;

    protected class_3784(class_3785.class_3786 projection) {
        this.projection = projection;
    }

    public class_3785.class_3786 getProjection() {
        return projection;
    }

    /** A legacy single element placing the template of that id with those processors. */
    public static Function<class_3785.class_3786, class_3781> method_30426(String id, class_6880<class_5497> processors) {
        return projection -> new class_3781(Either.left(class_2960.method_60654(id)), processors, projection, true);
    }

    /** A single element placing the template of that id with those processors. */
    public static Function<class_3785.class_3786, class_3781> method_30435(String id, class_6880<class_5497> processors) {
        return projection -> new class_3781(Either.left(class_2960.method_60654(id)), processors, projection, false);
    }

    /** The element that places nothing (empty_pool_element). */
    public static final class Empty extends class_3784 {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
            super(class_3785.class_3786.field_16687);
        }

        @Override
        public String toString() {
            return "Empty";
        }
    }
}
