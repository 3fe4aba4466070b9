/*
 * Stand-in for Minecraft's entity, written for this project's build; not the game's code. An entity
 * stands in a level at a position and has its own random source.
 */
package net.minecraft;

public abstract class class_1297 {
    private final class_3218 level;
    private final class_5819 random;
    private class_243 position = new class_243(0, 0, 0);

    protected class_1297(class_3218 level) {
        this.level = level;
        this.random = new class_5819(level.getRandom().nextLong());
    }

    /** The entity type id, such as minecraft:villager. */
    public abstract class_2960 getTypeId();

    /** position() */
    public class_243 method_73189() {
        return position;
    }

    public void setPos(double x, double y, double z) {
        this.position = new class_243(x, y, z);
    }

    /** level() */
    public class_3218 method_73183() {
        return level;
    }

    /** blockPosition() */
    public class_2338 method_24515() {
        return class_2338.containing(position.field_1352, position.field_1351, position.field_1350);
    }

    /** getRandom() */
    public class_5819 method_59922() {
        return random;
    }
}
