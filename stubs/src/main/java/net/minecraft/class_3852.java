/*
 * Stand-in for Minecraft's villager profession, written for this project's build; not the game's code. Vanilla
 * professions are registered in class_7923.field_41195 when this class loads.
 */
package net.minecraft;

public record class_3852(class_2561 name) {
    public static final class_5321<class_3852> NONE = register("none");
    public static final class_5321<class_3852> NITWIT = register("nitwit");
    public static final class_5321<class_3852> FARMER = register("farmer");
    public static final class_5321<class_3852> FISHERMAN = register("fisherman");
    public static final class_5321<class_3852> LIBRARIAN = register("librarian");
    public static final class_5321<class_3852> CARTOGRAPHER = register("cartographer");

    private static class_5321<class_3852> register(String path) {
        class_5321<class_3852> key = class_5321.method_29179(class_7924.field_41234, class_2960.method_60656(path));
        class_2378.method_39197(class_7923.field_41195, key, new class_3852(class_2561.method_43470(path)));
        return key;
    }
}
