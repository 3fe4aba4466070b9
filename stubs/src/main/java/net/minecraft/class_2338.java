/*
 * Stand-in for Minecraft's block position, written for this project's build; not the game's code.
 */
package net.minecraft;

public record class_2338(int method_10263, int method_10264, int method_10260) {
    public static class_2338 containing(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double distSqr(class_2338 other) {
        double dx = method_10263 - other.method_10263, dy = method_10264 - other.method_10264, dz = method_10260 - other.method_10260;
        return dx * dx + dy * dy + dz * dz;
    }
}
