/*
 * Stand-in for Minecraft's block, written for this project's build; not the game's code. A block has one
 * default block state here.
 */
package net.minecraft;

public class class_2248 {
    private final class_2680 defaultState = new class_2680(this);

    /* Air, the one vanilla block here, registered in class_7923.field_41175 when this class loads. */
    static {
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60656("air"), new class_2248());
    }

    /** defaultBlockState() */
    public class_2680 method_9564() {
        return defaultState;
    }
}
