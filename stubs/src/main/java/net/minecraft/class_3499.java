/*
 * Stand-in for Minecraft's structure template: the NBT of a structure file. Written for this
 * project's build; not the game's code.
 */
package net.minecraft;

public class class_3499 {
    private class_2487 tag = new class_2487();

    /** Loads the template from a structure file's tag. */
    public void load(class_2487 tag) {
        this.tag = tag.copy();
    }

    public class_2487 save() {
        return tag.copy();
    }
}
