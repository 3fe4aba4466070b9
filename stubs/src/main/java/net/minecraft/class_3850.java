/*
 * Stand-in for Minecraft's villager data, written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_3850(class_6880<class_3854> comp_3520, class_6880<class_3852> comp_3521, int comp_3522) {
    /** The data with the villager type of the given key, looked up in the registries. */
    public class_3850 withType(class_7225.class_7874 registries, class_5321<class_3854> type) {
        class_2378<class_3854> types = registries.<class_3854>lookup(class_7924.field_41235).orElse(class_7923.field_41194);
        return new class_3850(types.method_46747(type), comp_3521, comp_3522);
    }

    public class_3850 withProfession(class_6880<class_3852> profession) {
        return new class_3850(comp_3520, profession, comp_3522);
    }

    public class_3850 withLevel(int level) {
        return new class_3850(comp_3520, comp_3521, level);
    }
}
