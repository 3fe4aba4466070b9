/*
 * Stand-in for Minecraft's feature flags, written for this project's build; not the game's code.
 */
package net.minecraft;

public final class class_7701 {
    public static final class_7696 VANILLA = new class_7696(class_2960.method_60656("vanilla"));
    /** The trade rebalance experiment. */
    public static final class_7696 field_45142 = new class_7696(class_2960.method_60656("trade_rebalance"));
    public static final class_7699 DEFAULT_FLAGS = class_7699.of(VANILLA);

    private class_7701() {
    }
}
