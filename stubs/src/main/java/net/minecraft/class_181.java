/*
 * Stand-in for Minecraft's loot context parameters, written for this project's build; not the game's code.
 */
package net.minecraft;

public final class class_181 {
    /** The entity the context is about ("this"). */
    public static final class_169<class_1297> field_1226 = new class_169<>(class_2960.method_60656("this_entity"));
    /** The position the context is evaluated at. */
    public static final class_169<class_243> field_24424 = new class_169<>(class_2960.method_60656("origin"));

    private class_181() {
    }
}
