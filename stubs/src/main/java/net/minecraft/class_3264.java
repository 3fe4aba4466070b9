/*
 * Stand-in for Minecraft's pack type, written for this project's build; not the game's code. The
 * type names the top folder of a pack that holds its files.
 */
package net.minecraft;

public enum class_3264 {
    field_14188("assets"),
    field_14190("data");

    private final String directory;

    class_3264(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }
}
