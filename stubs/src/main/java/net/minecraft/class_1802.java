/*
 * Stand-in for Minecraft's vanilla items, written for this project's build; not the game's code. A few plain
 * items, each registered in class_7923.field_41178 when this class loads.
 */
package net.minecraft;

import java.util.function.Function;

public final class class_1802 {
    /**
     * Only the items below are registered in this stub, while Minecraft's class registers every
     * vanilla item, so any other id finds nothing in the item registry here.
     */
    public static final class_1792 field_8162 = register("air", class_1792::new, new class_1792.class_1793());
    public static final class_1792 EMERALD = register("emerald", class_1792::new, new class_1792.class_1793());
    public static final class_1792 WHEAT = register("wheat", class_1792::new, new class_1792.class_1793());
    public static final class_1792 CARROT = register("carrot", class_1792::new, new class_1792.class_1793());
    public static final class_1792 BREAD = register("bread", class_1792::new, new class_1792.class_1793());
    public static final class_1792 PAPER = register("paper", class_1792::new, new class_1792.class_1793());
    public static final class_1792 BOOK = register("book", class_1792::new, new class_1792.class_1793());
    /**
     * The bookshelf is a plain item here, while Minecraft makes it a block item that places the
     * block.
     */
    public static final class_1792 BOOKSHELF = register("bookshelf", class_1792::new, new class_1792.class_1793());
    public static final class_1792 COMPASS = register("compass", class_1792::new, new class_1792.class_1793());
    public static final class_1792 STRING = register("string", class_1792::new, new class_1792.class_1793());
    public static final class_1792 COD = register("cod", class_1792::new, new class_1792.class_1793());
    public static final class_1792 COOKED_COD = register("cooked_cod", class_1792::new, new class_1792.class_1793());
    /**
     * Sugar cane is also a plain item here, while Minecraft's sugar cane item places a block.
     */
    public static final class_1792 SUGAR_CANE = register("sugar_cane", class_1792::new, new class_1792.class_1793());
    public static final class_1792 NAME_TAG = register("name_tag", class_1792::new, new class_1792.class_1793());
    public static final class_1792 ENCHANTED_BOOK = register("enchanted_book", class_1792::new, new class_1792.class_1793().stacksTo(1));
    /** The emerald under its runtime name, for mod code. */
    public static final class_1792 field_8687 = EMERALD;
    /** The empty map. */
    public static final class_1792 field_8895 = register("map", class_1792::new, new class_1792.class_1793());
    /** The filled map. */
    public static final class_1792 field_8204 = register("filled_map", class_1806::new,
            new class_1792.class_1793().method_57349(class_9334.MAP_DECORATIONS, class_9292.field_49347));

    private class_1802() {
    }

    private static class_1792 register(String path, Function<class_1792.class_1793, class_1792> factory, class_1792.class_1793 properties) {
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, class_2960.method_60656(path));
        return class_2378.method_10230(class_7923.field_41178, key.method_29177(), factory.apply(properties.method_63686(key)));
    }
}
