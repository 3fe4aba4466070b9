/*
 * Stand-in for Minecraft's built-in registries, written for this project's build; not the game's
 * code. Each is a plain map-backed registry; the vanilla entries are registered by the classes
 * that declare them.
 */
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>(class_7924.field_41254);
    public static final class_2378<class_1792> field_41178 = new class_2378<>(class_7924.field_41197);
    public static final class_2378<class_3852> field_41195 = new class_2378<>(class_7924.field_41234);
    public static final class_2378<class_3854> field_41194 = new class_2378<>(class_7924.field_41235);
    public static final class_2378<class_4158> field_41128 = new class_2378<>(class_7924.field_41212);
    public static final class_2378<class_9428> field_50078 = new class_2378<>(class_7924.field_50080);

    private class_7923() {
    }

    /*
     * Registers the vanilla entries that their classes declare (air, items, professions, villager
     * types, map decoration types), so that lookups find them whichever class loads first. Kept
     * last, after every registry field above has been set.
     */
    static {
        for (Class<?> vanilla : new Class<?>[]{class_2248.class, class_1802.class, class_3852.class, class_3854.class, class_9428.class}) {
            try {
                Class.forName(vanilla.getName(), true, vanilla.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
